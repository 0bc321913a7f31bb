/*
 * Shows a detail list for one scanner, identified by a MAC address from the launching intent, with
 * an optional row that opens the firmware update screen. onCreate builds the adapter over
 * detailItems, binds to PeripheralMonitorService and starts listening to the shared preferences
 * file. onServiceConnected fills the rows from the intent extras and appends the firmware update
 * row only for a connected device, with the service enabled and the preference on. A local
 * broadcast receiver, active between onResume and onPause, closes the screen on a connection event
 * other than "connected" and rebuilds the rows from the service's peripheral on a refresh. Any
 * preference change shows a toast and closes the screen.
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
 * Activity module responsible for LI3678 device detail view.
 *
 * Various details about a LI3678 are available for viewing, including
 * model, manufacturer, device-type, mac-address, serial-number,
 * firmware-version, manufacture date, service date, battery model number,
 * battery design capacity, battery charge level, battery health status,
 * battery serial number, and battery manufacture date.
 */
public class LI3678DetailActivity extends SessionGuardActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static String TAG = "LI3678DetailActivity";
    /**
     * Holds the service's peripheral only briefly. Both service callbacks set it back to null
     * after use, so each refresh fetches a fresh peripheral from the service.
     */
    private Peripheral               peripheral;
    private PeripheralMonitorService monitorService = null;
    private boolean                  bound          = false;
    private String                   deviceId       = "";
    /**
     * Last known connection state, written on service connect and on each refresh. It controls the
     * battery level and health rows and whether the firmware update row is added.
     */
    private boolean                  connected      = false;
    private Bundle                   extras;
    private PeripheralDetailsAdapter adapter;
    private ArrayList<DetailItem>    detailItems;
    /**
     * This activity, kept for the preferences lookup and the toast in the preference listener.
     */
    private Context                  context;
    /**
     * Assigned at the end of onCreate and read by isFirmwareUpdateEnabled. It stays null if
     * onCreate returned early, which is why onDestroy checks it.
     */
    SharedPreferences prefs;

    /**
     * Convenience method to ensure view detail data is entered using
     * the same keys as the detail adapter expects.
     *
     * @param connected connected state of LI3678 device
     * @param settings details about device
     */
    private void populateDetails( boolean connected, Bundle settings ) {
        // Model, manufacturer and device type come from string resources rather than the bundle,
        // so these three rows appear every time, whatever the bundle holds.
        detailItems.add(new DetailItem(getString(R.string.li3678_detail_model_label),
                getString(R.string.li3678_detail_model_value), false, false));

        detailItems.add( new DetailItem( getString( R.string.li3678_detail_manufacturer_label),
                getString( R.string.li3678_detail_manufacturer_value ), false, false ) );

        detailItems.add( new DetailItem( getString( R.string.li3678_detail_device_type_label ),
                getString( R.string.li3678_detail_device_type_value ), false, false ) );

        // The remaining fields become rows only when non-empty, appended in this fixed order.
        // Callers must clear the list before a rebuild.
        if( !settings.getString( AppConstants.macAddress ).equals( "" ) ) {
            detailItems.add( new DetailItem( getString( R.string.li3678_detail_mac_address_label ),
                    settings.getString( AppConstants.macAddress ), false, false ) );
        }
        if( !settings.getString( AppConstants.serialNumber ).equals( "" ) ) {
            detailItems.add( new DetailItem( getString( R.string.li3678_detail_serial_number_label ),
                    settings.getString( AppConstants.serialNumber ), false, false ) );
        }
        if( !settings.getString( AppConstants.firmwareVersion ).equals( "" ) ) {
            detailItems.add( new DetailItem( getString( R.string.li3678_detail_firmware_version_label ),
                    settings.getString( AppConstants.firmwareVersion ), false, false ) );
        }
        if( !settings.getString( AppConstants.manufactureDate ).equals( "" ) ) {
            detailItems.add( new DetailItem( getString( R.string.li3678_detail_manufacture_date ),
                    settings.getString( AppConstants.manufactureDate ), false, false ) );
        }

        if( !settings.getString(AppConstants.serviceDate).equals("") ) {
            // A service date equal to the literal text "DDMMMYY" is shown as "N/A"; any other
            // non-empty value is shown as stored.
            if(settings.getString(AppConstants.serviceDate).equals("DDMMMYY")){
                detailItems.add( new DetailItem( getString( R.string.li3678_detail_service_date_label ),
                        "N/A", false, false ) );
            } else {
                detailItems.add( new DetailItem( getString( R.string.li3678_detail_service_date_label ),
                        settings.getString(AppConstants.serviceDate), false, false ) );
            }
        }

        if( !settings.getString(AppConstants.batteryModelNumber ).equals("") ) {
            detailItems.add( new DetailItem( getString( R.string.li3678_detail_battery_model_number_label ),
                    settings.getString(AppConstants.batteryModelNumber), false, false ) );
        }

        if( !settings.getString(AppConstants.batteryDesignCapacityMah ).equals("") ) {
            detailItems.add( new DetailItem( getString( R.string.li3678_detail_battery_design_capacity_label ),
                    settings.getString(AppConstants.batteryDesignCapacityMah), false, false ) );
        }

        // Battery level and health rows need a connected device. For example, a level of "60" with
        // connected true shows "60%". The battery serial and battery manufacture date rows below
        // have no such check.
        if( !settings.getString(AppConstants.batteryLevelPercent ).equals("") && connected ) {
            detailItems.add( new DetailItem(getString(R.string.li3678_detail_level_percent_label),
                    settings.getString(AppConstants.batteryLevelPercent) + "%", false, false));
        }
        if( !settings.getString( AppConstants.batteryHealthStatus ).equals("") && connected ) {
            detailItems.add( new DetailItem( getString( R.string.li3678_detail_healt_status_label ),
                    settings.getString(AppConstants.batteryHealthStatus), false, false ) );
        }

        if( !settings.getString(AppConstants.batteryGiftedBatterySerialNumber ).equals("") ) {
            detailItems.add( new DetailItem( getString( R.string.li3678_detail_battery_serial_number_label ),
                    settings.getString(AppConstants.batteryGiftedBatterySerialNumber), false, false ) );
        }

        if( !settings.getString(AppConstants.batteryManufactureDate ).equals("") ) {
            detailItems.add( new DetailItem( getString( R.string.li3678_detail_battery_manufacture_date_label ),
                    settings.getString(AppConstants.batteryManufactureDate), false, false ) );
        }
    }

    /**
     * Attach current activity to peripheral monitor service.
     */
    private void bindToService() {
        // Starts the monitor service if it is not running, then binds. Rows are filled in
        // onServiceConnected once the bind completes.
        if( !OnBootReceiver.isServiceRunning( this, "com.symbol.devicecentral.PeripheralMonitorService" ) ) {
            OnBootReceiver.startMonitorService( this );
        }
        Intent intent = new Intent( this, PeripheralMonitorService.class );
        bindService( intent, serviceConnection, BIND_AUTO_CREATE );
        bound = true;
    }

    /**
     * Convenience method for determining if user has enabled the button for firmware updates.
     * @return true if the firmware update button should be shown
     */
    boolean isFirmwareUpdateEnabled() {
        // Returns true when the key has never been written, so the firmware update row is enabled
        // by default.
        return prefs.getBoolean(AppConstants.enableBtScannerFwUpdateButton, true);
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
     * First step in loading LI3678 detail data object. Sets initial layout of view and gets
     * initial detail data.
     *
     * @param savedInstanceState saved state of previously opened activity
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        ScreenOrientationHelper.applyOrientation(this);

        context = this;
        setContentView( R.layout.activity_peripheral_detail );
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayShowTitleEnabled( false );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        extras = getIntent().getExtras();
        // Without extras the method returns before the list, adapter, binding and preference
        // listener are set up.
        if( extras == null ) {
            return;
        }
        deviceId = extras.getString( AppConstants.macAddress );

        detailItems = new ArrayList<>();
        ListView deviceDetailListView = findViewById( R.id.ringScannerDetailView );
        adapter = new PeripheralDetailsAdapter( this, detailItems );
        deviceDetailListView.setAdapter( adapter );
        // A clicked row is matched by comparing its label with the firmware update button text.
        // Only that row, added with a last constructor argument of true, starts the update screen.
        deviceDetailListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            public void onItemClick( AdapterView<?> parent, final View view, int position, long id ) {
                DetailItem item = detailItems.get( position );
                if( item.getLabel().equals( getString( R.string.li3678_detail_firmware_update_button_text ) ) ) {
                    PeripheralMonitorService.log( TAG, "Admin Mode - Launching Firmware Update Activity" );
                    // The update screen opens only while the service reports itself enabled. It
                    // receives the MAC address and serial number from the original intent extras.
                    if( monitorService.isServiceEnabled() ) {
                        Intent intent = new Intent( LI3678DetailActivity.this, LI3678FirmwareUpdateActivity.class );
                        intent.putExtra( AppConstants.macAddress, extras.getString( AppConstants.macAddress ) );
                        intent.putExtra( AppConstants.serialNumber, extras.getString( AppConstants.serialNumber ) );
                        startActivity( intent );
                    }
                }
            }
        } );

        // Binding happens after the adapter exists, so onServiceConnected can notify it.
        bindToService();

        // Monitor changes to preferences, and take immediate action
        prefs = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        // After this point, any change to the deviceCentralConfig preferences, for any key, closes
        // this activity through onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called at the end of the activity's lifetime. Unbinds from the
     * peripheral monitor service and stops listening to the config.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindFromService();
        // prefs is null when onCreate returned early, and the listener was never registered in
        // that case.
        if( prefs != null ) {
            prefs.unregisterOnSharedPreferenceChangeListener( this );
        }
    }

    /**
     * Add functionality to ActionBar item clicks.
     *
     * @param item A Menu Item selected
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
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
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(PeripheralMonitorService.statusEventAction));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change ends this screen, so reopening it reads the updated preferences, such as
        // the firmware update button flag.
        Toast.makeText(context, "Application config changed remotely", Toast.LENGTH_SHORT).show();
        finish();
    }

    /*
     * Callback for service binding, passed to bindService()
     * Component name is unused
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            PeripheralMonitorService.log( TAG, "PeripheralMonitorService - onServiceConnected" );
            monitorService = ((PeripheralMonitorService.LocalBinder) service).getService();
            // Looks up the peripheral only to read its connection state. If the service does not
            // know the device, connected keeps its previous value, false on first connect.
            peripheral = monitorService.getPeripheral( deviceId );
            PeripheralMonitorService.log( TAG, "device_id: " + deviceId );
            if( peripheral != null ) {
                connected = monitorService.getPeripheral( deviceId ).isConnected();
                // Cleared so the refresh handler's null check passes and it pulls the peripheral
                // again.
                peripheral = null;
            }
            else {
                PeripheralMonitorService.log( TAG, "unable to find peripheral device (" + deviceId + ") in connection state lists" );
            }

            // establish passed details about device
            if( monitorService.isServiceEnabled() ) {
                populateDetails( connected, extras );
                if( connected ) {
                    if( isFirmwareUpdateEnabled() ) {
                        detailItems.add( new DetailItem( getString( R.string.li3678_detail_firmware_update_button_text ),
                                getString( R.string.li3678_detail_firmware_update_button_text ), false, true ) );
                    }
                }
                else {
                    PeripheralMonitorService.log( TAG, "Disconnected: not adding firmware update button" );
                }
            }
            else {
                detailItems.clear();
                populateDetails( connected, extras );
            }
            // One notify covers both branches; with the service enabled, the firmware update row,
            // if any, is already in the list by this point.
            adapter.notifyDataSetChanged();
        }

        /**
         * Called when the connection to the service is lost.
         */
        @Override
        public void onServiceDisconnected( ComponentName className ) {
            PeripheralMonitorService.log( TAG, "PeripheralMonitorService - onServiceDisconnected" );
            // Cleared so the refresh handler logs "Service was null" instead of calling a dead
            // service.
            monitorService = null;
        }
    };

    /**
     * Receives connection and refresh events from the peripheral monitor service.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // This receiver uses the literal keys "connection" and "action" and the literal value
            // "refresh" rather than AppConstants.
            PeripheralMonitorService.log( TAG, "mMessageReceiver ON RECEIVE intent ::" + intent.hasExtra( "action" ) );
            if( intent.hasExtra( "connection" ) ) {
                PeripheralMonitorService.log( TAG, "Got connection event at LI3678DetailActivity: " + intent.getStringExtra( "connection" ) );
                // Any connection value other than exactly "connected" closes the screen.
                if( !intent.getStringExtra( "connection" ).equals( "connected" ) ) {
                    finish();
                }
            }
            if( intent.hasExtra( "action" ) ) {
                PeripheralMonitorService.log( TAG, "Got action event: " + intent.getStringExtra( "action" ) );
                if( intent.getStringExtra( "action" ).equals( "refresh" ) ) {
                    // Because peripheral is reset to null after every use, this check normally
                    // passes on each refresh.
                    if( peripheral == null ) {
                        PeripheralMonitorService.log( TAG, "peripheral was null, now trying to pull peripheral from service" );
                        if( monitorService != null ) {
                            peripheral = monitorService.getPeripheral( deviceId );
                            if( peripheral != null ) {
                                // Cleared first because populateDetails only appends; rows are
                                // then rebuilt from the peripheral's live detail bundle.
                                detailItems.clear();

                                // Pull latest data from peripheral in the service, then notify adapter
                                connected = peripheral.isConnected();
                                populateDetails( connected, peripheral.getDetailExtras() );
                                PeripheralMonitorService.log( TAG, "updating detail lists" );
                                // The firmware update row is added again under the same three
                                // conditions as on service connect: connected, service enabled and
                                // preference on.
                                if( connected ) {
                                    if( monitorService.isServiceEnabled() ) {
                                        PeripheralMonitorService.log( TAG, "adding firmware update button" );
                                        if( isFirmwareUpdateEnabled() ) {
                                            detailItems.add(new DetailItem(getString(R.string.li3678_detail_firmware_update_button_text),
                                                    getString(R.string.li3678_detail_firmware_update_button_text), false, true));
                                        }
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                // Reset so the next refresh fetches the peripheral from the
                                // service again.
                                peripheral = null;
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
        }
    };
}
