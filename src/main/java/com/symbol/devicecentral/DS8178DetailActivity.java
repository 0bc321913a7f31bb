/*
 * Shows a detail list for one scanner, keyed by the macAddress extra it was launched with.
 * onCreate reads the extras, builds the list and its adapter, binds to PeripheralMonitorService
 * and listens for preference changes. When binding completes, the list is filled from the launch
 * extras, and the connection state is taken from the service. While the activity is resumed, a
 * local broadcast with action "refresh" rebuilds the list from the service's peripheral, and a
 * connection event other than "connected" closes the screen. Tapping the firmware update row opens
 * the firmware update activity, passing the MAC address and serial number along.
 */
package com.symbol.devicecentral;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * This activity handles display of a specified matrix code handheld scanner.
 * It receives information via a {@link BroadcastReceiver} from the
 * {@link PeripheralMonitorService}
 *
 */
public class DS8178DetailActivity extends SessionGuardActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /** Debug tag */
    public static String TAG = DS8178DetailActivity.class.getSimpleName();

    /**
     * Assigned at the end of onCreate, after binding is requested; isFirmwareUpdateEnabled reads
     * it from the service callbacks, which arrive on the main thread after onCreate has returned.
     */
    SharedPreferences preferences;

    /**
     * Set to this activity in onCreate; used to open the preferences file and to show the toast
     * when the config changes.
     */
    private Context context;

    /** Monitor service instance */
    private PeripheralMonitorService monitorService = null;

    /**
     * Set right after bindService is called, so unbindMonitorService only unbinds after a bind
     * request; it stays false when onCreate returns early for missing extras.
     */
    private boolean bound = false;

    /** The MAC address of the device */
    private String deviceId = "";

    /** Whether the currently selected peripheral is connected */
    private boolean connected = false;

    /** Peripheral object */
    private Peripheral peripheral;

    /** Local reference to the intent extras */
    private Bundle intentExtras;

    /** The list of peripheral detail items */
    private ArrayList<DetailItem> detailItems;

    /** Peripheral detail list adapter */
    private PeripheralDetailsAdapter adapter;

    // peripheral attributes that are populated when displaying the detail view of a peripheral

    private void populateDetails(boolean connected, Bundle extras) {

        // Appends rows to detailItems without clearing it; callers that rebuild the list clear it
        // first. Each key read below must be present in extras, because Bundle.getString returns
        // null for a missing key and calling equals on null throws NullPointerException. The first
        // three rows come from string resources and are added on every call; each later row is
        // added only when its extra is non-empty.
        detailItems.add(new DetailItem(getString(R.string.ds3678_detail_model_label),
                getString(R.string.ds8178_detail_model_value), false, false));

        detailItems.add(
                new DetailItem(getString(R.string.ds3678_detail_manufacturer_label),
                        getString(R.string.ds3678_detail_manufacturer_value), false, false));

        detailItems.add(
                new DetailItem(getString(R.string.ds3678_detail_device_type_label),
                        getString(R.string.ds3678_detail_device_type_value), false, false));

        // The same macAddress extra is what onCreate stores in deviceId for service lookups.
        if (!extras.getString(AppConstants.macAddress).equals("")) {
            detailItems.add(
                    new DetailItem(getString(R.string.ds3678_detail_mac_address_label),
                            extras.getString(AppConstants.macAddress), false, false));
        }

        if (!extras.getString(AppConstants.serialNumber).equals("")) {
            detailItems.add(
                    new DetailItem(getString(R.string.ds3678_detail_serial_number_label), extras.getString(AppConstants.serialNumber), false, false));
        }

        if (!extras.getString(AppConstants.firmwareVersion).equals("")) {
            detailItems.add(
                    new DetailItem(getString(R.string.ds3678_detail_firmware_version_label),
                            extras.getString(AppConstants.firmwareVersion), false, false));
        }



        if (!extras.getString(AppConstants.manufactureDate).equals("")) {
            detailItems.add(
                    new DetailItem(getString(R.string.ds3678_detail_manufacture_date), extras.getString(AppConstants.manufactureDate), false, false));
        }

        // A service date equal to the literal text DDMMMYY is shown as N/A; any other non-empty
        // value is shown as given, so "DDMMMYY" gives a row whose value is N/A.
        if (!extras.getString(AppConstants.serviceDate).equals("")) {
            if (extras.getString(AppConstants.serviceDate).equals("DDMMMYY"))
            {
                detailItems.add(
                        new DetailItem(getString(R.string.ds3678_detail_service_date_label),
                                "N/A", false, false));
            }
            else
            {
                detailItems.add(
                        new DetailItem(getString(R.string.ds3678_detail_service_date_label),
                                extras.getString(AppConstants.serviceDate), false, false));
            }
        }

        if (!extras.getString(AppConstants.batteryModelNumber).equals("")) {
            detailItems.add(
                    new DetailItem(getString(R.string.ds3678_detail_battery_model_number_label),
                            extras.getString(AppConstants.batteryModelNumber), false, false));
        }

        if (!extras.getString(AppConstants.batteryDesignCapacityMah).equals("")) {
            detailItems.add(
                    new DetailItem(getString(R.string.ds3678_detail_battery_design_capacity_label),
                            extras.getString(AppConstants.batteryDesignCapacityMah), false, false));
        }

        // Battery level and health use the connected parameter, not the field, so they appear only
        // when the caller says the scanner is connected; a level of "85" is shown as "85%".
        if (!extras.getString(AppConstants.batteryLevelPercent).equals("") && connected) {
            detailItems.add(
                    new DetailItem(getString(R.string.ds3678_detail_level_percent_label),
                            extras.getString(AppConstants.batteryLevelPercent) + "%", false, false));
        }

        if (!extras.getString(AppConstants.batteryHealthStatus).equals("") && connected) {
            detailItems.add(
                    new DetailItem(getString(R.string.ds3678_detail_healt_status_label),
                            extras.getString(AppConstants.batteryHealthStatus), false, false));
        }

        // Battery serial number and manufacture date are shown whether or not the scanner is
        // connected.
        if (!extras.getString(AppConstants.batteryGiftedBatterySerialNumber).equals("")) {
            detailItems.add(
                    new DetailItem(getString(R.string.ds3678_detail_battery_serial_number_label),
                            extras.getString(AppConstants.batteryGiftedBatterySerialNumber), false, false));
        }

        if (!extras.getString(AppConstants.batteryManufactureDate).equals("")) {
            detailItems.add(
                    new DetailItem(getString(R.string.ds3678_detail_battery_manufacture_date_label),
                            extras.getString(AppConstants.batteryManufactureDate), false, false));
        }
    }

    /** ServiceConnection */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs after onCreate once binding completes, and the list is first filled here. Only the
        // connection state is taken from the service's peripheral. When the service does not know
        // deviceId, connected stays false until a refresh finds it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");

            // The binder is cast to PeripheralMonitorService.LocalBinder, so this connection only
            // works with a service that hands back that binder type.
            PeripheralMonitorService.LocalBinder binder = (PeripheralMonitorService.LocalBinder) service;
            monitorService = binder.getService();

            peripheral = monitorService.getPeripheral(deviceId);
            PeripheralMonitorService.log(TAG, "device_id: " + deviceId);
            if (peripheral != null) {
                connected = monitorService.getPeripheral(deviceId).isConnected();
                // Cleared so that the refresh handler's null check passes and the next refresh
                // event pulls a fresh peripheral from the service.
                peripheral = null;
            } else {
                PeripheralMonitorService.log(TAG, "unable to find peripheral device (" + deviceId + ") in connection state lists");
            }



            // The firmware update button is only added while the service is enabled and the scanner is connected.
            if (monitorService.isServiceEnabled()) {
                // Rows here come from the launch extras rather than the service's peripheral, so
                // battery rows appear only if the service already reports the scanner as
                // connected.
                populateDetails(connected, intentExtras);
                if (connected) {
                    if (isFirmwareUpdateEnabled()) {
                        detailItems.add(new DetailItem(
                                getString(R.string.ds3678_detail_firmware_update_button_text),
                                getString(R.string.ds3678_detail_firmware_update_button_text),
                                false, true));
                    }
                } else {
                    PeripheralMonitorService.log(TAG, "Disconnected: not adding firmware update button");
                }
                // If service is not enabled, clear the detail list, re-populate details
                // and don't add the firmware update button
            } else {
                detailItems.clear();
                populateDetails(connected, intentExtras);
            }


            // The adapter was built over this same detailItems list in onCreate, so changes made
            // in place show on screen only after this notification.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");
            // bound is left true, so onDestroy still unbinds; with monitorService null, refresh
            // events and the service checks on this screen no longer reach the service.
            monitorService = null;
        }
    };

    /** BroadcastReceiver */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            PeripheralMonitorService.log(TAG, "mMessageReceiver ON RECEIVE intent ::" + intent.hasExtra("action"));

            // The connection and action checks are independent, so an intent carrying both still
            // runs the refresh branch after finish is requested. Any connection value other than
            // "connected", such as "disconnected", closes the screen.
            if (intent.hasExtra("connection")) {

                PeripheralMonitorService.log(TAG, "Got connection event at DS8178DetailActivity: " + intent.getStringExtra("connection"));

                if (!intent.getStringExtra("connection").equals("connected")) {

                    finish();

                }

            }
            if (intent.hasExtra("action")) {
                PeripheralMonitorService.log(TAG, "Got action event: " + intent.getStringExtra("action"));
                if (intent.getStringExtra("action").equals("refresh")) {
                    // peripheral is null again after each pull, so every refresh rebuilds the list.
                    // Nothing happens while the service is unbound.
                    if (peripheral == null) {

                        PeripheralMonitorService.log(TAG, "peripheral was null, now trying to pull peripheral from service");

                        if (monitorService != null) {
                            // deviceId is the MAC address from the launch extras, used as the
                            // lookup key in the service.
                            peripheral = monitorService.getPeripheral(deviceId);
                            if (peripheral != null) {

                                detailItems.clear();

                                // The scanner may have connected since onServiceConnected.
                                connected = peripheral.isConnected();
                                // This time the rows come from the peripheral's own detail extras,
                                // so that bundle must carry every key that populateDetails reads.
                                populateDetails(connected, peripheral.getDetailExtras());

                                PeripheralMonitorService.log(TAG, "updating detail lists");

                                // Same rule as in onServiceConnected: the button row needs the
                                // scanner connected, the service enabled and the preference on.
                                if (connected && monitorService.isServiceEnabled() && isFirmwareUpdateEnabled()) {
                                    PeripheralMonitorService.log(TAG, "adding firmware update button");
                                    detailItems.add(new DetailItem(
                                            getString(R.string.ds3678_detail_firmware_update_button_text),
                                            getString(R.string.ds3678_detail_firmware_update_button_text),
                                            false, true));
                                }

                                adapter.notifyDataSetChanged();
                                peripheral = null;
                            } else {
                                PeripheralMonitorService.log(TAG, "peripheral was null, failed to pull peripheral from service");
                            }
                        } else {
                            PeripheralMonitorService.log(TAG, "Service was null");
                        }
                    }
                }
            }
        }
    };

    /**
     * If the running check fails, OnBootReceiver.startMonitorService is called before binding.
     * BIND_AUTO_CREATE also creates the service on bind if it is not yet up.
     */
    private void bindMonitorService() {
        if(!OnBootReceiver.isServiceRunning(
                this,
                "com.symbol.devicecentral.PeripheralMonitorService")) {
            OnBootReceiver.startMonitorService(this);
        }
        Intent monitorServiceIntent = new Intent(this, PeripheralMonitorService.class);

        bindService(monitorServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * Guarded by bound so unbindService is only called after a bind request on this instance.
     */
    private void unbindMonitorService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    boolean isFirmwareUpdateEnabled() {
        // Defaults to true when the key is absent, so the update row shows unless the config
        // stores false.
        return preferences.getBoolean(AppConstants.enableBtScannerFwUpdateButton, true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.applyOrientation(this);
        context = this;


        setContentView(R.layout.activity_peripheral_detail);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // With no extras, onCreate stops here: no list, adapter, binding or preference listener is
        // set up, and onDestroy's null check on preferences covers this case.
        intentExtras = getIntent().getExtras();
        if (intentExtras == null) {
            return;
        } else {
            deviceId = intentExtras.getString(AppConstants.macAddress);
        }


        detailItems = new ArrayList<>();
        // The adapter holds the same list object that populateDetails and the refresh handler
        // change, which is why they call notifyDataSetChanged instead of replacing it.
        adapter = new PeripheralDetailsAdapter(this, detailItems);



        ListView listView = findViewById(R.id.ringScannerDetailView);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The update row is recognised by comparing its value with the button text string,
                // the same string used for both its label and its value.
                if (detailItems.get(position).getValue()
                        .equals(getString(R.string.ds3678_detail_firmware_update_button_text))) {
                    PeripheralMonitorService.log(
                            TAG,
                            "Admin Mode - Launching Firmware Update Activity");
                    // Reads monitorService, which is set once binding completes and cleared on
                    // disconnect; the MAC address and serial number are forwarded from the launch
                    // extras, not from the service.
                    if (monitorService.isServiceEnabled()) {
                        Intent firmwareUpdateActivityIntent =
                                new Intent(DS8178DetailActivity.this, DS8178FirmwareUpdateActivity.class);
                        firmwareUpdateActivityIntent.putExtra(
                                AppConstants.macAddress,
                                intentExtras.getString(AppConstants.macAddress));
                        firmwareUpdateActivityIntent.putExtra(
                                AppConstants.serialNumber,
                                intentExtras.getString(AppConstants.serialNumber));
                        startActivity(firmwareUpdateActivityIntent);
                    }
                }

            }
        });
        bindMonitorService();

        // Opened after binding is requested; the listener stays registered until onDestroy so a
        // config change closes this screen even while it is in the background.
        preferences = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMonitorService();
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            //action up
            case android.R.id.home:
                // The Up arrow behaves exactly like the back key.
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the suspend call made in onResume. With the receiver unregistered, connection and
        // refresh events sent while paused are not seen, and the list may be stale until the next
        // event after resuming.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());

        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Matched by the resume call in onPause, so the suspend lasts only while this screen is in
        // the foreground.
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());

        // Only broadcasts sent with the service's status event action reach messageReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                messageReceiver,
                new IntentFilter(PeripheralMonitorService.statusEventAction));

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change, whatever its value, shows a toast and closes the screen.
        Toast.makeText(context, "Application config changed remotely", Toast.LENGTH_SHORT).show();
        finish();
    }

}
