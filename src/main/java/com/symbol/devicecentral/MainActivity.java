package com.symbol.devicecentral;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.security.loader.SecurityLibLoader;

/**
 * This is the main activity for Device Central App.
 * It starts and binds the peripheral monitor service and registers for its status broadcasts.
 */
public class MainActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Tag used for every log line written from this activity.
     */
    public static String logTag = MainActivity.class.getSimpleName();
    /**
     * Set in onResume and cleared in onPause, so it refers to this activity only while it is in
     * the foreground.
     */
    @SuppressLint("StaticFieldLeak")
    private static MainActivity instance;
    private PeripheralMonitorService monitorService = null;
    /**
     * Lets unbindMonitorService call unbindService only after bindMonitorService has reached its
     * bindService call.
     */
    private boolean serviceBound = false;
    public StateCallback connectionListener;
    public Toolbar toolbar = null;
    private LicenseTieringClient deviceState;
    private BluetoothAdapter bluetoothAdapter;
    SharedPreferences preferences;
    PreferenceInitializer preferenceInitializer;
    CoordinatorLayout coordinatorLayout;
    /**
     * Set in onCreate; nothing in this class clears it.
     */
    public static boolean appStarted = false;
    /**
     * Static, so one navigation bar is shared by every instance of this activity.
     */
    private static BottomNavigationView navigationView;
    /**
     * Keeps showAlertDialog from stacking dialogs on this instance's window. It is cleared by the OK
     * button, or by checkBluetoothEnabled once bluetooth is back on.
     */
    private boolean dialogShowing = false;
    private AlertDialog errorDialog;
    private View licenseView;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Method to validate device as a trusted device.
     *
     * @param context
     * @return <code>true</code> if device is a trusted device else <code>false</code>.
     */
    public static boolean isDeviceTrusted(Context context)
    {
        // Any exception during initialize is logged and counts as untrusted, so the result is
        // false.
        boolean isAuthenticated = false;
        try
        {
            SecurityLibLoader verificationService = new SecurityLibLoader();
            isAuthenticated = verificationService.initialize(context);
        }
        catch(Exception e)
        {
            PeripheralMonitorService.log(logTag,"Error occurred while authenticating the device "+e.getMessage());
        }
        return isAuthenticated;
    }

    private AlertDialog licenseDialog;
    /**
     * Returns null while the activity is paused or before its first resume, so callers must check
     * for null.
     */
    public static MainActivity getInstance(){
        return instance;
    }
    private AlertDialog currentDialog;
    /**
     * Records the dialog as current and shows it only if it is not already up, so repeated calls
     * do not stack it.
     */
    private void showDialog(AlertDialog licenseDialog)
    {
        currentDialog = licenseDialog;
        if (!licenseDialog.isShowing()) licenseDialog.show();
    }
    /**
     * Method to be used for checking the files access (read/write) permission from local storage.
     *
     * @return returns <code>true</code> if all the required permission is present else <code>false</code>
     */
    private boolean hasStoragePermission()
    {
        // Both READ and WRITE must be granted; having only one of them still counts as missing.
        int readPermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * This method will request for the required permission(s) on app visit.
     * User has to give permission by using systems default permission popup dialog.
     */
    private void requestStoragePermission()
    {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                200);
    }

    /**
     * Binds the monitor service and sets up the navigation bar in the main page.
     * Navigation bar includes PeripheralsFragment,ScanAndPairFragment and BatteryInfoFragment.
     * User can switch between fragments by clicking the corresponding menu item.
     */
    private void setupNavigation()
    {
        // Used when bluetooth is turned on after startup, from onActivityResult or the settings
        // toggle. onCreate does the same two steps itself when bluetooth is already on.
        bindMonitorService();
        navigationView = findViewById(R.id.navigationView);
        navigationView.setOnNavigationItemSelectedListener(navigationListener);
    }

    /**
     * Re-checks bluetooth when the window regains focus, e.g. after the notification bar is pushed up.
     *
     * @param hasFocus true if the window has gained focus, false otherwise
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Only when the new-connections switch is off. Regaining focus, for example after the
        // notification shade closes, re-shows the bluetooth error if bluetooth was switched off
        // there.
        if(!preferences.getBoolean("enableBluetoothSwitch",false) && hasFocus) {
            checkBluetoothEnabled();
            PeripheralMonitorService.log(logTag, "Notification bar is pushed up");
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Set up an OnNavigationItemSelectedListener.When an item is selected, it updates the main fragment depending on
     * the item selected in the navigational menu.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item)
        {
            // The bluetooth check runs on every tab change, but its result is ignored and
            // navigation still happens.
            checkBluetoothEnabled();
            // An existing fragment of the requested type is reused rather than recreated.
            Fragment selectedFragment = getSupportFragmentManager().findFragmentById(R.id.frame_layout);
            switch (item.getItemId()) {
                case R.id.action_peripheral:
                    if (!(selectedFragment instanceof PeripheralsFragment)) {
                        selectedFragment = PeripheralsFragment.newInstance();
                    }
                    break;
                case R.id.action_device:
                    if (!(selectedFragment instanceof BatteryInfoFragment)) {
                        selectedFragment = BatteryInfoFragment.newInstance();
                    }
                    break;
                case R.id.action_scan_pair:
                    // The scan and pair fragment is rebuilt even when it is already shown if
                    // pairing was cancelled or its input has focus, so it starts from a fresh
                    // state.
                    if (!(selectedFragment instanceof ScanAndPairFragment) ||
                            ScanAndPairFragment.pairingCancelled ||
                            ScanAndPairFragment.inputFocused)
                    {
                        selectedFragment = ScanAndPairFragment.newInstance();
                    }
                    break;
            }

            // An item id matching no case leaves selectedFragment as whatever is currently in the
            // frame.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_layout, selectedFragment);
            transaction.commit();
            return true;
        }
    };

    /**
     * Listener to refresh the UI, once it receive connected message from PeripheralMonitorService.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            PeripheralMonitorService.log(logTag, "### Got message from service at main activity");

            // Any connection value other than "connected" is treated as a disconnect.
            if (intent.hasExtra(AppConstants.connection)) {

                if (intent.getStringExtra(AppConstants.connection).equals("connected")) {

                    // With no listener registered, the event is dropped.
                    if (connectionListener != null) {
                        PeripheralMonitorService.log(logTag, "MainActivty Received: Connected");
                        connectionListener.onStateRestored(intent.getExtras());
                    }
                }
                else {
                    if (connectionListener != null) {
                        PeripheralMonitorService.log(logTag, "MainActivty Received: Disconnected");
                        connectionListener.onStateSaved(intent.getExtras());
                    }
                }
            }

            // Handled separately from the connection extra, so one intent can cause both a
            // connection callback and a refresh.
            if (intent.hasExtra(AppConstants.action) && intent.getStringExtra(AppConstants.action).equals(AppConstants.refresh)) {
                if (connectionListener != null) {
                    PeripheralMonitorService.log(logTag, "### MainActivty Received: Action:" + intent.getStringExtra(AppConstants.action));
                    connectionListener.onStateChanged(intent.getExtras());
                }
            }
        }
    };

    /**
     * Connection to the monitor service. Once connected, the scan and pair fragment is shown.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                PeripheralMonitorService.log(logTag, "PeripheralMonitorService - onServiceConnected");

                // This cast holds only for an in-process binding that returns the service's
                // LocalBinder.
                PeripheralMonitorService.LocalBinder localBinder = (PeripheralMonitorService.LocalBinder) binder;
                monitorService = localBinder.getService();
                // Runs only after the service reference is stored. Any exception here is
                // swallowed, so the scan and pair fragment is then not shown.
                monitorService.initEmdk();

                // The first fragment is shown only once the service is connected; each
                // reconnection replaces the frame again.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_layout, ScanAndPairFragment.newInstance());
                transaction.commit();
            }
            catch (Exception ex)
            {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            PeripheralMonitorService.log(logTag, "PeripheralMonitorService - onServiceDisconnected");
            monitorService = null;
        }
    };

    /**
     * Shows a message in a snackbar above the navigation bar.
     *
     * @param message text of the snackbar
     */
    public void showSnackbar(String message)
    {
        // Created with empty text because the text is set on the inner TextView, which allows up
        // to five lines.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, "", Snackbar.LENGTH_LONG);
        snackbar.setDuration(Snackbar.LENGTH_SHORT);
        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarText.setText(message);
        snackbarText.setMaxLines(5);
        snackbar.setAction("DISMISS", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) snackbar.getView().getLayoutParams();
        // The bottom margin equal to the navigation bar height lifts the snackbar above it. With
        // no navigation bar set up yet, for example when bluetooth was off at startup, the
        // snackbar is never shown.
        if (navigationView != null) {
            layoutParams.setMargins(0, 0, 0, navigationView.getHeight());
            snackbar.getView().setLayoutParams(layoutParams);
            snackbar.show();
        }
    }

    /**
     * Display a dialog to the user.
     *
     * @param title title of dialog
     * @param message message of dialog
     */
    void showAlertDialog(String title, String message)
    {
        // A second call while a dialog is up does nothing, even if its title and message differ.
        if(dialogShowing)
            return;

        dialogShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        dialogShowing = false;
                        errorDialog = null;
                    }
                });
        errorDialog = builder.create();
        errorDialog.show();
    }



    /**
     * When navigating up from ScanAndPairFragment, hide the keyboard and reload that fragment.
     * @return always true.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        // Acts only when the scan and pair fragment is current. True is returned either way.
        if(getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof ScanAndPairFragment) {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_layout, ScanAndPairFragment.newInstance());
            transaction.commit();
        }
        return true;
    }

    /**
     * If bluetooth is disabled, shows an error dialog; otherwise dismisses a previously shown one.
     *
     * @return <code>true</code> if the bluetooth is enabled else <code>false</code>.
     */
    public boolean checkBluetoothEnabled()
    {
        // Switch off means the exit-info dialog from MediaFileUtils. Switch on means the err-info
        // dialog, which is limited to one at a time.
        final boolean newConnectionsEnabled = preferences.getBoolean("enableBluetoothSwitch",false);

        try{
            // A null adapter (no bluetooth hardware) falls through and is reported as enabled.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                if(!newConnectionsEnabled){

                    Resources resources = getResources();
                    Log.d(logTag,resources.getString(R.string.bt_off_error));
                    MediaFileUtils.showErrorDialog(this,resources.getString(R.string.app_name),resources.getString(R.string.exit_info));

                } else {

                    Resources resources = getResources();
                    Log.d(logTag,resources.getString(R.string.bt_off_error));
                    showAlertDialog(resources.getString(R.string.app_name),resources.getString(R.string.err_info));
                }

                return false;
            } else if (errorDialog != null){
                dialogShowing = false;
                errorDialog.dismiss();
            }

        }

        catch (Exception e){
            Log.d(logTag,e.getMessage());
        }

        return true;
    }

    /**
     * Helper function to determine the device's natural screen orientation.
     *
     * @return Returns device's screen orientation.
     */
    public int getScreenOrientation()
    {
        // Works out the natural orientation by combining the rotation with the current
        // orientation. For example, rotation 90 with a portrait configuration means the device is
        // naturally landscape.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = this.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (    ((   rotation == Surface.ROTATION_0
                ||rotation == Surface.ROTATION_180)
                && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)

                ||((rotation == Surface.ROTATION_90
                ||rotation == Surface.ROTATION_270)
                && configuration.orientation == Configuration.ORIENTATION_PORTRAIT))
        {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * The result returned from the bluetooth dialog upon starting the app
     * @param requestCode  requestCode provided in previous call
     * @param resultCode  RESULT_OK - bluetooth was enabled by user in previous call RESULT_CANCELED otherwise
     * @param intent  bluetooth result received through startActivityForResult(Intent, int)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a RESULT_OK for request code 1001 sets up navigation. A cancel leaves the screen
        // with no bound service and no navigation listener.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK)
        {
            setupNavigation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(logTag,"OnCreate");
        // The theme must be set before super.onCreate so that it applies to the views created from
        // here on.
        setTheme(R.style.MyMaterialTheme);
        super.onCreate(savedInstanceState);

       appStarted = true;

        // An untrusted device finishes the activity and ends the process, so nothing below runs.
        if (!isDeviceTrusted(getApplicationContext())) {
            PeripheralMonitorService.log(logTag,"**** Authentication failed for device. Exiting Device Central ***");
            MainActivity.this.finish();
            System.exit(0);
        } else {
            PeripheralMonitorService.log(logTag,"*** Trusted device. Continuing ***");
        }

        // The orientation is fixed before the layout is inflated.
        ScreenOrientationHelper.setOrientationMode(getScreenOrientation());
        ScreenOrientationHelper.applyOrientation(this);


            /* Set main content to view. */
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Built up front so showLicenseDialog, which onResume may call, always has a dialog and
        // view to use.
        createLicenseDialog();

        // The license service is bound only while no license check has completed.
        if (!LicenseTieringClient.checked) {
            deviceState = LicenseTieringClient.getInstance();
            deviceState.bindLicenseService();
        }

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            preferenceInitializer = new PreferenceInitializer(getApplicationContext());
        }

        // Must be assigned before anything calls checkBluetoothEnabled or onWindowFocusChanged,
        // because both read it without a null check.
        preferences = getApplication().getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Only on a fresh start; recreating the activity, for example on rotation, does not ask to
        // enable bluetooth again.
        if(savedInstanceState == null) {
            BluetoothChecker bt = new BluetoothChecker(this);
            bt.requestBluetoothEnable();
        }

       // If bluetooth is off here, binding and navigation wait for onActivityResult or the
       // settings toggle.
       if (bluetoothAdapter != null) {
            if(bluetoothAdapter.isEnabled()){
                bindMonitorService();
                navigationView = findViewById(R.id.navigationView);
                navigationView.setOnNavigationItemSelectedListener(navigationListener);
            }
        }

        SmartLeash smartLeash = SmartLeash.getInstance();
        if (smartLeash != null) {
            if(App.getAppContext().getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE).getBoolean("smartLeashState",false))
                smartLeash.enableSmartLeash();
        }

        DataWedgeHelper.configureProfile(getApplicationContext());

        if(!hasStoragePermission()) requestStoragePermission();

        // Turning the settings toggle on sets up binding and navigation; turning it off disables
        // the bluetooth adapter.
        SettingsActivity.SettingsFragment.setCallback(new SettingsActivity.SettingsFragment.ToggleCallback() {
            @Override
            public void onToggled(boolean enabled) {
                if (enabled) {
                    setupNavigation();
                } else {
                    BluetoothAdapter.getDefaultAdapter().disable();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        /* Inflate the menu; this adds items to the action bar if it is present. */
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only unbinds. A service started with startForegroundService keeps running after this.
        unbindMonitorService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key while scan and pair input has focus resets that layout and skips super, so
        // the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK && ScanAndPairFragment.inputFocused) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ScanAndPairFragment.resetLayout();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Handle action bar item clicks.
     * The action bar will automatically handle clicks on the Home/Up button,
     * so long as you specify a parent activity in AndroidManifest.xml.
     * @param item selected menu item
     * @return <code>true</code> if the item is selected else <code>false</code>.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Without write-settings permission, the grant screen is opened and the settings
                // activity is started on top of it straight away.
                if (!Settings.System.canWrite(this)) {
                    Intent settingsPermission = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    startActivity(settingsPermission);
                }
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_about_us:
                showAboutDialog();
                return true;
        }
        return false;
    }

    /**
     * Display an about info dialog
     */
    private void showAboutDialog()
    {
        try
        {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Resources resources = getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("About DeviceCentral")
                    .setMessage("Version:" + versionName + "\n\n" + resources.getString(R.string.about_string))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Toast.makeText(getBaseContext(), "Failed to get version number.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unregisters the status receiver when the activity is paused.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        PeripheralMonitorService.log(logTag, "Main Pause");
        // The receiver is registered only in a licensed onResume. LocalBroadcastManager ignores
        // unregistering a receiver that was never registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        instance = null;
    }

    /**
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     * @param menu  The options menu as last shown or first initialized by
     *              onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.action_settings);
        // Settings stays visible if new connections are enabled, or if leash settings are enabled
        // while the companion is installed.
        boolean newConnectionsEnabled = preferences.getBoolean("enableBluetoothSwitch",false);
        boolean smartLeashSettings = false;

        // if leash companion installed, enable settings menu if leash enabled
        if(SmartLeash.getInstance().isCompanionInstalled())
            smartLeashSettings = preferences.getBoolean("smartLeashSettingsUI",false);

        // hide the settings item if neither leash settings nor new connections are enabled
        if(newConnectionsEnabled != true && smartLeashSettings != true)
            item.setVisible(false);
        else
            item.setVisible(true);

        return true;
    }

    /**
         * This is used to sync the status if any device is already paired or connected.
         */
    @Override
    public void onResume()
    {
        super.onResume();
        instance = this;

        PeripheralMonitorService.log(logTag, "Main Resume");

        // If unlicensed, the license dialog is shown only after the check has finished, and
        // nothing else is set up. If licensed, the receiver is registered and a refresh is
        // requested to bring the UI up to date.
        if(!LicenseTieringClient.isLicensed()){
            if (LicenseTieringClient.checked) {
                showLicenseDialog();
            }
        } else {
            checkBluetoothEnabled();
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Create the receiver, once the service starts broadcasting, it will call Refresh Fragment to update the view.
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter(PeripheralMonitorService.statusEventAction));
            // On the first resume the service may not be connected yet. The fragment then appears
            // from onServiceConnected instead.
            if(null != monitorService)
            {
                monitorService.sendRefreshBroadcast();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState)
    {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState)
    {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Closes the options menu whenever a preference changes.
     * @param sharedPreferences
     * @param key
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Closing the menu makes onPrepareOptionsMenu run again with the new preference values the
        // next time it opens.
        closeOptionsMenu();
    }

    /**
     * Starts the monitor service if needed and binds it to this activity
     */
    private void bindMonitorService()
    {
        try
        {
            // The service is started first so it outlives this binding. BIND_AUTO_CREATE then
            // attaches to it or creates it.
            boolean serviceRunning = OnBootReceiver.isServiceRunning(this,
                    PeripheralMonitorService.class.getName());
            if(!serviceRunning)
                OnBootReceiver.startMonitorService(this);
            bindService(new Intent(MainActivity.this, PeripheralMonitorService.class), serviceConnection, BIND_AUTO_CREATE);
            // Exceptions while starting or binding are swallowed, and serviceBound keeps its
            // previous value.
            serviceBound = true;
        }

        catch (Exception e)
        {

        }
    }

    private void unbindMonitorService()
    {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Posted to the UI thread so it can be called from any thread. The button listeners are
     * attached again on every show.
     */
    public void showLicenseDialog(){
        runOnUiThread(new Runnable() {
            public void run() {
                showDialog(licenseDialog);
                licenseView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Closing releases the EMDK manager, stops the service and ends the
                        // process, so the app cannot be used without a license.
                        licenseDialog.dismiss();
                        Intent intent = new Intent(MainActivity.this, PeripheralMonitorService.class);
                        if(PeripheralMonitorService.emdkManager != null) {
                            PeripheralMonitorService.emdkManager.release();
                            PeripheralMonitorService.emdkManager = null;
                        }
                        stopService(intent);
                        finishAndRemoveTask();
                        System.exit(0);
                    }
                });
                licenseView.findViewById(R.id.btnLearnMore).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.vendor.example/us/en/cpn/mobility-dna-kit.html"));
                        startActivity(intent);
                    }
                });
                licenseView.findViewById(R.id.txtAcquire).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://techdocs.vendor.example/licensing/process/"));
                        startActivity(intent);
                    }
                });
            }
        });
    }

    /**
     * Not cancelable and not closed by an outside touch, so only the close button dismisses it.
     */
    public void createLicenseDialog(){
        dialogBuilder = new AlertDialog.Builder(this);
        licenseView = getLayoutInflater().inflate(R.layout.device_central_license, null);
        dialogBuilder.setView(licenseView);
        licenseDialog = dialogBuilder.create();
        licenseDialog.getWindow().setGravity(Gravity.CENTER);
        licenseDialog.setCancelable(false);
        licenseDialog.setCanceledOnTouchOutside(false);
    }

}
