/*
 * Lets the user pick a ".dat" firmware file for one peripheral and hand an update request for it
 * to PeripheralMonitorService. The browse button opens FileBrowserDialog, and onFileSelected
 * records the path and reveals the update button. That button opens a confirm dialog. Confirming
 * pushes a MAC-address-to-UPDATE_FIRMWARE map onto the service's static pendingCommands, then
 * sends a local processQueue broadcast carrying the serial number and file path. The service is
 * bound in onCreate and unbound in onDestroy. The dialog flag, the in-progress flag and the chosen
 * path are saved across recreation and restored at the start of onCreate.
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

/**
 * Screen for submitting a firmware file; the launching intent's extras must carry the device's MAC
 * address and serial number, which are read only when the update is confirmed.
 */
public class RS507FirmwareUpdateActivity extends SessionGuardActivity implements FileBrowserDialog.OnFileSelectedListener {
    public static String TAG = "RS507FirmwareUpdateActivity";

    private EditText firmwareFileEditText;
    private TextView warningTextView;
    private TextView submittedTextView;
    private Button browseButton;
    private Button updateButton;
    private Context context;
    private String firmwarePath;
    private AlertDialog updateDialog;
    /**
     * True while the confirm dialog is open; it is saved in the instance state so a recreated
     * activity reopens the dialog.
     */
    private boolean isUpdateDialogShown;
    /**
     * Set when an update is confirmed and cleared when a new file is chosen; it decides what
     * updateStatusText shows.
     */
    private boolean isUpdateInProgress;
    private Bundle extras;

    private PeripheralMonitorService monitorService = null; // the bound monitor service
    private boolean isServiceBound = false;

    /**
     * Only stores or clears the bound service instance; the update request itself goes through the
     * static queue and a broadcast, not through this reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");

            // get the service instance from the binder
            PeripheralMonitorService.LocalBinder binder = (PeripheralMonitorService.LocalBinder) service;
            monitorService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");
            monitorService = null;
        }
    };

    /**
     * Called at the end of onCreate so that an in-progress state restored after rotation shows the
     * submitted and warning texts again, while a fresh screen shows both texts empty.
     */
    private void updateStatusText() {
        if (isUpdateInProgress) {
            submittedTextView.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
            warningTextView.setText(context.getResources().getString(R.string.firmware_update_warning_text));
        } else {
            submittedTextView.setText("");
            warningTextView.setText("");
        }
    }

    /**
     * The service is started before binding so that it is a started service and does not end when
     * this activity unbinds, which is what happens to a service created only by BIND_AUTO_CREATE.
     */
    private void bindMonitorService() {
        // start service if not already started
        if (!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService")) {
            OnBootReceiver.startMonitorService(this);
        }
        // bind to service
        Intent bindingIntent = new Intent(this, PeripheralMonitorService.class);
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // The flag is set right after the bind request so that onDestroy unbinds exactly once.
        isServiceBound = true;
    }

