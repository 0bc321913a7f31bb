/*
 * Each confirmed update builds a one-entry map from the launch MAC address to UPDATE_FIRMWARE and
 * pushes it onto PeripheralMonitorService.pendingCommands. It then sends a local broadcast on
 * commandEventAction carrying a processQueue event, the serial number and the chosen file path. A
 * valid file pick in onFileSelected makes the update button visible, and the button opens
 * showUpdateDialog. The dialog callbacks, onStop and the saved state share three fields:
 * firmwarePath, updateDialogShown and updateGoingOn. The service is bound in onCreate and unbound
 * in onDestroy, and this code only stores the binder's service reference.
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
 * Lets the user pick a firmware file and queue an UPDATE_FIRMWARE command for the peripheral whose
 * MAC address came in the launch extras. Whether the confirm dialog was open, the chosen file and
 * whether an update was submitted survive recreation through the saved instance state.
 */
public class RS5100FirmwareUpdateActivity extends SessionGuardActivity implements FileBrowserDialog.OnFileSelectedListener {

    public static String logTag = "RS5100FirmwareUpdateActivity";
    Context context;
    Bundle extras;
    TextView warningTextView;
    TextView submittedTextView;
    EditText firmwareFileEditText;
    Button updateButton;
    Button browseButton;
    /**
     * Holds the absolute path from the last accepted pick. It is cleared to "" after a submit, and
     * it is null when restored state had no such key.
     */
    String firmwarePath;
    /**
     * Set right after bindService is called, so onDestroy unbinds only after a bind was made, and
     * at most once.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment the dialog is shown until either of its buttons is pressed. onStop
     * keeps it true only across a configuration change, so onCreate can rebuild the dialog.
     */
    private boolean updateDialogShown;
    private AlertDialog updateDialog;

    private PeripheralMonitorService peripheralService = null;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            PeripheralMonitorService.log(logTag, "PeripheralMonitorService - onServiceConnected");
            peripheralService = ((PeripheralMonitorService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(logTag, "PeripheralMonitorService - onServiceDisconnected");
            peripheralService = null;
        }
    };
    /**
     * Becomes true on confirm and false on the next accepted file pick. It drives the submitted
     * and warning texts in refreshStatusViews.
     */
    private boolean updateGoingOn;

    @Override
    public void onFileSelected(File file) {
        // Only a name ending in ".dat", in any case, is accepted. A rejected pick leaves the
        // earlier selection and button state as they were.
        if (file.getName().toLowerCase().endsWith(".dat")) {
            // The stored path and the read-only field both get the absolute path. The button is
            // then shown and enabled, and the status texts and updateGoingOn are reset so that a
            // new submission can follow.
            firmwarePath = file.getAbsolutePath();
            firmwareFileEditText.setText(file.getAbsolutePath());
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(true);
            updateButton.setTextColor(context.getResources().getColor(R.color.zebraBlack));
            updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraYellow));
            warningTextView.setText("");
            submittedTextView.setText("");
            updateGoingOn = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the theme
        setTheme(R.style.MyMaterialTheme);

        super.onCreate(savedInstanceState);

        // Apply orientation
        ScreenOrientationHelper.applyOrientation(this);

        context = this;

        if (savedInstanceState != null) {
            // Check whether the update dialog is still visible.
            updateDialogShown = savedInstanceState.getBoolean("isUpdateDialogShown", false);
            // Check if firmware update is going on.
            updateGoingOn = savedInstanceState.getBoolean("isUpdateGoingOn", false);
            // The chosen firmware file, which the restored dialog's confirm sends.
            firmwarePath = savedInstanceState.getString("firmwarePath");
            // The dialog is rebuilt before the layout and extras are set. Its confirm handler only
            // reads views and extras when it is clicked, and by then the rest of onCreate has
            // filled them.
            if (updateDialogShown) {
                showUpdateDialog();
            }
        }

        extras = getIntent().getExtras();

        setContentView(R.layout.activity_rs6000_firmware_update);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        warningTextView = findViewById(R.id.warning_textview);
        submittedTextView = findViewById(R.id.submitted_textview);

        firmwareFileEditText = findViewById(R.id.FirmwareFileEditText);
        // With no input type the field accepts no typing and only shows the path that the browse
        // dialog sets.
        firmwareFileEditText.setInputType(InputType.TYPE_NULL);

