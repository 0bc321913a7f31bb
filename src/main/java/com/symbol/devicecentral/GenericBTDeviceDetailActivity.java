/*
 * An activity shows a detail list for one Bluetooth peripheral, identified by the MAC address in
 * the launching intent's extras. onCreate builds the list and adapter, starts
 * PeripheralMonitorService if it is not running and binds to it; once connected, rows are filled
 * from the intent extras if the service knows the peripheral. While the activity is resumed, a
 * local broadcast receiver handles status events: a connection value other than "connected" closes
 * the screen, and a refresh action rebuilds the rows from the peripheral's own detail extras.
 * onResume and onPause also suspend and resume the scanner plugin through DataWedgeHelper.
 */
package com.symbol.devicecentral;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class GenericBTDeviceDetailActivity extends SessionGuardActivity {
    public static String TAG = GenericBTDeviceDetailActivity.class.getSimpleName();
    Bundle intentExtras;
    ArrayList<DetailItem> detailRows;
    boolean peripheralConnected = false;
    PeripheralDetailsAdapter detailsAdapter;
    private PeripheralMonitorService boundService = null;
    private boolean isBound = false;
    private String peripheralAddress = "";
    /**
     * On connect, rows are added from the launch extras, not from the peripheral, and only when
     * the service returns a peripheral for this address; any exception is logged and the list
     * stays as it was.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            PeripheralMonitorService.log(TAG, "onServiceConnected");
            try {
                GenericBTDeviceDetailActivity.this.boundService = ((PeripheralMonitorService.LocalBinder) service).getService();
                if (PeripheralMonitorService.getPeripheral(peripheralAddress) != null) {
                    boolean connected = PeripheralMonitorService.getPeripheral(peripheralAddress).isConnected();
                    addDetailRows(connected, intentExtras);
                    if (detailsAdapter != null) {
                        detailsAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                PeripheralMonitorService.log(TAG, "Cannot get peripheral: " + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(TAG, "onServiceDisconnected");
            boundService = null;
        }
    };

    /**
     * Registered only between onResume and onPause, so events sent while paused are not seen.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(AppConstants.connection)) {
                PeripheralMonitorService.log(TAG, "Got connection event: "
                        + intent.getStringExtra(AppConstants.connection));
                // if connected, keep going
                if (!intent.getStringExtra(AppConstants.connection).equals(
                        "connected")) {
                    GenericBTDeviceDetailActivity.this.finish();
                }
            }
            if (intent.hasExtra(AppConstants.action)) {
                PeripheralMonitorService.log(TAG, "Got action event: "
                        + intent.getStringExtra(AppConstants.action));
                if (intent.getStringExtra(AppConstants.action).equals(AppConstants.refresh)) {
                    // Refresh needs the bound service; boundService becomes null again on
                    // disconnect.
                    if (boundService != null) {
                        Peripheral peripheral = PeripheralMonitorService.getPeripheral(peripheralAddress);
                        if (peripheral != null) {
                            peripheralConnected = peripheral.isConnected();
                            // The list is cleared first so that a refresh replaces the rows
                            // instead of appending duplicates.
                            detailRows.clear();
                            addDetailRows(peripheralConnected, peripheral.getDetailExtras());
                            PeripheralMonitorService.log(TAG, "updating detail lists");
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
     * Adds up to two rows, device name then MAC address, each skipped when its extra is an empty
     * string.
     */
    private void addDetailRows(boolean connected, Bundle extras) {
        if (!extras.getString(AppConstants.deviceName).equals(""))
            detailRows.add(new DetailItem(getString(R.string.deviceName), extras.getString(AppConstants.deviceName), false, false));
        if (!extras.getString(AppConstants.macAddress).equals(""))
            detailRows.add(new DetailItem(getString(R.string.detailActivityItemLabelMacAddress), extras.getString(AppConstants.macAddress), false, false));
    }

    /**
     * Starts the monitor service through OnBootReceiver when it is not running, then binds.
     * isBound is set as soon as the bind is requested, whatever the result.
     */
    private void bindPeripheralService() {
        if (!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService"))
            OnBootReceiver.startMonitorService(GenericBTDeviceDetailActivity.this);
        // bind to service
        bindService(new Intent(this, PeripheralMonitorService.class),
                serviceConnection, BIND_AUTO_CREATE);
        isBound = true;
    }

    /**
     * Unbinds only while isBound is true, so a second call, or a call when binding never happened,
     * does nothing.
     */
    private void unbindPeripheralService() {
        if (isBound) {
            unbindService(serviceConnection);
            isBound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.applyOrientation(this);
        setContentView(R.layout.activity_peripheral_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);


        // Without extras the activity returns early with no adapter and no binding; onDestroy then
        // skips unbinding because isBound is still false.
        intentExtras = getIntent().getExtras();
        if (intentExtras == null)
            return;

        // Used as the key for every PeripheralMonitorService.getPeripheral lookup in this
        // activity.
        peripheralAddress = intentExtras.getString(AppConstants.macAddress);

        detailRows = new ArrayList<>();
        ListView listView = findViewById(R.id.ringScannerDetailView);
        detailsAdapter = new PeripheralDetailsAdapter(GenericBTDeviceDetailActivity.this, detailRows);
        listView.setAdapter(detailsAdapter);

        bindPeripheralService();


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindPeripheralService();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like the back button.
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
        // The plugin is resumed when this screen leaves the foreground, matching the suspend in
        // onResume.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
        // unregister broadcast receivers
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(connectionReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The plugin stays suspended while this screen is in the foreground.
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, new IntentFilter(PeripheralMonitorService.statusEventAction));
    }

}
