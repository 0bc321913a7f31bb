/*
 * Lets the user pick a firmware file ending in ".dat", confirm in a dialog, and then send a
 * firmware-update request for the device id passed in the launch extras. On confirm, an
 * UPDATE_FIRMWARE command is pushed onto PeripheralMonitorService.pendingCommands, and a
 * process-queue broadcast carrying the file path follows. The service is started if needed and
 * bound in onCreate, then unbound in onDestroy. Three values survive recreation through the
 * saved-state bundle: whether the dialog was open, whether an update was submitted, and the chosen
 * path. onCreate reads them back and reopens the dialog when needed.
 */
package com.symbol.devicecentral;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RS5000FirmwareUpdateActivity extends SessionGuardActivity implements FileBrowserDialog.OnFileSelectedListener {

	public static String TAG = "RS5000FirmwareUpdateActivity";
    TextView warningTextView;
    TextView submittedTextView;
    EditText firmwareFileEditText;
    Button browseButton;
    Context context;
    String firmwarePath;
    Button updateButton;
    Bundle intentExtras;
    private AlertDialog updateDialog;
		/**
		 * True while the confirm dialog is open. It is saved so that onCreate can reopen the
		 * dialog after recreation.
		 */
		private boolean updateDialogShown;
    /**
     * Set once the update is confirmed and cleared when a new .dat file is picked.
     * refreshStatusViews reads it to decide whether the status texts show.
     */
    private boolean updateInProgress;
		
    /**
     * Keys for the saved-state bundle. They are written in onSaveInstanceState and read in
     * onCreate.
     */
    static final String updateDialogShownKey = "isUpdateDialogShown";
	static final String updateGoingOnKey = "isUpdateGoingOn";
	static final String firmwarePathKey = "firmwarePath";

	/**
	 * Refreshes the status views.
	 */
	private void refreshStatusViews() {
		// Called at the end of onCreate, so a restored submitted state shows its texts again after
		// recreation.
		if (updateInProgress) {
			submittedTextView.setText(context.getResources().getString(
					R.string.firmware_update_submitted_text));
			warningTextView.setText(context.getResources().getString(
					R.string.firmware_update_warning_text));
		} else {
			submittedTextView.setText("");
			warningTextView.setText("");
		}
	}
    
    // Bind to PeripheralService
 	private PeripheralMonitorService peripheralService;
 	/**
 	 * Lets unbindPeripheralService call unbindService only after a bind and only once.
 	 */
 	private boolean serviceBound;
 	 	
 	/**
 	 * Caches the service instance handed over through its local binder and drops it on disconnect.
 	 */
 	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");	
			PeripheralMonitorService.LocalBinder binder = (PeripheralMonitorService.LocalBinder) localBinder;			
			peripheralService = binder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");	
			peripheralService = null;
		}		
 	};
 	 	
 	private void bindPeripheralService() {
 		// Starts the monitor service when it isn't running, then binds with BIND_AUTO_CREATE.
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
	
	// Shows update confirm dialog 
	private void showUpdateDialog() {
		// The dialog can't be cancelled by back or an outside tap. It closes only through its two
		// buttons, and each one resets updateDialogShown and updateDialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				context, R.style.dialogStyle);

		builder.setTitle(context.getResources().getString(
				R.string.firmware_update_title_text));
		builder.setMessage(
				context.getResources().getString(
						R.string.firmware_update_prompt_text))
				.setCancelable(false)
				.setPositiveButton(R.string.rs5000_firmware_update_prompt_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int id) {
								// The map is keyed by the device id from the launch extras.
								// The command is pushed before the broadcast so the queue already
								// holds it when the service is told to process the queue.
								Map<String, PeripheralMonitorService.ProfileCommand> cmdPair = new HashMap<String, PeripheralMonitorService.ProfileCommand>();												
								cmdPair.put(intentExtras.getString(AppConstants.deviceId), PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE);
								
								PeripheralMonitorService.pendingCommands.push(cmdPair);
								
								Intent commandEvent = new Intent(PeripheralMonitorService.commandEventAction);
								commandEvent.putExtra(AppConstants.event, AppConstants.processQueue);
								commandEvent.putExtra(AppConstants.firmwareFile, firmwarePath);   
								LocalBroadcastManager.getInstance(context).sendBroadcast(commandEvent);
								
								submittedTextView.setText(context.getResources().getString(
										R.string.firmware_update_submitted_text));
								warningTextView.setText(context.getResources().getString(
										R.string.firmware_update_warning_text));
								// The button stays hidden and disabled until onFileSelected
								// accepts another .dat file.
								updateButton.setVisibility(View.GONE);
			                    // tweak button to disable and grey out
			            		updateButton.setEnabled(false);
			            		updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
			            		updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
			            		updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
			            		updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
								// The path has already been copied into the broadcast extra, so
								// clearing it here does not change the request that was sent.
								firmwarePath = "";
								firmwareFileEditText.setText("");
								firmwareFileEditText.setHint(context.getResources().getString(
										R.string.firmware_browse_hint));
								updateDialogShown = false;
								updateDialog = null;
								
								updateInProgress = true;
							}
						})
				.setNegativeButton(R.string.rs5000_firmware_update_prompt_decline,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								updateDialogShown = false;
								updateDialog = null;
							}
						});
		updateDialog = builder.create();
		updateDialog.show();
		// The flag is set after show so that onSaveInstanceState records an open dialog.
		updateDialogShown = true;
	}	
	
	/**
	 * For example, "FW.DAT" is lower-cased to "fw.dat" and accepted, while "fw.bin" is ignored.
	 */
	@Override
	public void onFileSelected(File file) {
		// Matches a name ending in ".dat", in any case. A file that doesn't match leaves the path
		// and the button unchanged.
		if (file.getName().toLowerCase().endsWith(".dat")) {
	    	firmwarePath = file.getAbsolutePath();   		
			firmwareFileEditText.setText(file.getAbsolutePath());
            // enable the Update Button
    		updateButton.setVisibility(View.VISIBLE);
    		updateButton.setEnabled(true);
    		updateButton.setTextColor(context.getResources().getColor(R.color.zebraBlack));
    		updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraYellow));
    		// Clear status strings
    		warningTextView.setText("");                    		
    		submittedTextView.setText("");
    		updateInProgress = false;
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that it takes effect for the layout
		// inflated below.
		setTheme(R.style.MyMaterialTheme);
		super.onCreate(savedInstanceState);
		ScreenOrientationHelper.applyOrientation(this);
		context = this;
		
		// State is restored before the views are looked up. A reopened dialog's confirm handler
		// only touches the views when tapped, and by then the rest of onCreate has assigned them.
		if(savedInstanceState != null) {
			updateDialogShown = savedInstanceState.getBoolean(updateDialogShownKey, false); 
        	updateInProgress = savedInstanceState.getBoolean(updateGoingOnKey, false);
			firmwarePath = savedInstanceState.getString(firmwarePathKey);
			if(updateDialogShown) {
				showUpdateDialog();
			} 
		}

		// Supplies the device id used as the command key in the confirm handler.
		intentExtras = getIntent().getExtras();
				
		setContentView(R.layout.activity_rs5000_firmware_update);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		warningTextView = findViewById(R.id.warning_textview);
		submittedTextView = findViewById(R.id.submitted_textview);
		firmwareFileEditText = findViewById(R.id.FirmwareFileEditText);
		// disable software keyboard for the edittext field
		firmwareFileEditText.setInputType(InputType.TYPE_NULL);
		updateButton = findViewById(R.id.update_button);
		updateButton.setVisibility(View.GONE);
		// disabled until a firmware file is selected
		updateButton.setEnabled(false);

		updateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showUpdateDialog();
			}
		});
		
		browseButton = findViewById(R.id.browse_button);
		
		browseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This activity receives the chosen file through onFileSelected.
				new FileBrowserDialog(RS5000FirmwareUpdateActivity.this).setOnFileSelectedListener(RS5000FirmwareUpdateActivity.this).show();
			}
		});

        // refreshStatusViews runs after the views exist, using any restored updateInProgress
        // value.
        bindPeripheralService();
        refreshStatusViews();
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		unbindPeripheralService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow behaves like the back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with onResume: the DataWedge plugin is suspended while this screen is in front
		// and resumed when it leaves.
		DataWedgeHelper.sendResumePlugin(getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Both flags and the chosen path survive recreation and are read back in onCreate.
		savedInstanceState.putBoolean(updateDialogShownKey, updateDialogShown);
		savedInstanceState.putBoolean(updateGoingOnKey, updateInProgress);
		savedInstanceState.putString(firmwarePathKey, firmwarePath);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here keeps the window from outliving the activity. The flag is kept only when
		// the activity is being recreated, so the dialog is restored after a configuration change.
		if ((updateDialog != null) && (updateDialog.isShowing())) {
			updateDialog.dismiss();
			updateDialogShown = isChangingConfigurations();
		}
	}
}
