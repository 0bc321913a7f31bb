/*
 * Lets the user pick a .dat firmware file through FileBrowserDialog and submit a firmware update
 * for the scanner whose MAC address and serial number arrive in the launch extras. Choosing a
 * valid file reveals the update button, which opens a confirmation dialog. Confirming pushes an
 * UPDATE_FIRMWARE command onto PeripheralMonitorService.pendingCommands and broadcasts a
 * processQueue event carrying the serial number and file path. Whether the dialog is open, whether
 * an update was submitted, and the chosen path are saved across recreation so the dialog and
 * status text can be restored. The activity binds PeripheralMonitorService in onCreate and unbinds
 * it in onDestroy.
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

public class DS3678FirmwareUpdateActivity  extends SessionGuardActivity implements FileBrowserDialog.OnFileSelectedListener {

    public static String LOG_TAG = DS3678FirmwareUpdateActivity.class.getSimpleName();

    Context context;
    Bundle extras;
    EditText firmwareFileEdit;
    Button updateButton;
    Button browseButton;
    /**
     * Absolute path of the last accepted .dat file. It is sent with the process broadcast and
     * reset to empty after submission.
     */
    String firmwarePath;

    /**
     * True while the confirmation dialog is open. It is saved in onSaveInstanceState so onCreate
     * can reopen the dialog after recreation.
     */
    private boolean dialogShown;
    /**
     * Set once an update has been submitted and cleared when a new file is chosen. It drives the
     * status text through updateStatusText.
     */
    private boolean updateInProgress;
    private AlertDialog dialog;

    TextView submittedView;
    TextView warningView;

    private PeripheralMonitorService monitorService = null;
    private boolean bound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PeripheralMonitorService.log(LOG_TAG, "PeripheralMonitorService - onServiceConnected");
            monitorService = ((PeripheralMonitorService.LocalBinder) service).getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(LOG_TAG, "PeripheralMonitorService - onServiceDisconnected");
            monitorService = null;
        }
    };

    // Update Status Text
    private void updateStatusText() {
        // Called at the end of onCreate, so a restored updateInProgress of true shows the
        // submitted and warning messages again after recreation.
        if(updateInProgress) {
            submittedView.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
            warningView.setText(context.getResources().getString(R.string.firmware_update_warning_text));
        }
        else {
            submittedView.setText("");
            warningView.setText("");
        }
    }

    /**
     * Starts PeripheralMonitorService if OnBootReceiver reports it is not running, then binds with
     * BIND_AUTO_CREATE.
     */
    private void bindMonitorService() {
        if (!OnBootReceiver.isServiceRunning(this,PeripheralMonitorService.class.getName()) ) {
            OnBootReceiver.startMonitorService(this);
        }

        Intent monitorServiceIntent = new Intent(this, PeripheralMonitorService.class);
        bindService(monitorServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    private void unbindMonitorService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * Builds a non-cancelable confirmation dialog and records it in dialog and dialogShown, so
     * onStop can dismiss it and onSaveInstanceState can remember it.
     */
    private void showUpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogStyle);
        builder.setTitle(context.getResources().getString(R.string.firmware_update_title_text));
        builder.setMessage(context.getResources().getString(R.string.firmware_update_prompt_text))
                .setCancelable(false)
                .setPositiveButton(R.string.rs6000_firmware_update_prompt_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Add to command queue
                        HashMap<String, PeripheralMonitorService.ProfileCommand> command = new HashMap<>();
                        // The command map has a single entry, keyed by the scanner's MAC address
                        // from the launch extras.
                        command.put(extras.getString(AppConstants.macAddress), PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE);
                        // The command is queued before the broadcast is sent, so it is already in
                        // pendingCommands when processing is triggered.
                        PeripheralMonitorService.pendingCommands.push(command);

                        // Initiate command processing
                        Intent processIntent = new Intent(PeripheralMonitorService.commandEventAction);

                        processIntent.putExtra(AppConstants.event, AppConstants.processQueue);
                        processIntent.putExtra(AppConstants.serialNumber, extras.getString(AppConstants.serialNumber));
                        // firmwarePath is read here, before it is reset to empty further down.
                        processIntent.putExtra(AppConstants.firmwareFile, firmwarePath);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(processIntent);

                        // Clear update interface
                        submittedView.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
                        warningView.setText(context.getResources().getString(R.string.firmware_update_warning_text));
                        // Hiding and disabling the button stops the same file from being submitted
                        // again; onFileSelected makes it usable once a new .dat file is chosen.
                        updateButton.setVisibility(View.GONE);
                        updateButton.setEnabled(false);
                        updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
                        updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));

                        updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
                        updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
                        firmwarePath = "";
                        firmwareFileEdit.setText("");
                        firmwareFileEdit.setHint(context.getResources().getString(R.string.firmware_browse_hint));
                        dialogShown = false;
                        dialog = null;
                        // Marks the update as submitted so the status text can be restored after
                        // recreation.
                        updateInProgress = true;
                    }
                })
                .setNegativeButton(R.string.rs6000_firmware_update_prompt_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Clearing dialogShown keeps a later recreation from reopening the dialog.
                        dialogInterface.cancel();
                        dialogShown = false;
                        dialog = null;
                    }
                });

        dialog = builder.create();
        dialog.show();
        dialogShown = true;
    }

    @Override
    public void onFileSelected(File file) {

        // Matches a name ending in ".dat", in any case. Other files are ignored and the previous
        // selection is kept.
        if(file.getName().toLowerCase().endsWith(".dat")) {
            firmwarePath = file.getAbsolutePath();
            firmwareFileEdit.setText(file.getAbsolutePath());
            // An accepted file resets the screen to ready: the button is shown and enabled, the
            // status text is cleared, and updateInProgress is false.
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(true);
            updateButton.setTextColor(context.getResources().getColor(R.color.zebraBlack));
            updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraYellow));
            warningView.setText("");
            submittedView.setText("");
            updateInProgress = false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the theme for this activity
        setTheme(R.style.MyMaterialTheme);

        // setTheme is called before super.onCreate so the theme is in place before any views are
        // created.
        super.onCreate(savedInstanceState);

        ScreenOrientationHelper.applyOrientation(this);
        context = this;

        if (savedInstanceState != null) {
            dialogShown = savedInstanceState.getBoolean("isUpdateDialogShown", false);
            updateInProgress = savedInstanceState.getBoolean("isUpdateGoingOn", false);
            firmwarePath = savedInstanceState.getString("firmwarePath");
            // The dialog is rebuilt before extras and the views are looked up. Its button handlers
            // read them only when pressed, after onCreate has set them.
            if(dialogShown) {
                showUpdateDialog();
            }
        }

        extras = getIntent().getExtras();

        setContentView(R.layout.activity_rs6000_firmware_update);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        warningView = findViewById(R.id.warning_textview);
        submittedView = findViewById(R.id.submitted_textview);

        firmwareFileEdit = findViewById(R.id.FirmwareFileEditText);
        // TYPE_NULL gives no keyboard, so the path is only filled in by the file browser.
        firmwareFileEdit.setInputType(InputType.TYPE_NULL);

        updateButton = findViewById(R.id.update_button);
        // The update button starts hidden and disabled, and appears only after onFileSelected
        // accepts a .dat file.
        updateButton.setVisibility(View.GONE);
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
                // This activity is registered as the listener, so a chosen file reaches
                // onFileSelected.
                new FileBrowserDialog(DS3678FirmwareUpdateActivity.this).setOnFileSelectedListener(DS3678FirmwareUpdateActivity.this).show();
            }
        });

        bindMonitorService();
        updateStatusText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only when bound is set.
        unbindMonitorService();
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

        // Pairs with the suspend call in onResume, so the suspension covers only the time this
        // screen is in the foreground.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // These keys must match the ones read back in onCreate.
        state.putBoolean("isUpdateDialogShown", dialogShown);
        state.putBoolean("isUpdateGoingOn", updateInProgress);
        state.putString("firmwarePath", firmwarePath);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog window from outliving the activity. dialogShown is
        // cleared at the same time, unless the activity is being recreated and shows it again.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                dialogShown = isChangingConfigurations();
            }
        }
    }
}
