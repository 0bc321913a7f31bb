/*
 * Lets the user pick a firmware file and queue a firmware update for the scanner whose MAC address
 * and serial number arrive in the launch extras. Browse opens a file dialog; choosing a .dat file
 * reveals the update button, which opens a confirmation dialog. Confirming pushes an
 * UPDATE_FIRMWARE command keyed by the MAC address onto PeripheralMonitorService.pendingCommands.
 * It then sends a local broadcast asking the service to process its queue, carrying the serial
 * number and file path. The dialog and progress flags and the chosen path are saved across
 * recreation, so onStop can dismiss the dialog and onCreate can show it again.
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
 * This class handles the activity that is launched from the {@link DS8178DetailActivity}
 * when an update of the firmware is to be performed.
 *
 * The update request is queued and handed over to {@link PeripheralMonitorService}.
 *
 */
public class DS8178FirmwareUpdateActivity extends SessionGuardActivity implements FileBrowserDialog.OnFileSelectedListener {

    /** Activity-specific debugging tag */
    public static String TAG = DS8178FirmwareUpdateActivity.class.getSimpleName();


    /**
     * Set to this activity in onCreate and used for resources and the local broadcast manager.
     */
    Context context;
    /** Warning display while a firmware update is in progress */
    TextView warningView;

    /** Update submitted view */
    TextView submittedView;

    /** Path to the selected firmware update file */
    EditText firmwareField;

    /** Button object representing the update button */
    Button updateButton;

    /** Button object representing the browse button */
    Button browseButton;

    /** Variable representing the firmware file path */
    String firmwarePath;

    /** Intent extras passed in from the intent's creation */
    Bundle intentExtras;

    private PeripheralMonitorService monitorService = null;

    /**
     * Set once bindService is called so onDestroy unbinds only after a bind request.
     */
    private boolean bound = false;

    /** Object for firmware update prompting dialog */
    private AlertDialog updateDialog;

    /** Boolean flag indicating whether a firmware update is in progress */
    private boolean updateInProgress;

    /** Boolean flag indicating whether the firmware update prompting dialog is being displayed */
    private boolean dialogShowing;


    /**
     * Called at the end of onCreate, so when updateInProgress was restored as true the submitted
     * and warning texts return after recreation; otherwise both are emptied.
     */
    private void refreshStatusViews()
    {
        if (updateInProgress)
        {
            submittedView.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
            warningView.setText(context.getResources().getString(R.string.firmware_update_warning_text));
        }
        else
        {
            submittedView.setText("");
            warningView.setText("");
        }
    }


    /** ServiceConnection */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");

