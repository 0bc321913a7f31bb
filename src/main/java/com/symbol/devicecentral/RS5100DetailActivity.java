/*
 * Shows a detail list for one RS5100 peripheral and, when the peripheral is connected and updates
 * are allowed, an entry that opens RS5100FirmwareUpdateActivity. The device id is the MAC address
 * taken from the launching intent. addDeviceDetails fills detailItems, which is the list backing
 * PeripheralDetailsAdapter. The list is first built when the service binding connects. It is
 * rebuilt from the peripheral's own detail extras on a "refresh" action broadcast, if the
 * peripheral could not be found at bind time. A connection event other than "connected", or any
 * change to the config preferences, closes the screen. The status receiver is registered only
 * between onResume and onPause.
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
 * Detail screen that also listens to its config preferences so that a remote config change closes
 * it.
 */
public class RS5100DetailActivity extends SessionGuardActivity implements  SharedPreferences.OnSharedPreferenceChangeListener {

    public static String TAG = "RS5100DetailActivity";

    Context context;
    Bundle extras;
    ArrayList<DetailItem> detailItems;
    PeripheralDetailsAdapter detailsAdapter;
    Peripheral peripheral;
    SharedPreferences prefs;

    private PeripheralMonitorService monitorService = null; // the bound monitor service
    private boolean isServiceBound = false;
    /**
     * Holds the MAC address from the intent extras; it is the key used to look up the peripheral
     * in PeripheralMonitorService.
     */
    private String deviceId = "";
    /**
     * Stays false when the peripheral is not found, so an unknown device is listed like a
     * disconnected one.
     */
    boolean connected = false;

