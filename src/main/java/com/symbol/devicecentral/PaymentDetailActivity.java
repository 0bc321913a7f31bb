/*
 * Shows a read-only list with a payment peripheral's name and MAC address. onCreate reads the
 * launching intent's extras, sets up an adapter over the shared detailItems list and binds to
 * PeripheralMonitorService. Once the service is connected, the list is filled from those intent
 * extras if the service knows the peripheral. While the screen is resumed, a local broadcast
 * receiver listens for status events. It closes the screen when a connection value other than
 * "connected" arrives, and on a refresh action it rebuilds the list from the peripheral's own
 * detail extras.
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

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class PaymentDetailActivity extends SessionGuardActivity {

    public static String TAG = "PaymentDetailActivity";
    private PeripheralMonitorService service = null;
    private boolean bound = false;
    private String peripheralId = "";
    Bundle extras;
    boolean connected = false;
    /**
     * The adapter holds this same list object, so rows are changed in place and then announced
     * with notifyDataSetChanged, never by assigning a new list.
     */
    ArrayList<DetailItem> detailItems;
    PeripheralDetailsAdapter adapter;

    /**
     * Appends rows and never removes any, so a caller that rebuilds must clear detailItems first,
     * as the refresh path does. Each key must map to a string, because equals is called on the
     * value; an empty value just leaves that row out.
     */
    private void populateDetails(boolean connected, Bundle extras){

        if(!extras.getString(AppConstants.deviceName).equals("")) {
            detailItems.add(new DetailItem(getString(R.string.deviceName), extras.getString(AppConstants.deviceName), false, false));
        }
        if(!extras.getString(AppConstants.macAddress).equals("")){
            detailItems.add(new DetailItem(getString(R.string.detailActivityItemLabelMacAddress), extras.getString(AppConstants.macAddress), false, false));
        }

    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PeripheralMonitorService.log(TAG, "onServiceConnected");
            try {
                // The cast works for the in-process LocalBinder. Any exception from here to the
                // end of the block is caught and logged, and the list then stays empty.
                PaymentDetailActivity.this.service = ((PeripheralMonitorService.LocalBinder) service).getService();
                // The rows come from the launch intent's extras, not from the peripheral. The
                // lookup only decides whether they are shown, so an id the service does not know
                // leaves the list empty until a refresh event arrives.
                if(PaymentDetailActivity.this.service.getPeripheral(peripheralId) != null){
                    boolean connected = PaymentDetailActivity.this.service.getPeripheral(peripheralId).isConnected();
                    populateDetails(connected, extras);
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception ex) {
                PeripheralMonitorService.log(TAG, "Cannot get peripheral: " + ex);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(TAG, "onServiceDisconnected");
            // With the reference cleared, the refresh handler logs "Service was null" and skips
            // the update.
            service = null;
        }
    };

    private void bindToService() {
        // The monitor service is looked up by its full class name and is started first if it is
        // not running; BIND_AUTO_CREATE below would also create it for the binding.
        if (!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService")) {
            OnBootReceiver.startMonitorService(this);
        }

        bindService(new Intent(this, PeripheralMonitorService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Records that bindService was called, so unbindFromService calls unbindService at most
        // once and only after a bind.
        bound = true;
    }

    private void unbindFromService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.applyOrientation(this);
        setContentView(R.layout.activity_peripheral_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras, onCreate returns before it creates the list, the adapter or the binding,
        // and the screen stays empty. onDestroy then skips unbinding because bound is still false.
        extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }

        // The MAC address also serves as the id used to look up the peripheral in the service.
        peripheralId = extras.getString(AppConstants.macAddress);

        detailItems = new ArrayList<>();
        ListView listView = this.findViewById(R.id.ringScannerDetailView);
        adapter = new PeripheralDetailsAdapter(this, detailItems);
        listView.setAdapter(adapter);

        bindToService();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This call pairs with sendSuspendPlugin in onResume, so the two calls bracket the time
        // the screen is in front.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
        // Unregistering here and registering in onResume means status events reach this screen
        // only while it is resumed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
        LocalBroadcastManager.getInstance(PaymentDetailActivity.this).registerReceiver(receiver,
                new IntentFilter(PeripheralMonitorService.statusEventAction));
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connection value other than "connected", for example "disconnected", finishes
            // the screen.
            if (intent.hasExtra(AppConstants.connection)) {
                PeripheralMonitorService.log(TAG, "Got connection event: " + intent.getStringExtra(AppConstants.connection));
                if (!intent.getStringExtra(AppConstants.connection).equals("connected")) {
                    PaymentDetailActivity.this.finish();
                }
            }
            if (intent.hasExtra(AppConstants.action)) {
                PeripheralMonitorService.log(TAG, "Got action event: " + intent.getStringExtra(AppConstants.action));
                // On refresh the list is cleared and then refilled from the peripheral's current
                // detail extras, so the rows follow the service's data rather than the launch
                // intent. Without the clear, every refresh would add the rows again.
                if (intent.getStringExtra(AppConstants.action).equals(AppConstants.refresh)) {
                    if (PaymentDetailActivity.this.service != null){
                        Peripheral peripheral = service.getPeripheral(peripheralId);

                        if(peripheral != null){
                            connected = peripheral.isConnected();
                            detailItems.clear();
                            populateDetails(connected, peripheral.getDetailExtras());
                            PeripheralMonitorService.log(TAG, "updating detail lists");
                            adapter.notifyDataSetChanged();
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

}