    private void unbindMonitorService() {
        // unbindService throws for a connection that is not registered, so the flag keeps a second
        // or unpaired call from reaching it.
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it, and both buttons reset
     * isUpdateDialogShown and updateDialog.
     */
    private void showUpdateConfirmDialog() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context, R.style.dialogStyle);
        dlgAlert.setTitle(context.getResources().getString(R.string.firmware_update_title_text));
        dlgAlert.setMessage(context.getResources().getString(R.string.firmware_update_prompt_text));
        dlgAlert.setCancelable(false);
        dlgAlert.setPositiveButton(R.string.rs5000_firmware_update_prompt_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, PeripheralMonitorService.ProfileCommand> deviceMap = new HashMap<>();
                deviceMap.put(extras.getString(AppConstants.macAddress), PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE);
                // The command is queued before the broadcast is sent, so it is already waiting
                // when the processQueue event is delivered.
                PeripheralMonitorService.pendingCommands.push(deviceMap);
                Intent cmd_intent = new Intent(PeripheralMonitorService.commandEventAction);
                cmd_intent.putExtra(AppConstants.event, AppConstants.processQueue);
                cmd_intent.putExtra(AppConstants.serialNumber, extras.getString(AppConstants.serialNumber));
                cmd_intent.putExtra(AppConstants.firmwareFile, firmwarePath);
                LocalBroadcastManager.getInstance(context).sendBroadcast(cmd_intent);
                submittedTextView.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
                warningTextView.setText(context.getResources().getString(R.string.firmware_update_warning_text));
                // Hiding the button and clearing the path means the same file cannot be submitted
                // twice without choosing it again in the browser.
                updateButton.setVisibility(View.GONE);
                updateButton.setEnabled(false);
                updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
                updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
                updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
                updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
                firmwarePath = "";
                firmwareFileEditText.setText("");
                firmwareFileEditText.setHint(context.getResources().getString(R.string.firmware_browse_hint));
                isUpdateDialogShown = false;
                updateDialog = null;
                // Kept in the instance state so the submitted and warning texts survive a
                // configuration change.
                isUpdateInProgress = true;
            }
        }).setNegativeButton(R.string.rs5000_firmware_update_prompt_decline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                isUpdateDialogShown = false;
                updateDialog = null;
            }
        });

        // The reference is kept so that onStop can dismiss the dialog if it is still showing.
        updateDialog = dlgAlert.create();
        updateDialog.show();
        isUpdateDialogShown = true;
    }

    @Override
    public void onFileSelected(File file) {
        // The extension check ignores case, so "FW.DAT" is accepted, while "fw.bin" is ignored
        // with no change to the screen.
        if (file.getName().toLowerCase().endsWith(".dat")) {
            firmwarePath = file.getAbsolutePath();
            firmwareFileEditText.setText(file.getAbsolutePath());
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(true);
            updateButton.setTextColor(context.getResources().getColor(R.color.zebraBlack));
            updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraYellow));
            warningTextView.setText("");
            submittedTextView.setText("");
            isUpdateInProgress = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.MyMaterialTheme);
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.applyOrientation(this);
        context = this;
        // The restored dialog only touches views when a button is clicked, and by then the rest of
        // onCreate has assigned them.
        if (savedInstanceState != null) {
            isUpdateDialogShown = savedInstanceState.getBoolean("isUpdateDialogShown", false);
            isUpdateInProgress = savedInstanceState.getBoolean("isUpdateGoingOn", false);
            firmwarePath = savedInstanceState.getString("firmwarePath");
            if (isUpdateDialogShown) {
                showUpdateConfirmDialog();
            }
        }

        extras = getIntent().getExtras();

        setContentView(R.layout.activity_rs5000_firmware_update);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);        // disable activity title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);       // enable back button
        warningTextView = findViewById(R.id.warning_textview);
        submittedTextView = findViewById(R.id.submitted_textview);

        firmwareFileEditText = findViewById(R.id.FirmwareFileEditText);
        // With TYPE_NULL no keyboard input reaches the field, so its text only ever comes from
        // onFileSelected.
        firmwareFileEditText.setInputType(InputType.TYPE_NULL);

        // setup update button listener
        updateButton = findViewById(R.id.update_button);
        // The button stays hidden and disabled until onFileSelected accepts a ".dat" file.
        updateButton.setVisibility(View.GONE);
        updateButton.setEnabled(false);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpdateConfirmDialog();
            }
        });

        // setup browse button listener
        browseButton = findViewById(R.id.browse_button);
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FileBrowserDialog(RS507FirmwareUpdateActivity.this)
                        .setOnFileSelectedListener(RS507FirmwareUpdateActivity.this)
                        .show();
            }
        });

        bindMonitorService();
        updateStatusText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindMonitorService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause calls sendResumePlugin and each resume calls sendSuspendPlugin, so the two
        // calls alternate with the activity's foreground state.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("isUpdateDialogShown", isUpdateDialogShown);
        // The key "isUpdateGoingOn" must match the one read in onCreate.
        savedInstanceState.putBoolean("isUpdateGoingOn", isUpdateInProgress);
        savedInstanceState.putString("firmwarePath", firmwarePath);
        super.onSaveInstanceState(savedInstanceState);
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
            // The dialog is dismissed so that its window is not left attached to a stopped
            // activity. The flag stays true only for a configuration change, so the dialog
            // reappears after rotation but not when the user leaves the screen.
            isUpdateDialogShown = isChangingConfigurations();
        }
    }

}
