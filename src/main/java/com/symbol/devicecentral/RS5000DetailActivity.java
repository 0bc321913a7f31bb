/*
 * Shows details of an RS5000 ring scanner and, when allowed, a firmware update entry that opens
 * RS5000FirmwareUpdateActivity. onCreate reads the intent extras, builds the list and its click
 * handler, and binds to PeripheralMonitorService. It then opens the deviceCentralConfig
 * preferences and listens for changes to them. When the binding arrives, onServiceConnected fills
 * three fixed rows and the optional rows from the intent extras. It adds the update row only if
 * the service is enabled, the scanner is connected and the preference allows it. The resumed-only
 * status receiver finishes the screen on a disconnect and rebuilds the rows on refresh. Any
 * preference change also closes the screen.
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

public class RS5000DetailActivity extends SessionGuardActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static String TAG = "RS5000DetailActivity";
    private PeripheralMonitorService service = null;
    private boolean bound = false;
    /**
     * Holds this activity. It is used for the preferences lookup and, in
     * onSharedPreferenceChanged, for the toast, where a bare context name would not refer to the
     * activity.
     */
    Context context;
    Bundle extras;
    private String peripheralId = "";
    /**
     * Apart from the lookups in onServiceConnected and on refresh, this stays null. Both lookups
     * set it and then null it again after use, and the receiver only rebuilds while it is null.
     */
    Peripheral peripheral;
    /**
     * Keeps the last known connection state. If a lookup finds no peripheral, the old value stays,
     * which is false the first time, so no update row is added.
     */
    boolean connected = false;
    ArrayList<DetailItem> detailItems;
    PeripheralDetailsAdapter adapter;
    SharedPreferences preferences;

    /**
     * Always adds model, manufacturer and device type from string resources, then adds serial
     * number, firmware version, manufacture date and service date when their values are not empty.
     * Every one of those four keys must be present as a string, because equals is called on each
     * value.
     */
    private void populateDetails(boolean connected, Bundle extras) {

        detailItems.add(new DetailItem(getString(R.string.rs5000_detail_model_label),getString(R.string.rs5000_detail_model_value), false, false));
        detailItems.add(new DetailItem(getString(R.string.rs5000_detail_manufacturer_label), getString(R.string.rs5000_detail_manufacturer_value), false, false));
        detailItems.add(new DetailItem(getString(R.string.rs5000_detail_device_type_label), getString(R.string.rs5000_detail_device_type_value), false, false));
        if(!extras.getString(AppConstants.serialNumber).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.rs5000_detail_serial_number_label), extras.getString(AppConstants.serialNumber), false, false));
        }
        if(!extras.getString(AppConstants.firmwareVersion).equals("")){
            detailItems.add(new DetailItem(getString(R.string.rs5000_detail_firmware_version_label), extras.getString(AppConstants.firmwareVersion), false, false));
        }
        if(!extras.getString(AppConstants.manufactureDate).equals("")){
            detailItems.add(new DetailItem(getString(R.string.rs5000_detail_manufacture_date), extras.getString(AppConstants.manufactureDate), false, false));
        }
        if(!extras.getString(AppConstants.serviceDate).equals("")){
            // A service date equal to the literal "DDMMMYY" is shown as "N/A"; any other non-empty
            // value is shown as it is.
            if (extras.getString(AppConstants.serviceDate).equals("DDMMMYY")){
                detailItems.add(new DetailItem(getString(R.string.rs5000_detail_service_date_label), "N/A", false, false));
            } else {
                detailItems.add(new DetailItem(getString(R.string.rs5000_detail_service_date_label), extras.getString(AppConstants.serviceDate), false, false));
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");
            RS5000DetailActivity.this.service = ((PeripheralMonitorService.LocalBinder) service).getService();
            // peripheralId comes from the deviceId extra. Only the connected state is taken from
            // the peripheral, and the rows themselves come from the launch intent's extras.
            peripheral = RS5000DetailActivity.this.service.getPeripheral(peripheralId);
            PeripheralMonitorService.log(TAG, "device_id: " + peripheralId);
            if(peripheral != null){
                connected = RS5000DetailActivity.this.service.getPeripheral(peripheralId).isConnected();
                peripheral = null;
            } else {
                PeripheralMonitorService.log(TAG, "unable to find peripheral device (" + peripheralId + ") in connection state lists");
            }
            // With the service disabled, the list is cleared before it is filled, and no firmware
            // update row is ever added on this path.
            if (RS5000DetailActivity.this.service.isServiceEnabled()) {
                populateDetails(connected, extras);
                if (connected) {
                    // The update row uses the same string for its label and its value, with the
                    // flags false, true. The item click handler finds the row by comparing that
                    // label.
                    if(isFirmwareUpdateEnabled()) {
                        detailItems.add(new DetailItem(getString(R.string.rs5000_detail_firmware_update_button_text), getString(R.string.rs5000_detail_firmware_update_button_text), false, true));
                    }
                } else {
                    PeripheralMonitorService.log(TAG, "Disconnected: not adding firmware update button");
                }
            } else {
                detailItems.clear();
                populateDetails(connected, extras);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");
            service = null;
        }
    };

    /**
     * The monitor service is started by its full class name if it is not running, and then bound
     * with BIND_AUTO_CREATE.
     */
    private void bindToService() {
        if (!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService")) {
            OnBootReceiver.startMonitorService(this);
        }

        bindService(new Intent(this, PeripheralMonitorService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Lets unbindFromService call unbindService only after a bind, so the early return in
        // onCreate causes no unbind.
        bound = true;
    }

    private void unbindFromService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * A missing key counts as enabled, so the update row shows unless the preference is stored as
     * false.
     */
    boolean isFirmwareUpdateEnabled() {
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

        extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        // This screen looks up the peripheral by the deviceId extra, not by MAC address. The same
        // id is also passed on to the firmware update screen.
        peripheralId = extras.getString(AppConstants.deviceId);

        detailItems = new ArrayList<>();
        adapter = new PeripheralDetailsAdapter(this, detailItems);
        ListView listView = this.findViewById(R.id.ringScannerDetailView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks are matched by label text, so only the firmware update row reacts. Its
                // activity starts only while the service reports that it is enabled.
                if(detailItems.get(position).getLabel().equals(getString(R.string.rs5000_detail_firmware_update_button_text))){
                    PeripheralMonitorService.log(TAG, "Admin Mode - Launching Firmware Update Activity");
                    if (service.isServiceEnabled()) {
                        Intent intent = new Intent(RS5000DetailActivity.this, RS5000FirmwareUpdateActivity.class);
                        // The update screen gets the device id and serial number from this
                        // screen's launch extras, not from the peripheral.
                        intent.putExtra(AppConstants.deviceId, extras.getString(AppConstants.deviceId));
                        intent.putExtra(AppConstants.serialNumber, extras.getString(AppConstants.serialNumber));
                        startActivity(intent);
                    }
                }
            }
        });

        bindToService();
        // This is set after bindService, but onServiceConnected is delivered on the main thread
        // after onCreate returns, so isFirmwareUpdateEnabled already has preferences when the
        // callback runs.
        preferences = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromService();
        // preferences is null when onCreate returned early for missing extras, so the listener is
        // removed only if it was registered.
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

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the sendSuspendPlugin call in onResume, and the receiver is removed at the same
        // point, so both run only while the screen is resumed.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
        LocalBroadcastManager.getInstance(RS5000DetailActivity.this).registerReceiver(receiver,
                new IntentFilter(PeripheralMonitorService.statusEventAction));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("connection")) {
                PeripheralMonitorService.log(TAG, "Got connection event at RS5000DetailActivity: " + intent.getStringExtra("connection"));
                // Any connection value other than "connected" closes the screen, including while
                // the update row is shown.
                if (!intent.getStringExtra("connection").equals("connected")) {
                    RS5000DetailActivity.this.finish();
                }
            }
            if (intent.hasExtra("action")) {
                PeripheralMonitorService.log(TAG, "Got action event: " + intent.getStringExtra("action"));
                // Reloads while peripheral is null, which it is again after each reload.
                if (intent.getStringExtra("action").equals("refresh") && peripheral == null) {
                    PeripheralMonitorService.log(TAG, "peripheral was null, now trying to pull peripheral from service");
                    if (RS5000DetailActivity.this.service != null) {
                        RS5000DetailActivity.this.peripheral = service.getPeripheral(peripheralId);
                        if (peripheral != null) {
                            // The rows are cleared and then rebuilt from the peripheral's detail
                            // extras. The update row is added again only for a connected scanner
                            // when the service is enabled and the preference allows it.
                            detailItems.clear();
                            connected = peripheral.isConnected();
                            populateDetails(connected, peripheral.getDetailExtras());
                            PeripheralMonitorService.log(TAG, "updating detail lists");

                            if (connected && service.isServiceEnabled()) {
                                if(isFirmwareUpdateEnabled()) {
                                    PeripheralMonitorService.log(TAG, "adding firmware update button");
                                    detailItems.add(new DetailItem(getString(R.string.rs5000_detail_firmware_update_button_text), getString(R.string.rs5000_detail_firmware_update_button_text), false, true));
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // Clearing the field here lets the next refresh event pass the null
                            // check above.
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
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Toast.makeText(context, "Application config changed remotely", Toast.LENGTH_SHORT).show();
        finish();
    }

}
