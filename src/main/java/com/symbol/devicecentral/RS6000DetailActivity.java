/*
 * Shows detail rows for the peripheral whose MAC address came in the launch extras. Once onCreate
 * has set up the list and bound the service, onServiceConnected looks up the peripheral, reads
 * whether it is connected and builds the rows. The receiver registered between onResume and
 * onPause finishes the activity on any connection state other than "connected". On a "refresh"
 * action it rebuilds the rows when the peripheral was not found earlier. Tapping the
 * firmware-update row opens RS6000FirmwareUpdateActivity, and any change to the config preferences
 * closes the screen. The detailItems list backs the adapter, so every change to it is followed by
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

public class RS6000DetailActivity extends SessionGuardActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static String logTag = "RS6000DetailActivity";
    Context context;
    /**
     * Stays null until the service lookup finds the MAC address. Once it is set, the refresh path
     * no longer rebuilds the rows.
     */
    Peripheral peripheral;
    Bundle extras;
    SharedPreferences preferences;
    /**
     * This is the same list object that is handed to the adapter. Rows are added or cleared here
     * and then shown through notifyDataSetChanged.
     */
    ArrayList<DetailItem> detailItems;
    PeripheralDetailsAdapter adapter;
    private PeripheralMonitorService peripheralService = null;
    private boolean serviceBound = false;
    /**
     * Holds the launch MAC address. If the extras are missing, onCreate returns before this is set
     * and before binding, so the service callbacks never run.
     */
    private String deviceId = "";
    /**
     * This stays false until the service connection or a refresh finds the peripheral connected. It
     * hides the battery level and health rows, the firmware row and the type row.
     */
    boolean connected = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            PeripheralMonitorService.log(logTag, "PeripheralMonitorService - onServiceConnected");
            peripheralService = ((PeripheralMonitorService.LocalBinder) binder).getService();
            // The lookup can return null. connected is then left as it was, and the refresh event
            // in connectionReceiver retries later.
            peripheral = peripheralService.getPeripheral(deviceId);
            PeripheralMonitorService.log(logTag, "device_id: " + deviceId);

            if (peripheral != null) {
    			// The connection state is read once here. Later changes only arrive as a
    			// disconnect, which finishes the activity, or as a refresh while the peripheral is
    			// still null.
    			connected = peripheralService.getPeripheral(deviceId).isConnected();
            } else {
                PeripheralMonitorService.log(logTag, "unable to find peripheral device (" + deviceId + ") in connection state lists");
            }

            // With the service disabled the list is cleared and only the base rows are shown,
            // never the firmware or type rows. With it enabled, rows are appended to whatever the
            // list holds.
            if (!peripheralService.isServiceEnabled()) {
                detailItems.clear();
                addDetailItems(connected, extras);
                adapter.notifyDataSetChanged();
            } else {
            	// Get details from the extras to populate details view.
                addDetailItems(connected, extras);
                // The extra rows need a connected peripheral and the enabled service.
                // canUpdateFirmware also gates the firmware row.
                if (connected) {
                    if (canUpdateFirmware()) {
                        // Label and value are both the button text. The item click handler matches
                        // this row by its label, so the two strings must stay equal.
                        detailItems.add(new DetailItem(
                                getString(R.string.rs6000_detail_firmware_update_button_text),
                                getString(R.string.rs6000_detail_firmware_update_button_text),
                                false,
                                true));
                    }
                    // Add type view if the peripheral has type data
                    if (peripheral.hasPrimaryAction()) {
                        // connected is only ever set true in the branch where peripheral was
                        // found.
                        String typeName = peripheral.getCard().getTypeName();
                        // The type row also carries the peripheral object itself.
                        DetailItem item = new DetailItem(getString(R.string.detail_title_type), typeName, false, true);
                        item.setPeripheral(peripheral);
                        detailItems.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(logTag, "PeripheralMonitorService - onServiceDisconnected");
            peripheralService = null;
        }
    };

    /**
     * Receives status events from the service on statusEventAction. It is registered only while
     * the activity is resumed.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Determine if a connection event
            if (intent.hasExtra("connection")) {
                PeripheralMonitorService.log(logTag, "Got connection event at RS6000DetailActivity: " + intent.getStringExtra("connection"));

                // Finish activity if connection != "connected"
                if (!intent.getStringExtra("connection").equals("connected")) {
                    finish();
                }
            }

            // If it is an "action" intent, try to update the peripheral
            if (intent.hasExtra("action")) {
                PeripheralMonitorService.log(logTag, "Got action event: " + intent.getStringExtra("action"));

                // A refresh only does work while the peripheral is still null. Once a lookup
                // succeeds, later refreshes leave the list alone.
                if (intent.getStringExtra("action").equals("refresh")) {
                    // Refresh if peripheral variable was not set
                    if (peripheral == null) {
                        PeripheralMonitorService.log(logTag, "peripheral was null, now trying to pull peripheral from service");
                        if (peripheralService != null) {
                            peripheral = peripheralService.getPeripheral(deviceId);
                            if (peripheral != null) {
                                // The list is cleared first, so the rebuild replaces the rows
                                // instead of appending to them.
                                detailItems.clear();
                                // Rows are rebuilt from the peripheral's own detail extras rather
                                // than from the launch extras, and connected from its state.
                                connected = peripheral.isConnected();
                                addDetailItems(connected, peripheral.getDetailExtras());

                                PeripheralMonitorService.log(logTag, "updating detail lists");
                                // The gate matches the service-connection path: the firmware and
                                // type rows need both a connected peripheral and the enabled
                                // service.
                                if (connected && peripheralService.isServiceEnabled()) {
                                    if (canUpdateFirmware()) {
                                        PeripheralMonitorService.log(logTag, "adding firmware update button");
                                        detailItems.add(new DetailItem(
                                                getString(R.string.rs6000_detail_firmware_update_button_text),
                                                getString(R.string.rs6000_detail_firmware_update_button_text),
                                                false,
                                                true));
                                    }
                                    if (peripheral.hasPrimaryAction()) {
                                        String typeName = peripheral.getCard().getTypeName();
                                        DetailItem item = new DetailItem(getString(R.string.detail_title_type), typeName, false, true);
                                        item.setPeripheral(peripheral);
                                        detailItems.add(item);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                PeripheralMonitorService.log(logTag, "peripheral was null, failed to pull peripheral from service");
                            }
                        } else {
                            PeripheralMonitorService.log(logTag, "Service was null");
                        }
                    }

                }
            }
        }
    };

    /**
     * Three fixed rows come from resources. Each optional row is added only when its extra is
     * non-empty, and battery level and health also need a connected peripheral. Every key read
     * here must be present in the bundle, because equals on a missing key's null value throws.
     */
    private void addDetailItems(boolean connected, Bundle extras) {
        // Model
        detailItems.add(new DetailItem(getString(R.string.rs6000_detail_model_label), getString(R.string.rs6000_detail_model_value), false, false));
        // Manufacturer
        detailItems.add(new DetailItem(getString(R.string.rs6000_detail_manufacturer_label), getString(R.string.rs6000_detail_manufacturer_value), false, false));
        // Device Type
        detailItems.add(new DetailItem(getString(R.string.rs6000_detail_device_type_label), getString(R.string.rs6000_detail_device_type_value), false, false));
        // MAC address
        if (!extras.getString(AppConstants.macAddress).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs6000_detail_mac_address_label), extras.getString(AppConstants.macAddress), false, false));
        }
        // Serial Number
        if (!extras.getString(AppConstants.serialNumber).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs6000_detail_serial_number_label), extras.getString(AppConstants.serialNumber), false, false));
        }
        // Firmware version
        if (!extras.getString(AppConstants.firmwareVersion).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs6000_detail_firmware_version_label), extras.getString(AppConstants.firmwareVersion), false, false));
        }
        // Manufacture date
        if (!extras.getString(AppConstants.manufactureDate).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs6000_detail_manufacture_date), extras.getString(AppConstants.manufactureDate), false, false));
        }
        // Service date
        if (!extras.getString(AppConstants.serviceDate).equals("")) {
            // A service date equal to this literal pattern is shown as "N/A" instead of the raw
            // value.
            if(extras.getString(AppConstants.serviceDate).equals("DDMMMYY")){
                detailItems.add(new DetailItem(getString(R.string.rs6000_detail_service_date_label), "N/A", false, false));
            }
            else{
                detailItems.add(new DetailItem(getString(R.string.rs6000_detail_service_date_label), extras.getString(AppConstants.serviceDate), false, false));
            }
        }
        // Battery Model number
        if (!extras.getString(AppConstants.batteryModelNumber).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs6000_detail_battery_model_number_label), extras.getString(AppConstants.batteryModelNumber), false, false));
        }
        // Battery design capacity
        if (!extras.getString(AppConstants.batteryDesignCapacityMah).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs6000_detail_battery_design_capacity_label), extras.getString(AppConstants.batteryDesignCapacityMah), false, false));
        }
        // Battery level percent
        if (!extras.getString(AppConstants.batteryLevelPercent).equals("") && connected) {
            // A percent sign is appended, so a value of "85" is shown as "85%".
            detailItems.add(new DetailItem(getString(R.string.rs6000_detail_level_percent_label), extras.getString(AppConstants.batteryLevelPercent) + "%", false, false));
        }
        // Battery health status
        if (!extras.getString(AppConstants.batteryHealthStatus).equals("") && connected) {
            detailItems.add(new DetailItem(getString(R.string.rs6000_detail_healt_status_label), extras.getString(AppConstants.batteryHealthStatus), false, false));
        }
        // Battery serial number
        if (!extras.getString(AppConstants.batteryGiftedBatterySerialNumber).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs6000_detail_battery_serial_number_label), extras.getString(AppConstants.batteryGiftedBatterySerialNumber), false, false));
        }
        // Battery manufacture date
        if (!extras.getString(AppConstants.batteryManufactureDate).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs6000_detail_battery_manufacture_date_label), extras.getString(AppConstants.batteryManufactureDate), false, false));
        }
    }

    private void bindPeripheralService() {
        if (!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService")) {
            // Start the service if it is not running
            OnBootReceiver.startMonitorService(this);
        }
        Intent intent = new Intent(this, PeripheralMonitorService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Set right after the call, so onDestroy unbinds only after a bind was made.
        serviceBound = true;
    }

    private void unbindPeripheralService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * A missing preference counts as true, so the row is shown unless the setting is turned off,
     * and the user must also be the primary user. The service callback that calls this runs after
     * onCreate has set preferences.
     */
    boolean canUpdateFirmware() {
        return (preferences.getBoolean(AppConstants.enableBtScannerFwUpdateButton, true) && MediaFileUtils.isPrimaryUser(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply orientation
        ScreenOrientationHelper.applyOrientation(this);

        context = this;

        setContentView(R.layout.activity_peripheral_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        extras = getIntent().getExtras();
        // An early return leaves the list unset, the service unbound and no preference listener
        // registered. The null check in onDestroy covers the listener.
        if (extras == null) {
            return;
        }

        // Get MAC
        deviceId = extras.getString(AppConstants.macAddress);

        // Set up our list adapter
        detailItems = new ArrayList<>();
        adapter = new PeripheralDetailsAdapter(this, detailItems);
        final ListView detailListView = findViewById(R.id.ringScannerDetailView);
        detailListView.setAdapter(adapter);
        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                DetailItem item = detailItems.get(position);
                // Only the firmware-update row reacts to taps, and it is recognised by its label
                // text.
                if (item.getLabel().equals(getString(R.string.rs6000_detail_firmware_update_button_text))) {
                    PeripheralMonitorService.log(logTag, "Admin Mode - Launching Firmware Update Activity");
                    // The service must still be enabled at tap time. The MAC address and serial
                    // number are forwarded from the launch extras.
                    if (peripheralService.isServiceEnabled()) {
                        Intent intent = new Intent(RS6000DetailActivity.this, RS6000FirmwareUpdateActivity.class);
                        intent.putExtra(AppConstants.macAddress, extras.getString(AppConstants.macAddress));
                        intent.putExtra(AppConstants.serialNumber, extras.getString(AppConstants.serialNumber));
                        startActivity(intent);
                    }
                }
            }
        });

        bindPeripheralService();

        preferences = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        // Any change to this preferences file triggers onSharedPreferenceChanged, which closes the
        // activity.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindPeripheralService();
        // preferences is null when onCreate returned early for missing extras.
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
        // Events sent while the activity is paused are not received, including refresh and
        // disconnect events.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,
                new IntentFilter(PeripheralMonitorService.statusEventAction));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Any key change closes the screen, whatever the key is and whichever code wrote it.
        Toast.makeText(context, "Application config changed remotely", Toast.LENGTH_SHORT).show();
        finish();
    }
}
