/*
 * Shows a read-only list of details for one scanner, identified by the MAC address passed in the
 * launch extras, and offers a firmware update row when the scanner is connected and the update
 * option is on. onCreate builds an empty list and adapter, then binds PeripheralMonitorService.
 * The list is filled in onServiceConnected from the launch extras, and each "refresh" broadcast
 * rebuilds it from the service's own peripheral record. A connection broadcast other than
 * "connected", or any change to the shared config preferences, closes the screen. Tapping the
 * firmware update row opens DS3678FirmwareUpdateActivity with the MAC address and serial number.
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

public class DS3678DetailActivity extends SessionGuardActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    public static String LOG_TAG = DS3678DetailActivity.class.getSimpleName();
    private Context context;
    /**
     * Backing list for adapter. Rows are appended by addDetails and the firmware row, and the list
     * is cleared before a rebuild; adapter.notifyDataSetChanged() then pushes the rows to the
     * ListView.
     */
    private ArrayList<DetailItem> details;
    private PeripheralDetailsAdapter adapter;

    private PeripheralMonitorService monitorService = null;

    /**
     * Set from the service and reset to null as soon as its data is read, in both
     * onServiceConnected and the refresh handler.
     */
    private Peripheral peripheral;
    /**
     * Key used to look up the peripheral in the service. It is filled from the MAC address extra,
     * so it stays empty when the activity has no extras.
     */
    private String deviceId = "";
    private Bundle extras;

    /**
     * Set once bindService has been called, so unbindMonitorService only unbinds a connection this
     * activity asked for.
     */
    private boolean bound = false;
    /**
     * Last known connection state. It gates the battery level and health rows and the firmware
     * update row.
     */
    private boolean connected = false;

    SharedPreferences prefs;


    /**
     * Appends rows in a fixed order. The first three are model, manufacturer and device type rows
     * taken from resources, followed by one row for each value in detailsExtras that is not empty.
     * Battery level and health rows are added only when connected is true. The method never clears
     * the list, so callers that rebuild must clear details first.
     */
    private void addDetails(boolean connected, Bundle detailsExtras) {
        details.add(new DetailItem(getString(R.string.ds3678_detail_model_label), getString(R.string.ds3678_detail_model_value), false, false));
        details.add(new DetailItem(getString(R.string.ds3678_detail_manufacturer_label), getString(R.string.ds3678_detail_manufacturer_value), false, false));
        details.add(new DetailItem(getString(R.string.ds3678_detail_device_type_label), getString(R.string.ds3678_detail_device_type_value), false, false));

        if (!detailsExtras.getString(AppConstants.macAddress).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_mac_address_label), detailsExtras.getString(AppConstants.macAddress), false, false));
        }

        if (!detailsExtras.getString(AppConstants.serialNumber).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_serial_number_label), detailsExtras.getString(AppConstants.serialNumber), false, false));
        }

        if (!detailsExtras.getString(AppConstants.firmwareVersion).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_firmware_version_label), detailsExtras.getString(AppConstants.firmwareVersion), false, false));
        }

        if (!detailsExtras.getString(AppConstants.manufactureDate).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_manufacture_date), detailsExtras.getString(AppConstants.manufactureDate), false, false));
        }

        if (!detailsExtras.getString(AppConstants.serviceDate).equals("")) {
            // The literal text DDMMMYY is shown as N/A instead of being displayed as a date.
            if (detailsExtras.getString(AppConstants.serviceDate).equals("DDMMMYY")) {
                details.add(new DetailItem(getString(R.string.ds3678_detail_service_date_label), "N/A", false, false));
            } else {
                details.add(new DetailItem(getString(R.string.ds3678_detail_service_date_label), detailsExtras.getString(AppConstants.serviceDate), false, false));
            }
        }

        if (!detailsExtras.getString(AppConstants.batteryModelNumber).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_battery_model_number_label), detailsExtras.getString(AppConstants.batteryModelNumber), false, false));
        }

        if (!detailsExtras.getString(AppConstants.batteryDesignCapacityMah).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_battery_design_capacity_label), detailsExtras.getString(AppConstants.batteryDesignCapacityMah), false, false));
        }

        if (!detailsExtras.getString(AppConstants.batteryLevelPercent).equals("") && connected) {
            // A percent sign is appended, so a stored value of 85 is shown as 85%.
            details.add(new DetailItem(getString(R.string.ds3678_detail_level_percent_label),detailsExtras.getString(AppConstants.batteryLevelPercent)+"%", false, false));
        }

        if (!detailsExtras.getString(AppConstants.batteryHealthStatus).equals("") && connected) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_healt_status_label), detailsExtras.getString(AppConstants.batteryHealthStatus), false, false));
        }

        if (!detailsExtras.getString(AppConstants.batteryGiftedBatterySerialNumber ).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_battery_serial_number_label), detailsExtras.getString(AppConstants.batteryGiftedBatterySerialNumber ), false, false));
        }

        if (!detailsExtras.getString(AppConstants.batteryManufactureDate).equals("")) {
            details.add(new DetailItem(getString(R.string.ds3678_detail_battery_manufacture_date_label), detailsExtras.getString(AppConstants.batteryManufactureDate), false, false));
        }

    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PeripheralMonitorService.log(LOG_TAG, "PeripheralMonitorService - onServiceConnected");
            // The binder is cast to the service's LocalBinder, so this works only for an
            // in-process binding of PeripheralMonitorService.
            monitorService = ((PeripheralMonitorService.LocalBinder) service).getService();

            peripheral = PeripheralMonitorService.getPeripheral(deviceId);

            PeripheralMonitorService.log(LOG_TAG, "device_id: " + deviceId);

            // If the service has no record for deviceId, connected keeps its previous value (false
            // on first connect), and the detail rows still come from the launch extras.
            if (peripheral != null) {
                connected = PeripheralMonitorService.getPeripheral(deviceId).isConnected();
                peripheral = null;
            } else {
                PeripheralMonitorService.log(LOG_TAG, "unable to find peripheral device (" + deviceId + ") in connection state lists");
            }

            // When the service is enabled, the rows are appended to the list as it stands, plus
            // the firmware update row if connected and the preference allows it. When the service
            // is disabled, the list is cleared first and no firmware row is added.
            if (monitorService.isServiceEnabled()) {
                addDetails(connected,extras);
                if (connected) {
                    if (isFirmwareUpdateEnabled())
                    {
                        // The firmware row uses the button text as both label and value, and the
                        // item click handler finds it by that value.
                        details.add(new DetailItem(getString(R.string.ds3678_detail_firmware_update_button_text), getString(R.string.ds3678_detail_firmware_update_button_text), false, true));
                    }
                } else {
                    PeripheralMonitorService.log(LOG_TAG, "Disconnected: not adding firmware update button");
                }
            } else {
                details.clear();
                addDetails(connected,extras);
            }

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(LOG_TAG, "PeripheralMonitorService - onServiceDisconnected");
            monitorService = null;
        }
    };

    /**
     * Starts the service first if OnBootReceiver reports it is not running, then binds with
     * BIND_AUTO_CREATE. The connection arrives later through serviceConnection.
     */
    private void bindMonitorService() {
        if (!OnBootReceiver.isServiceRunning(this,PeripheralMonitorService.class.getName()) ) {
            OnBootReceiver.startMonitorService(this);
        }

        Intent monitorServiceIntent = new Intent(this, PeripheralMonitorService.class);
        bindService(monitorServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    private void unbindMonitorService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Reads the config flag with a default of true, so the firmware row is shown unless the flag
     * is stored as false. It needs prefs, which onCreate sets.
     */
    boolean isFirmwareUpdateEnabled()
    {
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

        // Without extras, setup stops here: no list, adapter, service binding or preference
        // listener is created.
        extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        deviceId = extras.getString(AppConstants.macAddress);

        details = new ArrayList<>();

        adapter =  new PeripheralDetailsAdapter(DS3678DetailActivity.this, details);

        ListView listView = findViewById(R.id.ringScannerDetailView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Only the row whose value equals the firmware update button text reacts to taps;
                // all other rows are ignored.
                if(details.get(position).getValue().equals(getString(R.string.ds3678_detail_firmware_update_button_text))) {

                    PeripheralMonitorService.log(LOG_TAG, "Admin Mode - Launching Firmware Update Activity");
                    // The service's enabled state is checked again at tap time, so a service
                    // disabled after the row was added opens nothing.
                    if (monitorService.isServiceEnabled()) {
                        Intent firmwareUpdateIntent = new Intent(DS3678DetailActivity.this, DS3678FirmwareUpdateActivity.class);
                        firmwareUpdateIntent.putExtra(AppConstants.macAddress, extras.getString(AppConstants.macAddress));
                        firmwareUpdateIntent.putExtra(AppConstants.serialNumber, extras.getString(AppConstants.serialNumber));
                        startActivity(firmwareUpdateIntent);
                    }
                }
            }
        });

        // Binding before prefs is assigned still works, because the connection callback that reads
        // prefs is delivered on the main thread after onCreate returns.
        bindMonitorService();

        prefs = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE); // 0 - for private mode
        // Registering here lets onSharedPreferenceChanged close this screen whenever the config
        // changes.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only if bindMonitorService ran, which it did not when extras were missing.
        unbindMonitorService();

        // prefs stays unset when the activity was started without extras
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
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

        // Pairs with the suspend call in onResume, so the suspension applies only while this
        // screen is in the foreground.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());

        // Status broadcasts are received only between onResume and onPause, so events sent while
        // paused are not seen here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());

        // Only broadcasts sent with PeripheralMonitorService.statusEventAction reach
        // mMessageReceiver.
        IntentFilter filter = new IntentFilter(PeripheralMonitorService.statusEventAction);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Handles status broadcasts in two ways. A connection extra closes the screen on anything but
     * "connected", and an action extra of "refresh" rebuilds the list from the service.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            PeripheralMonitorService.log(LOG_TAG, "mMessageReceiver ON RECEIVE intent ::"+intent.hasExtra("action"));
            if (intent.hasExtra("connection")) {

                PeripheralMonitorService.log(LOG_TAG, "Got connection event at DS3678DetailActivity: " + intent.getStringExtra("connection"));
                String eventType = intent.getStringExtra("connection");

                // Any other connection value, such as a disconnect, finishes the activity.
                if (!eventType.equals("connected")) {
                    DS3678DetailActivity.this.finish();
                }

            }

            if (intent.hasExtra("action"))
            {
                PeripheralMonitorService.log(LOG_TAG, "Got action event: " + intent.getStringExtra("action"));
                String eventType = intent.getStringExtra("action");
                if (eventType.equals("refresh")) {
                    // peripheral is null again after each rebuild, so every refresh rebuilds the
                    // list.
                    if (peripheral == null) {
                        PeripheralMonitorService.log(LOG_TAG, "peripheral was null, now trying to pull peripheral from service");
                        if (monitorService != null) {
                            peripheral = PeripheralMonitorService.getPeripheral(deviceId);
                            // If the service no longer knows deviceId, the existing rows are left
                            // untouched and only a log line is written.
                            if (peripheral != null) {
                                details.clear();
                                // Rows and the connected flag come from the service's record
                                // rather than the launch extras.
                                connected = peripheral.isConnected();
                                addDetails(connected,peripheral.getDetailExtras());
                                PeripheralMonitorService.log(LOG_TAG, "updating detail lists");

                                // Same firmware row rule as in onServiceConnected: connected,
                                // service enabled and preference on.
                                if(connected && monitorService.isServiceEnabled())
                                {
                                    if(isFirmwareUpdateEnabled()) {
                                        PeripheralMonitorService.log(LOG_TAG, "adding firmware update button");
                                        details.add(new DetailItem(getString(R.string.ds3678_detail_firmware_update_button_text), getString(R.string.ds3678_detail_firmware_update_button_text), false, true));
                                    }
                                }

                                adapter.notifyDataSetChanged();
                                peripheral = null;
                            } else {
                                PeripheralMonitorService.log(LOG_TAG, "peripheral was null, failed to pull peripheral from service");
                            }
                        } else {
                            PeripheralMonitorService.log(LOG_TAG, "Service was null");
                        }
                    }
                }
            }
        }
    };


    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Every key change shows the toast and closes the screen; neither the preferences argument
        // nor the key is consulted.
        Toast.makeText(context, "Application config changed remotely", Toast.LENGTH_SHORT).show();
        finish();
    }

}