    /**
     * Builds the initial list once the bound service is available, because both the peripheral
     * lookup and the isServiceEnabled check depend on it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");

            // get the service instance from the binder
            PeripheralMonitorService.LocalBinder binder = (PeripheralMonitorService.LocalBinder) service;
            monitorService = binder.getService();

            // get peripheral object
            peripheral = PeripheralMonitorService.getPeripheral(deviceId);
            PeripheralMonitorService.log(TAG, "device_id: " + deviceId);

            // a connected peripheral is shown in admin mode
            if (peripheral != null) {
                // connected can only become true in this branch, so the later uses of peripheral
                // under "if (connected)" see a non-null object.
                connected = PeripheralMonitorService.getPeripheral(deviceId).isConnected();
            } else {
                PeripheralMonitorService.log(TAG, "unable to find peripheral device (" + deviceId + ") in connection state lists");
            }

            // When the service is enabled, rows are appended to the existing list. When it is
            // disabled, the list is cleared first, and only the plain device rows are shown, with
            // no update or type entry.
            if (monitorService.isServiceEnabled()) {
                // add device details
                addDeviceDetails(connected, extras);
                if (connected) {
                    // add the firmware update button only if it is allowed
                    if (isFirmwareUpdateAllowed()) {
                        // add an option to update firmware
                        String updateButtonText = getString(R.string.rs5100_detail_firmware_update_button_text);
                        // The label and the value are the same text because onItemClick finds this
                        // entry by comparing its label to that string resource.
                        detailItems.add(new DetailItem(updateButtonText, updateButtonText, false, true));
                    }
                    // peripheral type entry
                    if (peripheral.hasPrimaryAction()) {
                        String typeName = peripheral.getCard().getTypeName();

                        DetailItem item = new DetailItem(getString(R.string.detail_title_type), typeName,
                                false, true);
                        // tag with Peripheral Object
                        item.setPeripheral(peripheral);

                        detailItems.add(item);
                    }
                }
            } else {
                detailItems.clear();
                addDeviceDetails(connected, extras);
            }
            // The adapter shares the detailItems list, so after the list is changed in place it
            // must be told to redraw.
            detailsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");
            monitorService = null;
        }
    };

    // listener for connection & action events from PeripheralMonitorService
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // handle connection change events
            if (intent.hasExtra("connection")) {
                PeripheralMonitorService.log(TAG, "Got connection event at RS5100DetailActivity: " + intent.getStringExtra("connection"));
                // Any value other than "connected", for example "disconnected", closes the screen.
                if (!intent.getStringExtra("connection").equals("connected")) {
                    finish();
                }
            }

            // handle card detail change event
            if (intent.hasExtra("action")) {
                PeripheralMonitorService.log(TAG, "Got action event: " + intent.getStringExtra("action"));

                // A refresh is only acted on while the peripheral is still null. Once the
                // peripheral is found, later refreshes leave the list unchanged.
                if (intent.getStringExtra("action").equals("refresh") && peripheral == null) {
                    PeripheralMonitorService.log(TAG, "peripheral was null, now trying to pull peripheral from service");

                    if (monitorService != null) {
                        peripheral = PeripheralMonitorService.getPeripheral(deviceId);

                        if (peripheral != null) {
                            detailItems.clear();
                            connected = peripheral.isConnected();
                            // add device details
                            addDeviceDetails(connected, peripheral.getDetailExtras());
                            PeripheralMonitorService.log(TAG, "updating detail lists");
                            // This follows the same rules as onServiceConnected: the update and
                            // type entries appear only when the device is connected and the
                            // service is enabled.
                            if (connected && monitorService.isServiceEnabled()) {
                                if (isFirmwareUpdateAllowed()) {
                                    // add an option to update firmware
                                    PeripheralMonitorService.log(TAG, "adding firmware update button");
                                    String updateButtonText = getString(R.string.rs5100_detail_firmware_update_button_text);
                                    detailItems.add(new DetailItem(updateButtonText, updateButtonText, false, true));
                                }
                                // peripheral type entry
                                if (peripheral.hasPrimaryAction()) {
                                    String typeName = peripheral.getCard().getTypeName();

                                    DetailItem item = new DetailItem(getString(R.string.detail_title_type), typeName,
                                            false, true);
                                    // tag with Peripheral Object
                                    item.setPeripheral(peripheral);

                                    detailItems.add(item);
                                }
                            }
                            detailsAdapter.notifyDataSetChanged();
                        } else {
                            PeripheralMonitorService.log(TAG, "peripheral was null, failed to pull peripheral from service");
                        }
                    } else {
                        PeripheralMonitorService.log(TAG, "Service was null");
                    }
                }
            }
        }
    };

    /**
     * The first three rows are fixed texts from resources. Each later row appears only when its
     * extra is non-empty. Battery level and health also require connected. Every key read here
     * must be present in the bundle, because a missing key gives null from getString, and calling
     * equals on null throws.
     */
    private void addDeviceDetails(boolean connected, Bundle extras) {
        // device details
        detailItems.add(new DetailItem(getString(R.string.rs5100_detail_model_label),
                getString(R.string.rs5100_detail_model_value),
                false, false));
        detailItems.add(new DetailItem(getString(R.string.rs5100_detail_manufacturer_label),
                getString(R.string.rs5100_detail_manufacturer_value),
                false, false));
        detailItems.add(new DetailItem(getString(R.string.rs5100_detail_device_type_label),
                getString(R.string.rs5100_detail_device_type_value),
                false, false));
        if (!extras.getString(AppConstants.macAddress).equals(""))
            detailItems.add(new DetailItem(getString(R.string.rs5100_detail_mac_address_label),
                    extras.getString(AppConstants.macAddress),
                    false, false));
        if (!extras.getString(AppConstants.serialNumber).equals(""))
            detailItems.add(new DetailItem(getString(R.string.rs5100_detail_serial_number_label),
                    extras.getString(AppConstants.serialNumber),
                    false, false));

        if (!extras.getString(AppConstants.firmwareVersion).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs5100_detail_firmware_version_label),
                    extras.getString(AppConstants.firmwareVersion), false, false));
        }

        if (!extras.getString(AppConstants.manufactureDate).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs5100_detail_manufacture_date),
                    extras.getString(AppConstants.manufactureDate), false, false));
        }

        if (!extras.getString(AppConstants.serviceDate).equals("")) {
            // The literal "DDMMMYY" is treated as an unset date and shown as "N/A"; any other
            // value is shown as given.
            if (extras.getString(AppConstants.serviceDate).equals("DDMMMYY")) {
                detailItems.add(new DetailItem(getString(R.string.rs5100_detail_service_date_label),
                        "N/A", false, false));
            } else {
                detailItems.add(new DetailItem(getString(R.string.rs5100_detail_service_date_label),
                        extras.getString(AppConstants.serviceDate), false, false));
            }
        }

        // RS5100 Battery details
        if (!extras.getString(AppConstants.batteryModelNumber).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs5100_detail_battery_model_number_label),
                    extras.getString(AppConstants.batteryModelNumber), false, false));
        }
        if (!extras.getString(AppConstants.batteryDesignCapacityMah).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs5100_detail_battery_design_capacity_label),
                    extras.getString(AppConstants.batteryDesignCapacityMah), false, false));
        }
        // The value gets a percent sign appended, so "85" is shown as "85%".
        if (!extras.getString(AppConstants.batteryLevelPercent).equals("") && connected)
            detailItems.add(new DetailItem(getString(R.string.rs5100_detail_level_percent_label), extras.getString(AppConstants.batteryLevelPercent) + "%", false, false));
        if (!extras.getString(AppConstants.batteryHealthStatus).equals("") && connected)
            detailItems.add(new DetailItem(getString(R.string.rs5100_detail_healt_status_label), extras.getString(AppConstants.batteryHealthStatus), false, false));
        if (!extras.getString(AppConstants.batteryGiftedBatterySerialNumber).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs5100_detail_battery_serial_number_label),
                    extras.getString(AppConstants.batteryGiftedBatterySerialNumber), false, false));
        }
        if (!extras.getString(AppConstants.batteryManufactureDate).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs5100_detail_battery_manufacture_date_label),
                    extras.getString(AppConstants.batteryManufactureDate), false, false));
        }
    }

    private void bindMonitorService() {
        // start service if not already started
        if (!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService")) {
            OnBootReceiver.startMonitorService(this);
        }
        // bind to service
        Intent bindingIntent = new Intent(this, PeripheralMonitorService.class);
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    private void unbindMonitorService() {
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    /**
     * Both conditions must hold. The preference defaults to true when unset, so only an explicit
     * false hides the update entry, and the current user must also pass isPrimaryUser.
     */
    boolean isFirmwareUpdateAllowed() {
        return prefs.getBoolean(AppConstants.enableBtScannerFwUpdateButton, true) && MediaFileUtils.isPrimaryUser(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.applyOrientation(this);

        context = this;

        setContentView(R.layout.activity_peripheral_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);        // disable activity title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);       // enable back button

        extras = getIntent().getExtras();
        // Without extras, the method returns before the list, the adapter, the service binding and
        // the preference listener are set up. This is why onDestroy checks prefs for null and
        // unbinding is guarded by isServiceBound.
        if (extras == null) {
            return;
        }
        deviceId = extras.getString(AppConstants.macAddress);
        detailItems = new ArrayList<>();
        detailsAdapter = new PeripheralDetailsAdapter(RS5100DetailActivity.this, detailItems);

        ListView detailsList = findViewById(R.id.ringScannerDetailView);
        detailsList.setAdapter(detailsAdapter);

        // setup on item click listener
        detailsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are told apart by their label text, so only the entry whose label equals
                // the firmware-update string starts the update screen.
                String choice = detailItems.get(position).getLabel();
                if (choice.equals(getString(R.string.rs5100_detail_firmware_update_button_text))) {
                    PeripheralMonitorService.log(TAG, "Admin Mode - Launching Firmware Update Activity");

                    // The update screen is launched only while the service reports it is enabled,
                    // and it receives the MAC address and serial number it needs.
                    if (monitorService.isServiceEnabled()) {
                        Intent intent = new Intent(RS5100DetailActivity.this, RS5100FirmwareUpdateActivity.class);
                        // use extras to send serial number and mac address to the firmware update activity
                        intent.putExtra(AppConstants.macAddress, extras.getString(AppConstants.macAddress));
                        intent.putExtra(AppConstants.serialNumber, extras.getString(AppConstants.serialNumber));
                        startActivity(intent);
                    }
                }
            }
        });

        bindMonitorService();
        // prefs is assigned after the bind request, but binding callbacks run on the main thread
        // after onCreate returns, so isFirmwareUpdateAllowed in onServiceConnected already finds
        // prefs set.
        prefs = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        // start listening for remote config changes
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMonitorService();
        // prefs stays null when onCreate returned early for missing extras.
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
        // This is paired with the registration in onResume, so the receiver is registered exactly
        // once per foreground period.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter(PeripheralMonitorService.statusEventAction));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any change to any key in the config preferences closes the screen, so it is never shown
        // under settings that no longer apply.
        Toast.makeText(context, "Application config changed remotely", Toast.LENGTH_SHORT).show();
        finish();
    }
}
