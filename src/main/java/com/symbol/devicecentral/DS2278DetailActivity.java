/*
 * Shows a detail list for one scanner, identified by the MAC address in the launching intent, and
 * can add a firmware update row to it. onCreate builds the list and adapter, binds to
 * PeripheralMonitorService and registers for config changes. When the binding arrives,
 * onServiceConnected reads the connection state and fills the list from the intent extras. Later
 * "refresh" broadcasts rebuild the list from the service's own copy of the peripheral's extras. A
 * connection broadcast other than "connected", or any preference change, closes the screen. The
 * details list is shared with the adapter, so each change to it is followed by
 * notifyDataSetChanged.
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

public class DS2278DetailActivity extends SessionGuardActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Holds the peripheral only while one lookup is in use and is set back to null afterwards; the
     * refresh handler relies on that null to decide whether to rebuild.
     */
    private Peripheral peripheral;
    /**
     * Backing list of the adapter; it is changed in place and never replaced, so the adapter keeps
     * seeing the same instance.
     */
    private ArrayList<DetailItem> details;
    private PeripheralDetailsAdapter adapter;
    /**
     * Assigned at the end of onCreate, so it stays null when the activity is started without
     * extras.
     */
    SharedPreferences prefs;
    private Context context;

    public static String TAG = "DS2278DetailActivity";
    /**
     * Set as soon as bindService is called, not when the connection arrives, so onDestroy still
     * unbinds if onServiceConnected never ran.
     */
    private boolean bound;

    private PeripheralMonitorService monitorService;

    /**
     * MAC address from the intent, used as the key for every service lookup.
     */
    private String deviceId = "";

    /**
     * Last known connection state; it decides whether the battery level, battery health and
     * firmware rows appear.
     */
    private boolean connected;
    /**
     * Kept both for building the first list and for passing the MAC and serial number on to the
     * update screen.
     */
    private Bundle extras;

    /**
     * Runs on the main thread after onCreate has returned, so details, adapter and prefs are
     * already set when it reads them.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");
            PeripheralMonitorService.LocalBinder binder = (PeripheralMonitorService.LocalBinder) service;
            monitorService = binder.getService();
            // If no peripheral is found for deviceId, connected keeps its previous value, which is
            // false on a fresh activity.
            peripheral = PeripheralMonitorService.getPeripheral(deviceId);
            // we need to lookup the details from the service
            PeripheralMonitorService.log(TAG, "device_id: " + deviceId);
            if(peripheral != null) {
                connected = PeripheralMonitorService.getPeripheral(deviceId).isConnected();
                // Clearing it lets the next "refresh" broadcast pass its null check and rebuild
                // the list.
                peripheral = null;
            } else {
                PeripheralMonitorService.log(TAG, "unable to find peripheral device (" + deviceId + ") in connection state lists");
            }
            // With the service enabled, the firmware row may follow the details; with it disabled,
            // the list is cleared first and only the plain details are shown.
            if (monitorService.isServiceEnabled()) {
                populateDetails(connected, extras);
                if (connected) {
                    // The row is added only when the scanner is connected and the preference
                    // allows it, so a disconnected scanner never offers an update.
                    if (isFirmwareUpdateEnabled()) {
                        // The same string is used as label and value; the item click handler
                        // recognizes this row by that label.
                        DetailItem item = new DetailItem(getString(R.string.ds3678_detail_firmware_update_button_text),
                                getString(R.string.ds3678_detail_firmware_update_button_text), false, true);
                        details.add(item);
                    }
                }
                else {
                    PeripheralMonitorService.log(TAG, "Disconnected: not adding firmware update button");
                }
            }
            else {
                details.clear();
                populateDetails(connected, extras);
            }
            // Redraws the ListView after either branch has changed the shared list.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");

            // The refresh handler tests for null here and logs "Service was null" instead of
            // rebuilding.
            monitorService = null;
        }
    };

    /**
     * Appends rows in a fixed order: three constant rows (model, manufacturer, device type), then
     * one row for each bundle entry that holds a non-empty string. Each looked-up key must be
     * present in the bundle, because equals is called on the returned string. Battery level and
     * health rows appear only while connected, and the level gets a percent sign, so "85" shows as
     * "85%". It only appends, so a caller that rebuilds clears the list first.
     */
    private void populateDetails(boolean connected, Bundle bundle) {
        //populate the details array list we use for the list view
        details.add(new DetailItem(getString(R.string.ds3678_detail_model_label), getString(R.string.ds2278_detail_model_value), false, false));
        details.add(new DetailItem(getString(R.string.ds3678_detail_manufacturer_label), getString(R.string.ds3678_detail_manufacturer_value), false, false));
        details.add(new DetailItem(getString(R.string.ds3678_detail_device_type_label), getString(R.string.ds3678_detail_device_type_value), false, false));
        if (!bundle.getString(AppConstants.macAddress).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_mac_address_label), bundle.getString(AppConstants.macAddress), false, false));
        }
        if (!bundle.getString(AppConstants.serialNumber).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_serial_number_label), bundle.getString(AppConstants.serialNumber), false, false));
        }
        if (!bundle.getString(AppConstants.firmwareVersion).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_firmware_version_label), bundle.getString(AppConstants.firmwareVersion), false, false));
        }
        if (!bundle.getString(AppConstants.manufactureDate).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_manufacture_date), bundle.getString(AppConstants.manufactureDate), false, false));
        }
        if (!bundle.getString(AppConstants.serviceDate).equals("")) {
            //the placeholder service date "DDMMMYY" is shown as N/A
            if (bundle.getString(AppConstants.serviceDate).equals("DDMMMYY")) {
                details.add(new DetailItem(getString(R.string.ds3678_detail_service_date_label), "N/A", false, false));
            } else {
                details.add(new DetailItem(getString(R.string.ds3678_detail_service_date_label), bundle.getString(AppConstants.serviceDate), false, false));
            }
        }
        if (!bundle.getString(AppConstants.batteryModelNumber).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_battery_model_number_label), bundle.getString(AppConstants.batteryModelNumber), false, false));
        }
        if (!bundle.getString(AppConstants.batteryDesignCapacityMah).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_battery_design_capacity_label), bundle.getString(AppConstants.batteryDesignCapacityMah), false, false));
        }
        if (!bundle.getString(AppConstants.batteryLevelPercent).equals("") && connected) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_level_percent_label), bundle.getString(AppConstants.batteryLevelPercent) + "%", false, false));
        }
        if (!bundle.getString(AppConstants.batteryHealthStatus).equals("") && connected) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_healt_status_label), bundle.getString(AppConstants.batteryHealthStatus), false, false));
        }
        if (!bundle.getString(AppConstants.batteryGiftedBatterySerialNumber).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_battery_serial_number_label), bundle.getString(AppConstants.batteryGiftedBatterySerialNumber), false, false));
        }
        if (!bundle.getString(AppConstants.batteryManufactureDate).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_battery_manufacture_date_label), bundle.getString(AppConstants.batteryManufactureDate), false, false));
        }
    }

    /**
     * Starts the service first if it is not running, so it runs as a started service and not only
     * while this screen is bound to it.
     */
    private void bindToService() {
        if (!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService")) {
            OnBootReceiver.startMonitorService(this);
        }
        Intent serviceIntent = new Intent(this, PeripheralMonitorService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    /**
     * The flag prevents an unbind when no bind happened and a second unbind; either would make
     * unbindService throw IllegalArgumentException.
     */
    private void unbindFromService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Defaults to true, so the firmware row is offered unless the config explicitly turns it off.
     */
    boolean isFirmwareUpdateEnabled() {
        return prefs.getBoolean(AppConstants.enableBtScannerFwUpdateButton, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.applyOrientation(this);
        context = this;
        setContentView(R.layout.activity_peripheral_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Without extras there is no device to show, so setup stops here with no list, no binding
        // and no preference listener; the bound and null checks in onDestroy cover this case.
        extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        // deviceId becomes null when no MAC extra is present.
        deviceId = extras.getString(AppConstants.macAddress);

        details = new ArrayList<>();

        adapter = new PeripheralDetailsAdapter(this, details);

        ListView listView = findViewById(R.id.ringScannerDetailView);
        listView.setAdapter(adapter);
        // Only the firmware row reacts to clicks, matched by its label text. The launch also
        // requires the service to be enabled at click time, and it forwards the MAC and serial
        // number from the original extras.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (details.get(position).getLabel().equals(getString(R.string.ds3678_detail_firmware_update_button_text))) {
                    PeripheralMonitorService.log(DS2278DetailActivity.TAG, "Admin Mode - Launching Firmware Update Activity");
                    if (monitorService.isServiceEnabled()) {
                        Intent firmwareUpdateActivityIntent = new Intent(DS2278DetailActivity.this, DS2278FirmwareUpdateActivity.class);
                        firmwareUpdateActivityIntent.putExtra(AppConstants.macAddress, extras.getString(AppConstants.macAddress));
                        firmwareUpdateActivityIntent.putExtra(AppConstants.serialNumber, extras.getString(AppConstants.serialNumber));
                        DS2278DetailActivity.this.startActivity(firmwareUpdateActivityIntent);
                    }
                }
            }
        });
        bindToService();
        // The listener is registered on this activity and removed again in onDestroy.
        prefs = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromService();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key; any other item goes to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the suspend sent in onResume, so the plugin is suspended only while this screen
        // is in front. Dropping the receiver here means status broadcasts sent while paused are
        // not seen.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
        // statusEventAction broadcasts can carry both the connection and the action extras that
        // the receiver checks.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter(PeripheralMonitorService.statusEventAction));
    }

    /**
     * One intent can carry two independent extras. A connection value other than "connected"
     * closes the screen, and the action check still runs afterwards.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PeripheralMonitorService.log(TAG, "mMessageReceiver ON RECEIVE intent ::" + intent.hasExtra("action"));

            if (intent.hasExtra("connection")) {
                PeripheralMonitorService.log(TAG, "Got connection event at DS2278DetailActivity: " + intent.getStringExtra("connection"));
                if (!intent.getStringExtra("connection").equals("connected")) {
                    //If the peripheral device is disconnected, finish the activity.
                    finish();
                }
            }

            if (intent.hasExtra("action")) {
                PeripheralMonitorService.log(TAG, "Got action event: " + intent.getStringExtra("action"));
                // we have an update status: update list view
                if (intent.getStringExtra("action").equals("refresh")) {
                    // peripheral is null again after each rebuild, so every refresh rebuilds the
                    // list.
                    if (peripheral == null) {
                        PeripheralMonitorService.log(TAG, "peripheral was null, now trying to pull peripheral from service");
                        if (monitorService != null) {
                            // The rebuild uses the service's current detail extras, not the launch
                            // intent's, so refreshed values such as battery level replace the ones
                            // shown at launch. The rows are cleared first because populateDetails
                            // only appends.
                            peripheral = PeripheralMonitorService.getPeripheral(deviceId);
                            if (peripheral != null) {
                                details.clear();
                                connected = peripheral.isConnected();
                                populateDetails(connected, peripheral.getDetailExtras());
                                PeripheralMonitorService.log(TAG, "updating detail lists");
                                if (connected) {
                                    // Applies the same three conditions as at connect time, in a
                                    // different order: connected, then service enabled, then
                                    // preference on.
                                    if (monitorService.isServiceEnabled()) {
                                        if (isFirmwareUpdateEnabled()) {
                                            PeripheralMonitorService.log(TAG, "adding firmware update button");
                                            DetailItem item = new DetailItem(getString(R.string.ds3678_detail_firmware_update_button_text),
                                                    getString(R.string.ds3678_detail_firmware_update_button_text), false, true);
                                            details.add(item);
                                        }
                                    }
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

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed key in the config file closes this screen instead of rebuilding it in place.
        Toast.makeText(context, "Application config changed remotely", Toast.LENGTH_SHORT).show();
        finish();
    }
}
