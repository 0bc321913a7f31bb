/*
 * Shows a list of details for one device, identified by the MAC address in the launch extras. The
 * list is built once the monitor service connects. Rows come from the launch extras, and a
 * firmware-update row is added when the device is connected and the stored setting allows it.
 * While resumed, a local receiver handles status broadcasts. A connection value other than
 * "connected" closes the screen, and a "refresh" action rebuilds the list from the peripheral's
 * own extras. Tapping the firmware-update row opens RS507FirmwareUpdateActivity, and any change to
 * the app's shared preferences closes the screen.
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

public class RS507DetailActivity extends SessionGuardActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static String TAG = "RS507DetailActivity";
	// adapter and data containers for peripheral details
    private ArrayList<DetailItem> detailItems;
            
    private Context context;

    SharedPreferences sharedPreferences;
	
    // Bind to PeripheralService
 	private PeripheralMonitorService peripheralService = null;
 	private boolean serviceBound = false;
 	/**
 	 * Holds the MAC address from the launch extras. It is the key passed to getPeripheral.
 	 */
 	private String deviceId = "";
 	/**
 	 * Starts false. If the service can't find the device, it keeps its previous value, which hides
 	 * the battery level and health rows and the update row.
 	 */
 	private boolean isConnected = false;
 	/**
 	 * Set to null after each use, so the refresh handler fetches a fresh peripheral from the
 	 * service every time.
 	 */
 	private Peripheral peripheral;
 	
    /**
     * Wraps detailItems directly, so edits to that list appear after notifyDataSetChanged.
     */
    private PeripheralDetailsAdapter detailsAdapter;
    private Bundle intentExtras;

    private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");	
			PeripheralMonitorService.LocalBinder binder = (PeripheralMonitorService.LocalBinder) localBinder;			
			peripheralService = binder.getService();
			// The device is looked up by MAC address in the service's connection state lists.
			peripheral = peripheralService.getPeripheral(deviceId);
			PeripheralMonitorService.log(TAG, "device_id: "+deviceId);
			if (peripheral != null) {
				isConnected = peripheralService.getPeripheral(deviceId).isConnected();
				peripheral = null;
			} else {
				PeripheralMonitorService.log(TAG, "unable to find peripheral device (" + deviceId +  ") in connection state lists");
			}

			// When the service is enabled, rows are appended to the current list. When it is
			// disabled, the list is cleared first and no update row is added.
			if (peripheralService.isServiceEnabled()) {				
				addDetailItems(isConnected, intentExtras);

				if (isConnected) {
					if (isFirmwareUpdateEnabled()) {
						// add firmware update button
						detailItems.add(new DetailItem(getString(R.string.rs507_detail_firmware_update_button_text),
								getString(R.string.rs507_detail_firmware_update_button_text),  false, true));
					}
				} else {
					PeripheralMonitorService.log(TAG, "Disconnected: not adding firmware update button");
				}
			} else {
				detailItems.clear();
				addDetailItems(isConnected, intentExtras);
			}			
			
			// Runs after either branch, so the ListView redraws with the rebuilt rows.
			detailsAdapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");	
			peripheralService = null;
		}		
 	};
 		 	
 	private void bindPeripheralService() {
 		if (!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService")) {
 			OnBootReceiver.startMonitorService(this);
 		}
 		
 		bindService(new Intent(this, PeripheralMonitorService.class), serviceConnection, Context.BIND_AUTO_CREATE);
 		serviceBound = true;
 	}
 	
 	private void unbindPeripheralService() {
 		if (serviceBound) {
 			unbindService(serviceConnection);
 			serviceBound = false;
 		}
 	}
    		
    /**
     * Adds model, manufacturer and device type from string resources, then one row for each
     * non-empty extra in a fixed order. An empty value skips its row. Battery level and health
     * need isConnected to be true. For example, batteryLevelPercent "80" becomes the row value
     * "80%".
     */
    private void addDetailItems(boolean isConnected, Bundle intentExtras) {
        detailItems.add(new DetailItem(getString(R.string.rs507_detail_model_label), getString(R.string.rs507_detail_model_value),  false, false));
        detailItems.add(new DetailItem(getString(R.string.rs507_detail_manufacturer_label), getString(R.string.rs507_detail_manufacturer_value),  false, false));
        detailItems.add(new DetailItem(getString(R.string.rs507_detail_device_type_label), getString(R.string.rs507_detail_device_type_value),  false, false));
        
        
		if (!intentExtras.getString(AppConstants.macAddress).equals("")) {
			detailItems.add(new DetailItem(getString(R.string.rs507_detail_mac_address_label), 
					intentExtras.getString(AppConstants.macAddress), false, false));
		}
		
		if (!intentExtras.getString(AppConstants.serialNumber).equals("")) {
			detailItems.add(new DetailItem(getString(R.string.rs507_detail_serial_number_label), 
					intentExtras.getString(AppConstants.serialNumber),  false, false));
		}
		
		if (!intentExtras.getString(AppConstants.firmwareVersion).equals("")) {
			detailItems.add(new DetailItem(getString(R.string.rs507_detail_firmware_version_label), 
					intentExtras.getString(AppConstants.firmwareVersion), false, false));
		}
		
		if (!intentExtras.getString(AppConstants.manufactureDate).equals("")) {
			detailItems.add(new DetailItem(getString(R.string.rs507_detail_manufacture_date), intentExtras.getString(AppConstants.manufactureDate), false, false));
		}
		
		if (!intentExtras.getString(AppConstants.serviceDate).equals("")) {
			// The literal "DDMMMYY" is shown as "N/A" instead of itself.
			if (intentExtras.getString(AppConstants.serviceDate).equals("DDMMMYY")) {
				detailItems.add(new DetailItem(getString(R.string.rs507_detail_service_date_label), "N/A", false, false));
			} else {
				detailItems.add(new DetailItem(getString(R.string.rs507_detail_service_date_label), intentExtras.getString(AppConstants.serviceDate), false, false));
			}
		}
		
		if (!intentExtras.getString(AppConstants.batteryModelNumber).equals("")) {
			detailItems.add(new DetailItem(getString(R.string.rs507_detail_battery_model_number_label), intentExtras.getString(AppConstants.batteryModelNumber),  false, false));
		}
		
		if (!intentExtras.getString(AppConstants.batteryDesignCapacityMah).equals("")) {
			detailItems.add(new DetailItem(getString(R.string.rs507_detail_battery_design_capacity_label), intentExtras.getString(AppConstants.batteryDesignCapacityMah),  false, false));
		}
		
		if (!intentExtras.getString(AppConstants.batteryLevelPercent).equals("") && isConnected) {
			detailItems.add(new DetailItem(getString(R.string.rs507_detail_level_percent_label), intentExtras.getString(AppConstants.batteryLevelPercent) + "%",  false, false));
		}
		
		if (!intentExtras.getString(AppConstants.batteryHealthStatus).equals("") && isConnected) {
			detailItems.add(new DetailItem(getString(R.string.rs507_detail_healt_status_label), intentExtras.getString(AppConstants.batteryHealthStatus),  false, false));
		}
		
		if (!intentExtras.getString(AppConstants.batteryGiftedBatterySerialNumber).equals("")) {
			detailItems.add(new DetailItem(getString(R.string.rs507_detail_battery_serial_number_label), intentExtras.getString(AppConstants.batteryGiftedBatterySerialNumber),  false, false));
		}
		
		if (!intentExtras.getString(AppConstants.batteryManufactureDate).equals("")) {
			detailItems.add(new DetailItem(getString(R.string.rs507_detail_battery_manufacture_date_label), intentExtras.getString(AppConstants.batteryManufactureDate),  false, false));
		}// end if - add battery manufacturer's date
	}

    /**
     * Reads the preference on each call, so every list build reflects the current setting.
     */
    boolean isFirmwareUpdateEnabled() {
		// defaults to true when the setting is absent
		return sharedPreferences.getBoolean(AppConstants.enableBtScannerFwUpdateButton, true);		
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

		// gather information passed in the launch intent
		intentExtras = getIntent().getExtras();

		// Returning here skips the list, the binding and the preference listener. onDestroy's
		// serviceBound flag and null check keep it from undoing what was never set up.
		if (intentExtras == null) {
			// bail out if there are no intentExtras
			return;
		}

		// The MAC address doubles as the device id for service lookups.
		deviceId = intentExtras.getString(AppConstants.macAddress);
		
		// initialize model data and widgets
        detailItems = new ArrayList<>();   
        detailsAdapter = new PeripheralDetailsAdapter(this, detailItems);
        final ListView detailView = findViewById(R.id.ringScannerDetailView);
        detailView.setAdapter(detailsAdapter);
        detailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				DetailItem item = detailItems.get(position);
				// The update row is recognised by its label text, since its label and value are
				// the same string.
				if (item.getLabel().equals(getString(R.string.rs507_detail_firmware_update_button_text))) {
		        	PeripheralMonitorService.log(TAG, "Admin Mode - Launching Firmware Update Activity");
					// Launches only while the service is enabled, passing the MAC address and
					// serial number from the launch extras.
					if (peripheralService.isServiceEnabled()) {
						Intent intent = new Intent(RS507DetailActivity.this, RS507FirmwareUpdateActivity.class);
						intent.putExtra(AppConstants.macAddress, intentExtras.getString(AppConstants.macAddress));
						intent.putExtra(AppConstants.serialNumber, intentExtras.getString(AppConstants.serialNumber));
						startActivity(intent);
					}
				}
			}
        });

		// Binding before sharedPreferences is assigned works because onServiceConnected is
		// delivered on the main thread, which cannot happen until onCreate returns.
		bindPeripheralService();
		sharedPreferences = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
		// Registered for the whole activity lifetime and unregistered in onDestroy.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindPeripheralService();
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
    protected void onPause() {
        super.onPause();
		DataWedgeHelper.sendResumePlugin(getApplicationContext());
		// The receiver is registered only between onResume and onPause, so status events sent
		// while the screen is not in front are not seen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
		DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter(PeripheralMonitorService.statusEventAction));
		SharedPreferences preferences = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
		// defaults to true when absent, as isFirmwareUpdateEnabled does
		preferences.getBoolean(AppConstants.enableBtScannerFwUpdateButton, true);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {			
		// Any changed key shows a toast and closes the screen. When reopened, it rebuilds its list
		// against the new settings.
		Toast.makeText(context, "Application config changed remotely", Toast.LENGTH_SHORT).show();

		finish();
	}
		
	// Handles events sent from PeripheralMonitorService
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PeripheralMonitorService.log(TAG, "mMessageReceiver ON RECEIVE intent ::" + intent.hasExtra("action"));
			
			// Both extras can arrive in one intent, and each is checked. For example, connection
			// "disconnected" finishes the activity, while "connected" leaves it open.
			if (intent.hasExtra("connection")) {
				PeripheralMonitorService.log(TAG, "Got connection event at RS507DetailActivity: " + intent.getStringExtra("connection"));
				if (!intent.getStringExtra("connection").equals("connected")) {
					finish();
				}
			}
			
			if (intent.hasExtra("action")) {
				PeripheralMonitorService.log(TAG, "Got action event: " + intent.getStringExtra("action"));
				// Other action values are ignored.
				if (intent.getStringExtra("action").equals("refresh")) {
					// peripheral is null again after each rebuild, so every refresh rebuilds the
					// list.
					if (peripheral == null) {
						PeripheralMonitorService.log(TAG, "peripheral was null, now trying to pull peripheral from service");
						if (peripheralService != null) {
							peripheral = peripheralService.getPeripheral(deviceId);
							
							if (peripheral != null) {
								detailItems.clear();
								// A refresh rebuilds the list from the peripheral's own detail
								// extras and connection state.
								isConnected = peripheral.isConnected();
								// A refresh uses the peripheral's detail extras and live
								// connection state rather than the launch extras.
								addDetailItems(isConnected, peripheral.getDetailExtras());				
								PeripheralMonitorService.log(TAG, "updating detail lists");
								
								// The update row needs three things at once: a connected device,
								// an enabled service, and the preference switched on.
								if (isConnected) {
									if (peripheralService.isServiceEnabled()) {
										if (isFirmwareUpdateEnabled()) {
											PeripheralMonitorService.log(TAG, "adding firmware update button");
											detailItems.add(new DetailItem(getString(R.string.rs507_detail_firmware_update_button_text),
														getString(R.string.rs507_detail_firmware_update_button_text),  false, true));

										}
									}
								}
								detailsAdapter.notifyDataSetChanged();
								// Cleared so that the next refresh looks the peripheral up again.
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
}