            // The cast requires the bound service to return PeripheralMonitorService.LocalBinder.
            PeripheralMonitorService.LocalBinder binder = (PeripheralMonitorService.LocalBinder) service;
            monitorService = binder.getService();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");
            monitorService = null;
        }
    };

    /** Bind a connection to the monitor service */
    private void bindMonitorService() {
        // If the running check fails, OnBootReceiver.startMonitorService is called before binding;
        // BIND_AUTO_CREATE also creates the service on bind if needed.
        if(!OnBootReceiver.isServiceRunning(
                this,
                "com.symbol.devicecentral.PeripheralMonitorService")) {
            OnBootReceiver.startMonitorService(this);
        }
        Intent monitorServiceIntent = new Intent(this, PeripheralMonitorService.class);

        bindService(monitorServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        bound = true;
    }

    /** Unbind secondary connection to monitor service */
    private void unbindMonitorService() {

        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so only its two buttons or onStop
     * dismiss it. dialogShowing is set after show so onSaveInstanceState can record it.
     */
    private void showUpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogStyle);
        builder.setTitle(context.getResources().getString(R.string.firmware_update_title_text));
        builder.setMessage(context.getResources().getString(R.string.firmware_update_prompt_text))
                .setCancelable(false)
                .setPositiveButton(R.string.rs6000_firmware_update_prompt_confirm, new DialogInterface.OnClickListener() {
                    // The command is pushed onto the shared static queue before the broadcast
                    // below, so the queue already holds it when the service is asked to process
                    // it.
                    public void onClick(DialogInterface dialog, int id) {
                        //setup the firmware update process
                        HashMap<String, PeripheralMonitorService.ProfileCommand> command = new HashMap<>();
                        command.put(
                                intentExtras.getString(AppConstants.macAddress),
                                PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE);
                        PeripheralMonitorService.pendingCommands.push(command);

                        // firmwarePath is copied into the intent here, before it is emptied
                        // further down, so the broadcast still carries the chosen file.
                        Intent intent = new Intent(PeripheralMonitorService.commandEventAction);
                        intent.putExtra(
                                AppConstants.event,
                                AppConstants.processQueue);
                        intent.putExtra(
                                AppConstants.serialNumber,
                                intentExtras.getString(AppConstants.serialNumber));
                        intent.putExtra(
                                AppConstants.firmwareFile,
                                firmwarePath);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                        submittedView.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
                        warningView.setText(context.getResources().getString(R.string.firmware_update_warning_text));

                        // Hiding and disabling the button stops the same file from being submitted
                        // again; onFileSelected shows and enables it only after another .dat file
                        // is picked.
                        updateButton.setVisibility(View.GONE);
                        updateButton.setEnabled(false);
                        updateButton.setTextColor(
                                context.getResources().getColor(
                                        R.color.zebraGray));
                        updateButton.setBackgroundColor(
                                context.getResources().getColor(
                                        R.color.zebraLiteGray));
                        updateButton.setTextColor(
                                context.getResources().getColor(
                                        R.color.zebraGray));
                        updateButton.setBackgroundColor(
                                context.getResources().getColor(
                                        R.color.zebraLiteGray));

                        // Emptied after the broadcast; since onSaveInstanceState saves
                        // firmwarePath, a recreated activity starts with no path.
                        firmwarePath="";
                        firmwareField.setText("");
                        firmwareField.setHint(context.getResources().getString(R.string.firmware_browse_hint));

                        dialogShowing = false;
                        updateDialog = null;
                        // Marks the update as submitted, so refreshStatusViews restores the
                        // submitted and warning texts if the activity is recreated.
                        updateInProgress = true;
                    }
                })
                .setNegativeButton(R.string.rs6000_firmware_update_prompt_decline, new DialogInterface.OnClickListener() {
                    // Declining queues nothing and only clears the dialog flags.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        dialogShowing = false;
                        updateDialog = null;
                    }
                });

        // Kept in a field so onStop can dismiss it if it is still showing.
        updateDialog = builder.create();
        updateDialog.show();

        dialogShowing = true;
    }


    @Override
    public void onFileSelected(File file)
    {
        // Accepts a name ending in ".dat", in any case. Other files are ignored without feedback.
        if (
                file.getName().toLowerCase().endsWith(".dat"))
        {
            // This path is what the confirm handler sends to the service. Selecting a file also
            // clears the status texts and updateInProgress, so a new selection after a submit
            // resets the screen.
            firmwarePath = file.getAbsolutePath();
            firmwareField.setText(file.getAbsolutePath());
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(true);
            updateButton.setTextColor(
                    context.getResources().getColor(R.color.zebraBlack));
            updateButton.setBackgroundColor(
                    context.getResources().getColor(R.color.zebraYellow));
            warningView.setText("");
            submittedView.setText("");
            updateInProgress = false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme applies to the views created afterwards.
        setTheme(R.style.MyMaterialTheme);
        super.onCreate(savedInstanceState);
        ScreenOrientationHelper.applyOrientation(this);
        context = this;
        // Restores dialog and progress flags and the chosen file saved by onSaveInstanceState. The
        // flags default to false on a fresh start.
        if (savedInstanceState != null)
        {
            dialogShowing = savedInstanceState.getBoolean("isUpdateDialogShown", false);
            updateInProgress = savedInstanceState.getBoolean("isUpdateGoingOn", false);
            firmwarePath = savedInstanceState.getString("firmwarePath");

            if (dialogShowing)
            {
                // Shown before setContentView and before intentExtras is assigned; its confirm
                // handler reads those only when clicked, by which time onCreate has finished.
                showUpdateDialog();
            }
        }

        intentExtras = getIntent().getExtras();

        setContentView(R.layout.activity_rs6000_firmware_update);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        warningView = findViewById(R.id.warning_textview);
        submittedView = findViewById(R.id.submitted_textview);
        firmwareField = findViewById(R.id.FirmwareFileEditText);
        firmwareField.setInputType(InputType.TYPE_NULL); //disable keyboard popping up every time it is clicked
        updateButton = findViewById(R.id.update_button);
        // Starts hidden and disabled; only onFileSelected with a .dat file makes it usable.
        updateButton.setVisibility(View.GONE);
        updateButton.setEnabled(false);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUpdateDialog();
            }
        });
        browseButton = findViewById(R.id.browse_button);
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new file dialog is built on each click, and this activity receives the chosen
                // file through onFileSelected.
                new FileBrowserDialog(DS8178FirmwareUpdateActivity.this)
                        .setOnFileSelectedListener(DS8178FirmwareUpdateActivity.this)
                        .show();
            }
        });

        bindMonitorService();
        // Runs after the views are found, because it writes to submittedView and warningView.
        refreshStatusViews();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Guarded by bound inside, so calling it is harmless when no bind was requested.
        unbindMonitorService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            //action up
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the suspend call made in onResume, so the suspend lasts only while this screen is
        // in the foreground.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
    }
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read back in onCreate.
        outState.putBoolean("isUpdateDialogShown", dialogShowing);
        outState.putBoolean("isUpdateGoingOn", updateInProgress);
        outState.putString("firmwarePath", firmwarePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // A dialog still showing when the activity stops is dismissed here, and its flag is
        // cleared unless the activity is being recreated and shows it again.
        if (updateDialog != null)
        {
            if (updateDialog.isShowing())
            {
                updateDialog.dismiss();
                dialogShowing=isChangingConfigurations();
            }

        }
    }
}
