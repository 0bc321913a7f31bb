/*
 * Shows a read-only list of details for one peripheral, identified by the MAC address passed in
 * the launching intent. onCreate attaches a list adapter to the shared detailItems list and binds
 * to PeripheralMonitorService. Once the binder arrives, the intent extras become rows, provided
 * the service knows the device. While the activity is in the foreground, a local broadcast
 * receiver listens for status events: a connection event whose value is not "connected" closes the
 * screen, and a refresh action rebuilds the rows from the peripheral's current detail bundle held
 * in the service. The DataWedge plugin is suspended on resume and resumed on pause.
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

/**
 * Activity module responsible for HS3100 device detail view.
 *
 * Various details about a HS3100 are available for viewing, including
 * model, manufacturer, device-type, mac-address, serial-number,
 * firmware-version, battery charge level, battery health status,
 * battery serial number, and manufactured date.
 */
public class HS3100DetailActivity extends SessionGuardActivity {

    /**
     * Log tag passed to every PeripheralMonitorService.log call in this activity.
     */
    public static String TAG = "HS3100DetailActivity";
    /**
     * Taken from the binder in onServiceConnected and set back to null in onServiceDisconnected,
     * so the refresh handler checks it for null before use.
     */
    private PeripheralMonitorService monitorService = null;
    /**
     * Guards unbindService so onDestroy unbinds only after bindToService ran. When onCreate
     * returns early for missing extras, no bind happens and this stays false.
     */
    private boolean                  bound          = false;
    /**
     * MAC address from the intent extras, used as the key to look up the peripheral in the
     * service.
     */
    private String                   deviceId       = "";
    /**
     * Connection state recorded by the refresh handler. onServiceConnected uses its own local of
     * the same name and does not update this field.
     */
    boolean                          connected      = false;
    /**
     * Bundle from the launching intent, the data source for the first set of rows once the service
     * connects.
     */
    Bundle                           extras;
    /**
     * Backing list shared with the adapter. It is changed in place and followed by
     * notifyDataSetChanged, so the list object itself must not be replaced.
     */
    ArrayList<DetailItem>            detailItems;
    PeripheralDetailsAdapter         adapter;

    /**
     * Convenience method to ensure view detail data is entered using
     * the same keys as the detail adapter expects.
     *
     * @param connected connected state of HS3100 device
     * @param settings details about device
     */
    private void populateDetails( boolean connected, Bundle settings ) {
        // Each field becomes a row only when its string is non-empty, and rows are appended in
        // this fixed order. Callers that rebuild the list must clear it first or rows are
        // duplicated.
        if (! settings.getString(AppConstants.model).equals("") ) {
            detailItems.add( new DetailItem(getString( R.string.detailActivityItemLabelModel ),
                    settings.getString( AppConstants.model ), false, false));
        }

        if (! settings.getString(AppConstants.manufacturer).equals("") ) {
            detailItems.add( new DetailItem( getString( R.string.detailActivityItemLabelManufacturer ),
                    settings.getString( AppConstants.manufacturer ), false, false ) );
        }

        if (! settings.getString(AppConstants.deviceType).equals("") ) {
            detailItems.add( new DetailItem( getString( R.string.detailActivityItemLabelDeviceType ),
                    settings.getString( AppConstants.deviceType ), false, false ) );
        }

        if (! settings.getString(AppConstants.macAddress).equals("") ) {
            detailItems.add( new DetailItem( getString( R.string.detailActivityItemLabelMacAddress ),
                    settings.getString( AppConstants.macAddress ), false, false ) );
        }

        if (! settings.getString(AppConstants.serialNumber).equals("") ) {
            detailItems.add( new DetailItem( getString( R.string.detailActivityItemLabelSerialNumber ),
                    settings.getString( AppConstants.serialNumber ), false, false ) );
        }

        if (! settings.getString(AppConstants.firmwareVersion).equals("") ) {
            detailItems.add( new DetailItem( getString( R.string.detailActivityItemLabelFirmwareVersion ),
                    settings.getString( AppConstants.firmwareVersion ), false, false ) );
        }

        // Battery charge, health and battery serial rows appear only while connected. For example,
        // a charge of "85" with connected true gives a row reading "85%", while with connected
        // false no battery charge row is added.
        if( (!settings.getString(AppConstants.batteryCharge).equals("")) && connected) {
            detailItems.add( new DetailItem( getString( R.string.detailActivityItemLabelBatteryCharge ),
                    settings.getString( AppConstants.batteryCharge ) + "%", false, false ) );
        }

        if( (!settings.getString(AppConstants.batteryHealth).equals("")) && connected) {
            detailItems.add( new DetailItem( getString( R.string.detailActivityItemLabelBatteryHealth ),
                    settings.getString( AppConstants.batteryHealth ), false, false ) );
        }

        if( (!settings.getString(AppConstants.batterySerial).equals("")) && connected) {
            detailItems.add( new DetailItem( getString( R.string.detailActivityItemLabelBatterySerialNumber ),
                    settings.getString( AppConstants.batterySerial ), false, false ) );
        }

        // The manufactured date row has no connected check, so it is shown for a disconnected
        // device as well.
        if( (!settings.getString(AppConstants.batteryManufactureDate).equals(""))) {
            detailItems.add( new DetailItem( getString( R.string.detailActivityItemLabelManufacturedDate ),
                    settings.getString( AppConstants.batteryManufactureDate ), false, false ) );
        }
    }

