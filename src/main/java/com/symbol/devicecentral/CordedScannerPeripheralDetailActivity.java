/*
 * Shows a list of detail rows for one corded scanner, named by the device id in the launching
 * intent, and closes when the device reports a non-connected state or the app's preferences
 * change. onCreate builds the list and its adapter, then binds the monitoring service. Once the
 * binding arrives, rows are filled from the intent extras, and for a connected device with the
 * service and the preference enabled, a firmware update row is appended. While the screen is in
 * front, status broadcasts can close it or rebuild the rows from the peripheral's current extras.
 * Tapping the firmware row opens the firmware update screen for the same device and serial number.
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

public class CordedScannerPeripheralDetailActivity extends SessionGuardActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener  {
    
    public static String TAG = "CordedScannerPeripheralDetailActivity";
    Context context;
    PeripheralDetailsAdapter adapter;
    private ArrayList<DetailItem> detailItems;
    
    /**
     * Holds a looked-up peripheral only while rows are being rebuilt; both the connect callback
     * and the refresh handler set it back to null afterwards.
     */
    Peripheral peripheral;
    private PeripheralMonitorService monitorService = null;
    private boolean serviceBound = false;
    Bundle intentExtras;
    
    /**
     * Empty until onCreate reads the device id from the intent extras; peripheral lookups use it
     * as the key.
     */
    private String deviceId = "";
    /**
     * Connection state read from the peripheral; stays false when the service cannot find the
     * device.
     */
    boolean connected = false;
    
    SharedPreferences preferences;
    
    private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");
                PeripheralMonitorService.LocalBinder localBinder = (PeripheralMonitorService.LocalBinder)binder;
                monitorService = localBinder.getService();
                
                // Looks the device up through the service's static lookup, using the id taken from
                // the intent.
                peripheral = PeripheralMonitorService.getPeripheral(deviceId);
                PeripheralMonitorService.log(TAG, "device_id: " + deviceId);
                if(peripheral != null) {
                    connected = PeripheralMonitorService.getPeripheral(deviceId).isConnected();
                    peripheral = null;
                } else {
                    PeripheralMonitorService.log(TAG, "unable to find peripheral device (" + deviceId + ") in connection state lists");
                }
                
                // When the service is enabled, rows are appended to the list as it stands; when it
                // is disabled, the list is cleared first and no firmware row is added.
                if(monitorService.isServiceEnabled()) {
                    populateDetails(connected, intentExtras);
                    if(connected) {
                        // The firmware row has the same text as label and value, and the click
                        // handler finds it by comparing the label with that text.
                        if(isFirmwareUpdateEnabled())
                            detailItems.add(new DetailItem(getString(R.string.rs5000_detail_firmware_update_button_text), getString(R.string.rs5000_detail_firmware_update_button_text), false, true));
                    } else {
                        PeripheralMonitorService.log(TAG, "Disconnected: not adding firmware update button");
                    }
                } else {
                    detailItems.clear();
                    populateDetails(connected, intentExtras);
                }
                // Rows were added straight to the list the adapter wraps, so the adapter must be
                // told before the view shows them.
                adapter.notifyDataSetChanged();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");
                // Only the reference is dropped; serviceBound stays true, so onDestroy still
                // unbinds.
                monitorService = null;
            }
        };
    
    /**
     * Builds rows in a fixed order: model, manufacturer and device type always, then serial
     * number, firmware version and manufacture date only when their extra is not empty. Each of
     * these keys must be present in the bundle, since equals is called on the returned string.
     */
    private void populateDetails(boolean connected, Bundle intentExtras) {
        detailItems.add(new DetailItem(getString(R.string.rs5000_detail_model_label), intentExtras.getString(AppConstants.deviceName), false, false));
        detailItems.add(new DetailItem(getString(R.string.rs5000_detail_manufacturer_label), getString(R.string.rs5000_detail_manufacturer_value), false, false));
        detailItems.add(new DetailItem(getString(R.string.rs5000_detail_device_type_label), getString(R.string.corded_scanner_peripheral_detail_device_type_value), false, false));
        if(!intentExtras.getString(AppConstants.serialNumber).equals(""))
            detailItems.add(new DetailItem(getString(R.string.rs5000_detail_serial_number_label), intentExtras.getString(AppConstants.serialNumber), false, false));
        if(!intentExtras.getString(AppConstants.firmwareVersion).equals(""))
            detailItems.add(new DetailItem(getString(R.string.rs5000_detail_firmware_version_label), intentExtras.getString(AppConstants.firmwareVersion), false, false));
        if(!intentExtras.getString(AppConstants.manufactureDate).equals(""))
            detailItems.add(new DetailItem(getString(R.string.rs5000_detail_manufacture_date), intentExtras.getString(AppConstants.manufactureDate), false, false));
        
        // A service date equal to the placeholder "DDMMMYY", or one containing "000000", is shown
        // as "N/A"; any other non-empty value is shown as given, and an empty one adds no row.
        if(!intentExtras.getString(AppConstants.serviceDate).equals("")) {
            if(intentExtras.getString(AppConstants.serviceDate).equals("DDMMMYY"))
                detailItems.add(new DetailItem(getString(R.string.rs5000_detail_service_date_label), "N/A", false, false));
            else if(intentExtras.getString(AppConstants.serviceDate).contains("000000"))
                detailItems.add(new DetailItem(getString(R.string.rs5000_detail_service_date_label), "N/A", false, false));
            else
                detailItems.add(new DetailItem(getString(R.string.rs5000_detail_service_date_label), intentExtras.getString(AppConstants.serviceDate), false, false));
        }
    }
    
    /**
     * Any connection value other than "connected" closes the screen. A "refresh" action
     * repopulates while peripheral is null, which it is again after each repopulation.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("connection")) {
                    PeripheralMonitorService.log(TAG, "Got connection event at CordedScannerPeripheralDetailActivity: " + intent.getStringExtra("connection"));
                    // Any connection value other than "connected", for example "disconnected",
                    // finishes the activity.
                    if(!intent.getStringExtra("connection").equals("connected"))
                        finish();
                }
                
                if(intent.hasExtra("action")) {
                    PeripheralMonitorService.log(TAG, "Got action event: " + intent.getStringExtra("action"));
                    if(intent.getStringExtra("action").equals("refresh")) {
                        if(peripheral == null) {
                            PeripheralMonitorService.log(TAG, "peripheral was null, now trying to pull peripheral from service");
                            if(monitorService != null) {
                                peripheral = PeripheralMonitorService.getPeripheral(deviceId);
                                if(peripheral != null) {
                                    detailItems.clear();
                                    connected = peripheral.isConnected();
                                    // On refresh the rows come from the peripheral's own detail
                                    // extras, not the intent extras used when the binding first
                                    // arrived.
                                    populateDetails(connected, peripheral.getDetailExtras());
                                    PeripheralMonitorService.log(TAG, "updating detail lists");
                                    // Unlike the connect callback, this path needs all three
                                    // conditions in one test before it appends the firmware row.
                                    if(connected && monitorService.isServiceEnabled() && isFirmwareUpdateEnabled()) {
                                        PeripheralMonitorService.log(TAG, "adding firmware update button");
                                        detailItems.add(new DetailItem(getString(R.string.rs5000_detail_firmware_update_button_text), getString(R.string.rs5000_detail_firmware_update_button_text), false, true));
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
     * Starts the monitoring service first when it is not already running, then binds to it; the
     * connection arrives later through serviceConnection.
     */
    private void bindMonitorService() {
        if(!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService"))
            OnBootReceiver.startMonitorService(this);
        Intent serviceIntent = new Intent(this, PeripheralMonitorService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Set as soon as bindService is called, not when the connection arrives, so
        // unbindMonitorService unbinds once the bind has been requested.
        serviceBound = true;
    }
    
    private void unbindMonitorService() {
        // The flag keeps unbindService from being called when no bind was made, as on the early
        // return in onCreate, or from being called twice.
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
    
    boolean isFirmwareUpdateEnabled() {
        // A missing key counts as enabled, so the firmware row shows unless the preference has
        // been set to false.
        return preferences.getBoolean(AppConstants.enableBtScannerFwUpdateButton, true);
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
        intentExtras = getIntent().getExtras();
        // Without extras there is no device id, so setup stops here: the list, adapter and
        // preferences stay null and no service is bound, which the null check in onDestroy and the
        // serviceBound flag allow for.
        if(intentExtras == null) {
            return;
        }
        
        deviceId = intentExtras.getString(AppConstants.deviceId);
        
        detailItems = new ArrayList<>();
        adapter = new PeripheralDetailsAdapter(this, detailItems);
        ListView detailView = findViewById(R.id.ringScannerDetailView);
        detailView.setAdapter(adapter);
        detailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    // The position indexes the same list the adapter shows, so rows and list
                    // entries stay aligned.
                    DetailItem item = detailItems.get(position);
                    if(item.getLabel().equals(getString(R.string.rs5000_detail_firmware_update_button_text))) {
                        PeripheralMonitorService.log(TAG, "Admin Mode - Launching Firmware Update Activity");
                        // The firmware row is only added after the service has connected, which is
                        // when monitorService gets its value.
                        if(monitorService.isServiceEnabled()) {
                            Intent intent = new Intent(CordedScannerPeripheralDetailActivity.this, RS5000FirmwareUpdateActivity.class);
                            intent.putExtra(AppConstants.deviceId, intentExtras.getString(AppConstants.deviceId));
                            intent.putExtra(AppConstants.serialNumber, intentExtras.getString(AppConstants.serialNumber));
                            startActivity(intent);
                        }
                    }
                }
            });
        // bindService returns before the connection is made, and the callback runs later on the
        // main thread, after onCreate has assigned preferences below.
        bindMonitorService();
        
        preferences = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        // Registered on the app's config file, so a change to any key in it calls
        // onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMonitorService();
        // preferences is still null when onCreate returned early for missing extras.
        if(preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the plugin is suspended only while this screen is in front and resumed
        // as soon as it pauses.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }
    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
        // Status broadcasts are received only between onResume and onPause, so events that arrive
        // while paused are not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter(PeripheralMonitorService.statusEventAction));
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change in the watched preferences closes the screen after a short notice, so it
        // never shows rows built from old settings.
        Toast.makeText(context, "Application config changed remotely", Toast.LENGTH_SHORT).show();
        finish();
    }
}
