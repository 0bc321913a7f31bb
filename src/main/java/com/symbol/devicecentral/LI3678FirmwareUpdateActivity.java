/*
 * Lets the user choose a ".dat" firmware file for one device named in the launch extras and, after
 * a confirmation dialog, submits it for update. The browse button opens a FileBrowserDialog, and
 * onFileSelected reveals and enables the update button. That button opens showUpdateDialog, whose
 * confirm handler pushes an UPDATE_FIRMWARE command, keyed by the device's MAC address, onto
 * PeripheralMonitorService's static pendingCommands. It then broadcasts a processQueue event
 * carrying the serial number and file path. The dialog-visible flag, the in-progress flag and the
 * path go through the saved-instance bundle, and the monitor service is bound in onCreate and
 * unbound in onDestroy.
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

public class LI3678FirmwareUpdateActivity extends SessionGuardActivity implements FileBrowserDialog.OnFileSelectedListener
{
    /**
     * Used as the log tag in the service-connection callbacks.
     */
    public static String TAG = LI3678FirmwareUpdateActivity.class.getSimpleName();

    // firmware update UI related
    private boolean updateDialogShown;
    /**
     * Set true when an update is confirmed and false when a new ".dat" file is chosen;
     * refreshStatusText reads it to decide which status texts to show.
     */
    private boolean updateInProgress;
    private AlertDialog updateDialog;
    String firmwarePath;
    EditText firmwarePathEdit;
    TextView warningText;
    TextView submittedText;
    Button updateButton;
    Button browseButton;

    // extra bundle
    Bundle launchExtras;

    /**
     * Shows the submitted and warning texts only while updateInProgress is true, and blanks both
     * otherwise. onCreate calls it last, so a recreated activity shows the texts again for an
     * update submitted before recreation.
     */
    private void refreshStatusText() {
        if(updateInProgress) {
            submittedText.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
            warningText.setText(context.getResources().getString(R.string.firmware_update_warning_text));
        }
        else {
            submittedText.setText("");
            warningText.setText("");
        }
    }

    // service binding
    private PeripheralMonitorService monitorService = null;
    private boolean serviceBound = false;
    /**
     * The LocalBinder handed to onServiceConnected is cast to reach the service instance;
     * monitorService goes back to null when the connection drops.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceConnected");

            // cast the IBinder and get MonitorService instance
            final PeripheralMonitorService.LocalBinder binder = (PeripheralMonitorService.LocalBinder) service;
            monitorService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            PeripheralMonitorService.log(TAG, "PeripheralMonitorService - onServiceDisconnected");

            monitorService = null;
        }
    };


    Context context;

    /**
     * Starts the monitor service first if it is not already running, then binds with
     * BIND_AUTO_CREATE.
     */
    private void bindMonitorService()
    {
        // first check if monitor service is running
        boolean serviceStarted = OnBootReceiver.isServiceRunning(this, "com.symbol.devicecentral.PeripheralMonitorService");

        if (!serviceStarted)
            OnBootReceiver.startMonitorService(this);

        // bind Monitor Service
        Intent svcIntent = new Intent(this, PeripheralMonitorService.class);
        bindService(svcIntent, serviceConnection, BIND_AUTO_CREATE);
        // Marks the binding so that unbindMonitorService knows it has something to release.
        serviceBound = true;
    }

    private void unbindMonitorService()
    {
        // Guard so unbindService runs only for a binding this activity made, and only once, since
        // the flag is cleared straight after.
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }


    // asks the user to confirm the firmware update before it is queued
    private void showUpdateDialog() {
        // context is assigned in onCreate before the restore branch that can call this method, so
        // it is set on every path that reaches here.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogStyle);
        builder.setTitle(context.getResources().getString(R.string.firmware_update_title_text));
        // Not cancelable, so the dialog closes only through its two buttons, which both clear
        // updateDialogShown and updateDialog, or through onStop.
        builder.setMessage(context.getResources().getString(R.string.firmware_update_prompt_text)).setCancelable(false)
                .setPositiveButton(R.string.rs6000_firmware_update_prompt_confirm, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        // add update firmware command for the device
                        HashMap<String, PeripheralMonitorService.ProfileCommand> command = new HashMap<>();

                        // The map holds a single entry whose key is the device's MAC address from
                        // the launch extras.
                        command.put(launchExtras.getString(AppConstants.macAddress), PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE);
                        // The command is pushed onto the shared static queue before the
                        // processQueue broadcast is sent.
                        PeripheralMonitorService.pendingCommands.push(command);

                        // broadcast event to PeripheralMonitorService
                        Intent actionIntent = new Intent(PeripheralMonitorService.commandEventAction);
                        actionIntent.putExtra(AppConstants.event, AppConstants.processQueue);
                        actionIntent.putExtra(AppConstants.serialNumber, launchExtras.getString(AppConstants.serialNumber));
                        // The path sent here is the one chosen before confirmation; it is cleared
                        // a few lines below.
                        actionIntent.putExtra(AppConstants.firmwareFile, firmwarePath);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(actionIntent);

                        // update submitted text
                        submittedText.setText(context.getResources().getString(R.string.firmware_update_submitted_text));
                        warningText.setText(context.getResources().getString(R.string.firmware_update_warning_text));
                        updateButton.setVisibility(View.GONE);
                        updateButton.setEnabled(false);
                        updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
                        updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));

                        // set UI button state
                        updateButton.setTextColor(context.getResources().getColor(R.color.zebraGray));
                        updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraLiteGray));

                        // Clearing the path and hiding the button means a further update needs a
                        // fresh file selection through onFileSelected.
                        firmwarePath = "";
                        firmwarePathEdit.setText("");
                        firmwarePathEdit.setHint(context.getResources().getString(R.string.firmware_browse_hint));

                        updateDialogShown = false;
                        updateDialog = null;
                        // Kept through onSaveInstanceState, so after recreation refreshStatusText
                        // shows the submitted and warning texts again.
                        updateInProgress = true;
                    }
                })
                .setNegativeButton(R.string.rs6000_firmware_update_prompt_decline, new DialogInterface.OnClickListener()
                {
                    public void onClick(final DialogInterface dialog, final int id)
                    {
                        dialog.cancel();
                        // With both fields cleared, onStop has no dialog to dismiss and a
                        // recreation will not re-show the prompt.
                        updateDialogShown = false;
                        updateDialog = null;

                    }
                });
        // The reference is kept so that onStop can dismiss a dialog that is still showing.
        updateDialog = builder.create();
        updateDialog.show();
        updateDialogShown = true;
    }


    @Override
    public void onFileSelected(File file) {
        // A path is accepted only if its name ends in ".dat", in any case. Any other selection
        // leaves the path, the texts and the button unchanged.
        if(file.getName().toLowerCase().endsWith(".dat")) {
            firmwarePath = file.getAbsolutePath();
            firmwarePathEdit.setText(file.getAbsolutePath());
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setEnabled(true);
            updateButton.setTextColor(context.getResources().getColor(R.color.zebraBlack));
            updateButton.setBackgroundColor(context.getResources().getColor(R.color.zebraYellow));
            warningText.setText("");
            submittedText.setText("");
            // A new valid selection starts over, so a recreation no longer restores the submitted
            // texts.
            updateInProgress = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created
        // afterwards.
        setTheme(R.style.MyMaterialTheme);
        super.onCreate(savedInstanceState);

        ScreenOrientationHelper.applyOrientation(this);

        // Save off reference to our context.
        this.context = this;

        // restore instance state
        if (savedInstanceState != null)
        {
            // These keys match the ones written in onSaveInstanceState. A dialog that was showing
            // is re-shown straight away, and its button handlers only touch the views once they
            // are clicked, which is after onCreate has assigned them.
            updateDialogShown = savedInstanceState.getBoolean("isUpdateDialogShown", false);
            updateInProgress = savedInstanceState.getBoolean("isUpdateGoingOn", false);
            firmwarePath = savedInstanceState.getString("firmwarePath");

            // re-show dialog prompt
            if (updateDialogShown)
                showUpdateDialog();
        }

        // get extras
        launchExtras = getIntent().getExtras();

        setContentView(R.layout.activity_rs6000_firmware_update);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        warningText = findViewById(R.id.warning_textview);
        submittedText = findViewById(R.id.submitted_textview);

        firmwarePathEdit = findViewById(R.id.FirmwareFileEditText);
        // TYPE_NULL blocks keyboard entry, so the path can only come from the file browser.
        firmwarePathEdit.setInputType(InputType.TYPE_NULL);

        updateButton = findViewById(R.id.update_button);
        // Hidden and disabled until a ".dat" file is selected.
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
            public void onClick(View v) {
                // A fresh browser dialog is made on each click, with this activity as its
                // selection listener.
                FileBrowserDialog fileBrowser = new FileBrowserDialog(LI3678FirmwareUpdateActivity.this);
                fileBrowser.setOnFileSelectedListener(LI3678FirmwareUpdateActivity.this);
                fileBrowser.show();
            }
        });

        // bind monitor service
        bindMonitorService();

        // Runs after the text views are found, because it writes to both of them.
        refreshStatusText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the binding made in onCreate; the serviceBound guard makes this a no-op if no
        // binding was recorded.
        unbindMonitorService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        switch(id)
        {
            // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Paired with sendSuspendPlugin in onResume.
        DataWedgeHelper.sendResumePlugin(getApplicationContext());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Sent each time the activity returns to the foreground, and undone in onPause.
        DataWedgeHelper.sendSuspendPlugin(getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Written before super so both flags and the path are in the bundle that onCreate reads
        // back.
        outState.putBoolean("isUpdateDialogShown", updateDialogShown);
        outState.putBoolean("isUpdateGoingOn", updateInProgress);
        outState.putString("firmwarePath", firmwarePath);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // cancel dialog prompt when app is going into the background
        if( updateDialog != null
            && updateDialog.isShowing())
        {
            // Dismissing in onStop keeps the dialog from staying attached while the activity is in
            // the background. Clearing the flag stops a later recreation from re-showing it; it is
            // kept when the activity is being recreated for a configuration change.
            updateDialog.dismiss();
            // For example, a rotation reports true here, so updateDialogShown stays true and
            // onCreate re-shows the prompt. Leaving for the background reports false, so the
            // prompt is not shown again.
            updateDialogShown = isChangingConfigurations();
        }
    }
}