    /**
     * Attach current activity to peripheral monitor service.
     */
    private void bindToService() {
        // Starts the monitor service if it is not already running, then binds to it. Rows are
        // filled only later, in onServiceConnected, once the bind completes.
        if( !OnBootReceiver.isServiceRunning( this, "com.symbol.devicecentral.PeripheralMonitorService" ) ) {
            OnBootReceiver.startMonitorService( this );
        }
        Intent intent = new Intent( this, PeripheralMonitorService.class );
        bindService( intent, serviceConnection, BIND_AUTO_CREATE );
        // Set as soon as the bind is requested, not when the connection callback arrives.
        bound = true;
    }

    /**
     * Remove current activity to peripheral monitor service attachment.
     */
    private void unbindFromService() {
        if( bound ) {
            unbindService( serviceConnection );
            bound = false;
        }
    }

    /**
     * First step in loading HS3100 detail data object. Sets initial
     * layout of view and gets initial detail data.
     *
     * @param savedInstanceState saved state of application
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Orientation is applied before the layout is inflated.
        ScreenOrientationHelper.applyOrientation(this);

        setContentView( R.layout.activity_peripheral_detail );
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayShowTitleEnabled( false );
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras there is no device id. The method returns before the list, adapter and
        // binding are created, so the screen shows only the toolbar and detailItems stays null.
        extras = getIntent().getExtras();
        if( extras == null ) {
            return;
        }
        deviceId = extras.getString( AppConstants.macAddress );

        detailItems = new ArrayList<>();

        ListView ringScannerDetailListView = findViewById( R.id.ringScannerDetailView );
        adapter = new PeripheralDetailsAdapter( this, detailItems );
        ringScannerDetailListView.setAdapter(adapter);

        // Binding comes last, after the adapter exists, so onServiceConnected has an adapter to
        // notify.
        bindToService();
    }

    /**
     * Called at the end of the activity's lifetime. Unbinds from the
     * peripheral monitor service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate; does nothing if no bind happened.
        unbindFromService();
    }

    /**
     * Add functionality to ActionBar item clicks.
     *
     * @param item A Menu Item selected
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    /**
     * Called on an activity that is about to be paused/backgrounded.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the suspend call in onResume. Unregistering the receiver here means refresh
        // and connection events are ignored while the activity is paused.
        DataWedgeHelper.sendResumePlugin( getApplicationContext() );
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    /**
     * Called on an activity that is being maximized / shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin( getApplicationContext() );
        // Status events are received only between onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(PeripheralMonitorService.statusEventAction));
    }

    /*
     * Callback for service binding, passed to bindService()
     * Component name is unused
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            PeripheralMonitorService.log( TAG, "onServiceConnected" );
            try {
                // Casts the binder to the service's LocalBinder. Any exception here or in the
                // lookups below is caught and logged, leaving the list empty.
                monitorService = ( (PeripheralMonitorService.LocalBinder) service ).getService();
                // Rows come from the intent extras, not the live peripheral, and are added only if
                // the service currently tracks this device id.
                if( monitorService.getPeripheral( deviceId ) != null ) {
                    boolean connected = monitorService.getPeripheral( deviceId ).isConnected();
                    populateDetails( connected, extras );
                    // Guards against a null adapter before notifying the list to redraw.
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            catch ( Exception e ) {
                PeripheralMonitorService.log( TAG, "Cannot get peripheral: " + e );
            }
        }

        /**
         * Called when the connection to the service is lost.
         * Component name is unused.
         */
        @Override
        public void onServiceDisconnected( ComponentName className ) {
            PeripheralMonitorService.log( TAG, "onServiceDisconnected" );
            // Clears the reference so the refresh handler logs "Service was null" instead of using
            // a dead service.
            monitorService = null;
        }
    };

    /*
     * Receives connection and refresh events from the peripheral monitor service
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if( intent.hasExtra( AppConstants.connection ) ) {
                PeripheralMonitorService.log( TAG, "Got connection event: " + intent.getStringExtra( AppConstants.connection ) );
                // Any connection value other than exactly "connected" closes the detail screen.
                if( !intent.getStringExtra( AppConstants.connection ).equals( "connected" ) ) {
                    finish();
                }
            }
            if( intent.hasExtra( AppConstants.action ) ) {
                PeripheralMonitorService.log( TAG, "Got action event: " + intent.getStringExtra( AppConstants.action ) );
                // A refresh replaces the rows with the peripheral's latest detail bundle from the
                // service, using its current connection state to decide on the battery rows.
                if( intent.getStringExtra( AppConstants.action ).equals( AppConstants.refresh ) ) {
                    if( monitorService != null ) {
                        Peripheral peripheral = monitorService.getPeripheral( deviceId );
                        if( peripheral != null ) {
                            connected = peripheral.isConnected();
                            // Cleared first because populateDetails only appends.
                            detailItems.clear();

                            // Pull latest data from peripheral in the service, then notify adapter
                            populateDetails( connected, peripheral.getDetailExtras() );
                            PeripheralMonitorService.log( TAG, "updating detail lists" );
                            adapter.notifyDataSetChanged();
                        }
                        else {
                            PeripheralMonitorService.log( TAG, "peripheral was null, failed to pull peripheral from service" );
                        }
                    }
                    else {
                        PeripheralMonitorService.log( TAG, "Service was null" );
                    }
                }
            }
        }
    };
}