        updateButton = findViewById(R.id.update_button);
        // The button starts hidden and disabled, and only onFileSelected shows it. After
        // recreation it stays hidden even when a path was restored, though a restored dialog can
        // still submit that path.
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
                // The dialog reports a pick back through onFileSelected on this activity.
                new FileBrowserDialog(RS5100FirmwareUpdateActivity.this)
                        .setOnFileSelectedListener(RS5100FirmwareUpdateActivity.this)
                        .show();
            }
        });


        bindPeripheralService();
        // Runs after the views exist and uses the restored updateGoingOn, so a submitted update
        // keeps its texts after a rotation.
        refreshStatusViews();
    }

    private void refreshStatusViews() {
        // Check if firmware update is going on.
        if (updateGoingOn) {
            submittedTextView.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
            warningTextView.setText(context.getResources().getString(R.string.firmware_update_warning_text));
        } else {
            submittedTextView.setText("");
            warningTextView.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The serviceBound guard keeps unbindService from running when no bind was made.
        unbindPeripheralService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the suspend call in onResume, so the plugin stays suspended only while this
        // screen is in the foreground.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save update dialog state.
        outState.putBoolean("isUpdateDialogShown", updateDialogShown);
        // Save if firmware update is going on.
        outState.putBoolean("isUpdateGoingOn", updateGoingOn);
        // Save the chosen firmware file.
        outState.putString("firmwarePath", firmwarePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag stays set only when the activity is being recreated, so the dialog is rebuilt
        // after a configuration change whether the platform saves state before or after onStop.
        if ((updateDialog != null) && updateDialog.isShowing()) {
            updateDialog.dismiss();
            updateDialogShown = isChangingConfigurations();
        }
    }

    private void bindPeripheralService() {
        // The service is started first when it is not running. The bind then uses
        // BIND_AUTO_CREATE.
        if (!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService")) {
            // Start the service if it is not running
            OnBootReceiver.startMonitorService(this);
        }
        Intent intent = new Intent(this, PeripheralMonitorService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    private void unbindPeripheralService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void showUpdateDialog() {
        // The dialog is built as non-cancelable, so only its two buttons close it, and each button
        // clears the dialog state.
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.dialogStyle);
        builder.setTitle(context.getResources().getString(R.string.firmware_update_title_text));
        builder.setMessage(context.getResources().getString(R.string.firmware_update_prompt_text))
                .setCancelable(false)
                .setPositiveButton(R.string.rs6000_firmware_update_prompt_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        HashMap<String, PeripheralMonitorService.ProfileCommand> command = new HashMap<>();
                        // The MAC address travels only as the map key in the queued command, not
                        // in the broadcast.
                        command.put(extras.getString(AppConstants.macAddress), PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE);
                        // The command is queued before the broadcast that asks for the queue to be
                        // processed is sent.
                        PeripheralMonitorService.pendingCommands.push(command);
                        Intent intent = new Intent(PeripheralMonitorService.commandEventAction);
                        intent.putExtra(AppConstants.event, AppConstants.processQueue);
                        intent.putExtra(AppConstants.serialNumber, extras.getString(AppConstants.serialNumber));
                        // The path is read into the intent here, before it is cleared further
                        // down. Clearing it first would send an empty file name.
                        intent.putExtra(AppConstants.firmwareFile, firmwarePath);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        submittedTextView.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
                        warningTextView.setText(context.getResources().getString(R.string.firmware_update_warning_text));
                        // The button is hidden and disabled, so another submission needs a new
                        // file pick.
                        updateButton.setVisibility(View.GONE);
                        updateButton.setEnabled(false);
                        updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
                        updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
                        updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
                        updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
                        firmwarePath = "";
                        firmwareFileEditText.setText("");
                        firmwareFileEditText.setHint(context.getResources().getString(R.string.firmware_browse_hint));
                        // Clearing these keeps onStop and onSaveInstanceState from rebuilding a
                        // dialog that was already answered.
                        updateDialogShown = false;
                        updateDialog = null;
                        // Choosing a new file sets this back to false; until then the submitted
                        // text comes back on recreation.
                        updateGoingOn = true;
                    }
                })
                .setNegativeButton(R.string.rs6000_firmware_update_prompt_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        updateDialogShown = false;
                        updateDialog = null;
                    }
                });
        updateDialog = builder.create();
        updateDialog.show();
        // The flag is set after show, so onSaveInstanceState records the dialog as open until a
        // button clears it.
        updateDialogShown = true;
    }
}
