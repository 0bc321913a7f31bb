/*
 * Lets the user choose a .dat firmware file and queue a firmware update for the device whose MAC
 * address and serial number arrive as intent extras. The browse button's file browser calls
 * onFileSelected, which stores the path and reveals the update button. Confirming that button's
 * dialog pushes an UPDATE_FIRMWARE command keyed by MAC address onto
 * PeripheralMonitorService.pendingCommands and sends a local processQueue broadcast with the
 * serial number and path. The activity stays bound to the monitor service from onCreate to
 * onDestroy, starting it first when it is not running. Dialog, submitted state and path survive
 * recreation through the instance bundle.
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

public class RS6000FirmwareUpdateActivity extends SessionGuardActivity implements FileBrowserDialog.OnFileSelectedListener {
    public static String TAG = RS6000FirmwareUpdateActivity.class.getSimpleName();
    String firmwarePath;
    EditText pathEditText;
    TextView warningText;
    TextView submittedText;
    Button updateButton;
    Button browseButton;
    Context context;
    /**
     * Extras of the launching intent, read in onCreate; the confirm handler takes the device MAC
     * address and serial number from it.
     */
    Bundle intentExtras;
    /**
     * Reference to the open confirmation dialog, so onStop can dismiss it; both dialog buttons
     * reset it to null.
     */
    private AlertDialog updateDialog;
    private PeripheralMonitorService monitorService = null;
    /**
     * Guards unbindMonitorService so the connection is unbound only once per bind.
     */
    private boolean serviceBound = false;
    /**
     * True while the confirmation dialog is on screen; saved across recreation so onCreate can
     * open the dialog again.
     */
    private boolean updateDialogShown;
    /**
     * updateDialogShown, updateInProgress and firmwarePath are saved in onSaveInstanceState and
     * restored in onCreate, so they survive recreation. updateInProgress becomes true only on
     * confirm, and choosing a new file sets it back.
     */
    private boolean updateInProgress;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");
            PeripheralMonitorService.LocalBinder binder = (PeripheralMonitorService.LocalBinder) service;
            monitorService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");
            monitorService = null;
        }
    };

    /**
     * Restores only the status text after recreation. The update button stays hidden; the selected
     * path is restored in onCreate for a dialog shown again there.
     */
    private void updateStatusViews() {
        // Example: after confirming an update and rotating, updateInProgress comes back true, so
        // both texts are set again; after a new file selection it is false and both are cleared.
        if (updateInProgress) {
            submittedText.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
            warningText.setText(context.getResources().getString(R.string.firmware_update_warning_text));
        } else {
            submittedText.setText("");
            warningText.setText("");
        }
    }

    private void bindMonitorService() {
        // The service is started through OnBootReceiver when the running check fails, then bound
        // with BIND_AUTO_CREATE.
        if (!OnBootReceiver.isServiceRunning(this, PeripheralMonitorService.class.getName())) {
            OnBootReceiver.startMonitorService(this);
        }
        Intent intent = new Intent(this, PeripheralMonitorService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Set right after the bind request so onDestroy's unbind pairs with it.
        serviceBound = true;
    }

    private void unbindMonitorService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    // Shows the confirmation dialog that queues the firmware update.
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogStyle);
        builder.setTitle(context.getResources().getString(R.string.firmware_update_title_text));
        builder.setMessage(context.getResources().getString(R.string.firmware_update_prompt_text))
                .setCancelable(false)
                .setPositiveButton(R.string.rs6000_firmware_update_prompt_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // executes business logic for update firmware
                        HashMap<String, PeripheralMonitorService.ProfileCommand> command = new HashMap<>();
                        // The queued map has one entry, the device MAC address mapped to
                        // UPDATE_FIRMWARE; the firmware path and serial number travel only in the
                        // broadcast below.
                        command.put(intentExtras.getString(AppConstants.macAddress), PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE);
                        // The command is pushed onto the shared static queue before the broadcast
                        // that asks the service to process the queue.
                        PeripheralMonitorService.pendingCommands.push(command);
                        // notify service that firmware update is ready
                        Intent commandIntent = new Intent(PeripheralMonitorService.commandEventAction)
                                .putExtra(AppConstants.event, AppConstants.processQueue)
                                .putExtra(AppConstants.serialNumber, intentExtras.getString(AppConstants.serialNumber))
                                .putExtra(AppConstants.firmwareFile, firmwarePath);
                        // LocalBroadcastManager delivers only to receivers registered in this
                        // process for commandEventAction.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(commandIntent);
                        // update view
                        submittedText.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
                        warningText.setText(context.getResources().getString(R.string.firmware_update_warning_text));
                        // clean up
                        updateButton.setVisibility(View.GONE);
                        // Hiding and disabling the button keeps the same file from being queued
                        // twice; only a new onFileSelected call shows it again.
                        updateButton.setEnabled(false);
                        updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray)); // Set text color
                        updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
                        updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray)); // Set text color
                        updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
                        // The path is cleared so a recreation after confirm restores no old path,
                        // and the field shows the browse hint again.
                        firmwarePath = "";
                        pathEditText.setText("");
                        pathEditText.setHint(context.getResources().getString(R.string.firmware_browse_hint));
                        updateDialogShown = false;
                        updateDialog = null;
                        // Saved in onSaveInstanceState, so updateStatusViews shows the submitted
                        // and warning texts again after recreation.
                        updateInProgress = true;
                    }
                })
                .setNegativeButton(R.string.rs6000_firmware_update_prompt_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining queues nothing and keeps the selected path and the visible
                        // update button, so the user can confirm later.
                        dialog.cancel();
                        updateDialogShown = false;
                        updateDialog = null;
                    }
                });
        updateDialog = builder.create();
        updateDialog.show();
        // Set after show so a save during display records that onCreate must rebuild the dialog.
        updateDialogShown = true;
    }

    /**
     * File Selected Dialog listener to get the selected file.
     *
     * @param file selected file
     */
    @Override
    public void onFileSelected(File file) {
        // Check whether a firmware file is selected or not.
        if (file.getName().toLowerCase().endsWith(".dat")) {
            // Only names ending in .dat, compared case-insensitively, are accepted; FW.DAT passes,
            // while fw.bin is ignored and leaves the previous path and button state unchanged.
            firmwarePath = file.getAbsolutePath();
            // Update file path to edit text and enable update button.
            pathEditText.setText(file.getAbsolutePath());
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(true);
            updateButton.setTextColor(context.getResources().getColor(R.color.zebraBlack)); // Set text color
            updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraYellow));

            warningText.setText("");
            submittedText.setText("");
            // A new selection ends the submitted state, so a recreation from here restores empty
            // status texts.
            updateInProgress = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views inflated below.
        setTheme(R.style.MyMaterialTheme);
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.applyOrientation(this);
        context = this;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            updateDialogShown = savedInstanceState.getBoolean("isUpdateDialogShown", false);
            updateInProgress = savedInstanceState.getBoolean("isUpdateGoingOn", false);
            firmwarePath = savedInstanceState.getString("firmwarePath");
            // The dialog is rebuilt before the layout is set; its button handlers use the views
            // and extras only when clicked, after onCreate has finished.
            if (updateDialogShown) {
                showUpdateDialog();
            }
        }
        intentExtras = getIntent().getExtras();
        setContentView(R.layout.activity_rs6000_firmware_update);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        warningText = findViewById(R.id.warning_textview);
        submittedText = findViewById(R.id.submitted_textview);
        pathEditText = findViewById(R.id.FirmwareFileEditText);
        // TYPE_NULL keeps the keyboard from opening, so the path comes only from the file browser.
        pathEditText.setInputType(InputType.TYPE_NULL);
        updateButton = findViewById(R.id.update_button);
        // Hidden and disabled at every creation; a restored firmwarePath does not bring it back.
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
                // A new browser dialog is built per click, with this activity as its listener.
                FileBrowserDialog fileSelectedDialog = new FileBrowserDialog(RS6000FirmwareUpdateActivity.this);
                fileSelectedDialog.setOnFileSelectedListener(RS6000FirmwareUpdateActivity.this);
                fileSelectedDialog.show();
            }
        });
        // Bound on each creation and unbound in onDestroy; updateStatusViews runs last because it
        // writes to the views found above.
        bindMonitorService();
        updateStatusViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMonitorService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The plugin is resumed when this screen pauses and suspended again in onResume, so it is
        // suspended only while the screen is in the foreground.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isUpdateDialogShown", updateDialogShown);
        savedInstanceState.putBoolean("isUpdateGoingOn", updateInProgress);
        savedInstanceState.putString("firmwarePath", firmwarePath);
        super.onSaveInstanceState(savedInstanceState);
    }

    // Make sure to dismiss the display alert before shutting down the activity.
    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed and its flag cleared, unless the activity is being recreated and
        // shows it again. updateDialog keeps its reference.
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            // Example: rotating with the dialog open keeps the flag true, so the next onCreate
            // shows the dialog; a stop without a configuration change sets it false.
            updateDialogShown = isChangingConfigurations();
        }
    }

}
