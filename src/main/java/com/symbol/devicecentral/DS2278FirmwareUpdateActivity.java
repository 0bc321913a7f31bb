/*
 * Lets the user pick a firmware file and submit an update for one scanner, identified by the MAC
 * and serial number in the launching intent. The browse button opens a FileBrowserDialog. A
 * selection ending in ".dat" reveals the update button, which opens a confirmation dialog.
 * Confirming pushes an UPDATE_FIRMWARE command keyed by MAC onto the service's shared
 * pendingCommands and broadcasts a processQueue event carrying the serial number and file path.
 * dialogShown, updateInProgress and firmwarePath are saved across recreation, so an open prompt
 * reappears and the submitted text stays.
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

public class DS2278FirmwareUpdateActivity extends SessionGuardActivity implements FileBrowserDialog.OnFileSelectedListener {
    public static String TAG = "DS2278FirmwareUpdateActivity";
    Context context;
    TextView warningText;
    TextView submittedText;
    Button browseButton;
    Button updateButton;
    Bundle extras;
    EditText firmwareFileField;
    String firmwarePath;
    private AlertDialog dialog;
    private PeripheralMonitorService monitorService = null;
    private boolean bound = false;
    /**
     * True while the confirmation dialog is open; it is saved so onCreate can reopen the dialog.
     */
    private boolean dialogShown;
    /**
     * True from confirmation until a new valid file is picked; it drives the two status texts.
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
        public void onServiceDisconnected(ComponentName name) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");

            monitorService = null;
        }
    };

    /**
     * Called at the end of onCreate, so the submitted and warning messages reappear after
     * recreation when an update was already sent.
     */
    private void updateStatusText() {
        if (updateInProgress) {
            submittedText.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
            warningText.setText(context.getResources().getString(R.string.firmware_update_warning_text));
        }
        else {
            submittedText.setText("");
            warningText.setText("");
        }
    }

    private void bindToService() {
        if (!OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService")) {
            OnBootReceiver.startMonitorService(this);
        }
        Intent serviceIntent = new Intent(this, PeripheralMonitorService.class);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    private void unbindFromService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * The dialog is non-cancelable, so it closes only through its two buttons or a dismiss from
     * onStop. Its listeners read extras, firmwarePath and the views when clicked, not when the
     * dialog is built.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogStyle);
        builder.setTitle(context.getResources().getString(R.string.firmware_update_title_text));
        builder.setMessage(context.getResources().getString(R.string.firmware_update_prompt_text))
                .setCancelable(false)
                .setPositiveButton(R.string.rs6000_firmware_update_prompt_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Builds a one-entry map from MAC to command and pushes it before sending
                        // the broadcast that asks for the queue to be processed.
                        HashMap<String, PeripheralMonitorService.ProfileCommand> queuedCmd = new HashMap<>();
                        queuedCmd.put(extras.getString(AppConstants.macAddress), PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE);
                        PeripheralMonitorService.pendingCommands.push(queuedCmd);
                        Intent intent = new Intent(PeripheralMonitorService.commandEventAction);
                        intent.putExtra(AppConstants.event, AppConstants.processQueue);
                        // The serial number and file path travel in the broadcast; the queued map
                        // carries only the MAC and the command.
                        intent.putExtra(AppConstants.serialNumber, extras.getString(AppConstants.serialNumber));
                        intent.putExtra(AppConstants.firmwareFile, firmwarePath);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        submittedText.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
                        warningText.setText(context.getResources().getString(R.string.firmware_update_warning_text));
                        // Hides and disables the button so the same selection cannot be submitted
                        // again; a new valid file in onFileSelected shows it again.
                        updateButton.setVisibility(View.GONE);
                        updateButton.setEnabled(false);
                        updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
                        updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
                        updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray)); // disabled -- gray
                        updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));
                        // Clears the chosen path and the field, so the next update needs a fresh
                        // file choice.
                        firmwarePath = "";
                        firmwareFileField.setText("");
                        firmwareFileField.setHint(context.getResources().getString(R.string.firmware_browse_hint));
                        dialogShown = false;
                        dialog = null;
                        // Saved in onSaveInstanceState, so the status texts survive recreation.
                        updateInProgress = true;
                    }
                })
                .setNegativeButton(R.string.rs6000_firmware_update_prompt_decline, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Setting dialog to null leaves onStop nothing to dismiss, and dialogShown
                        // stays false.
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
        // Only a name ending in ".dat", in any case, is accepted. A rejected file leaves the field
        // and the button unchanged.
        if (file.getName().toLowerCase().endsWith(".dat")) {
            // For example, "FW.DAT" lowercases to "fw.dat" and is accepted. The absolute path is
            // kept for the broadcast and shown in the field, and resetting updateInProgress and
            // the status texts lets a new submission follow an earlier one.
            firmwarePath = file.getAbsolutePath();
            firmwareFileField.setText(file.getAbsolutePath());
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(true);
            updateButton.setTextColor(context.getResources().getColor(R.color.zebraBlack)); //enabled -- black
            updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraYellow)); //yellow

            warningText.setText("");
            submittedText.setText("");
            updateInProgress = false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the views are created.
        this.setTheme(R.style.MyMaterialTheme);
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.applyOrientation(this);
        context = this;
        // Saved state exists only for a recreated activity. Reopening the dialog before the layout
        // exists works because its buttons read extras and views only when clicked, after onCreate
        // has set them.
        if (savedInstanceState != null) {
            dialogShown = savedInstanceState.getBoolean("isUpdateDialogShown", false);
            //Auto launch update prompt if onSaved is called with it showing prior
            updateInProgress = savedInstanceState.getBoolean("isUpdateGoingOn", false);
            firmwarePath = savedInstanceState.getString("firmwarePath");
            if (dialogShown) showUpdateDialog();
        }
        extras = getIntent().getExtras();
        setContentView(R.layout.activity_rs6000_firmware_update);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        warningText = findViewById(R.id.warning_textview);
        submittedText = findViewById(R.id.submitted_textview);
        firmwareFileField = findViewById(R.id.FirmwareFileEditText);
        // TYPE_NULL blocks typing, so the path can only come from the file browser.
        firmwareFileField.setInputType(InputType.TYPE_NULL);

        // Stays hidden and disabled until a .dat file is chosen.
        updateButton = findViewById(R.id.update_button);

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
                FileBrowserDialog browser = new FileBrowserDialog(DS2278FirmwareUpdateActivity.this)
                        .setOnFileSelectedListener(DS2278FirmwareUpdateActivity.this);
                browser.show();

            }
        });
        // The binding is undone in onDestroy through the bound flag.
        bindToService();
        updateStatusText();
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
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resumes the plugin suspended in onResume, so it is suspended only while this screen is
        // in front.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing clears dialogShown unless the activity is being recreated, so the dialog is
        // restored after a configuration change even where state is saved after this ran.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialogShown = isChangingConfigurations();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("isUpdateDialogShown", dialogShown);
        outState.putBoolean("isUpdateGoingOn", updateInProgress);
        outState.putString("firmwarePath", firmwarePath);
        super.onSaveInstanceState(outState);
    }
}
