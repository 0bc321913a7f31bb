/*
 * Pairs and unpairs Bluetooth peripherals through the EMDK Scan-and-Pair manager. The MAC address
 * comes either from a text field or from barcode data that DataWedge broadcasts after a scan. On
 * resume the fragment registers a broadcast receiver, and it drops that receiver on pause. Each
 * accepted scan becomes a pairDevice call, and a progress dialog stays up while the manager works.
 * The manager's onStatus callbacks then dismiss that dialog, show an alert or a snackbar, and
 * rebuild the peripheral list. Most views, the dialog, the EMDK handles and the mode flags are
 * static, so static helpers such as resetLayout, dismissProgress and unpairByMac act on whatever
 * the latest onCreateView and inflateView set up.
 */
package com.symbol.devicecentral;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.scanandpair.ScanAndPairConfig;
import com.symbol.emdk.scanandpair.ScanAndPairManager;
import com.symbol.emdk.scanandpair.ScanAndPairResults;
import com.symbol.emdk.scanandpair.StatusData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as its own click listener, peripheral listener, state callback, EMDK listener and
 * scan-and-pair status listener, so all those callbacks land on one instance and share its fields.
 */
public class ScanAndPairFragment extends Fragment implements View.OnClickListener, PeripheralListener, StateCallback, EMDKManager.EMDKListener, ScanAndPairManager.StatusListener {

    public static String LOG_TAG = "ScanAndPairFragment";
    private static Button scanAndPairButton;
    private static Button scanAndUnpairButton;
    private static Button onlyPairButton;
    private static Button barcodeToPairButton;
    /**
     * True while the MAC field is in input mode; while it or pairingCancelled is true, incoming
     * barcode data is dropped instead of paired.
     */
    public static boolean inputFocused;
    public static boolean pairingCancelled;
    /**
     * Starts true and is overwritten in onCreate from stored preferences; dismissProgress unpairs
     * same-type devices only while it is false.
     */
    public static boolean autoUnpair = true;
    private static EditText macAddressInput;
    private static ProgressDialog progressDialog;
    private static ListView pairedPeripheralsList;
    /**
     * Copied from PeripheralMonitorService.emdkManager on every resume; the user-facing pair and
     * unpair methods show an initialization alert while it is null.
     */
    public static EMDKManager emdkManager = null;
    /**
     * Created lazily by the first pair or unpair call and set back to null in onPause, so each
     * resume starts with a new instance that gets the status listener added again.
     */
    public static ScanAndPairManager scanAndPairManager = null;
    ScanPairCardAdapter peripheralAdapter;
    private Context context;
    private ScanPairCallback callback;
    private BarcodeFragment barcodeFragment = null;
    /**
     * Elapsed realtime of the last accepted click; zero means none yet, which lets the first click
     * through the debounce.
     */
    private long lastClickTime = 0;
    ScanAndPairManager.StatusListener statusListener = this;
    public AlertDialog alertDialog;
    public static View rootView;
    /**
     * Set when DataWedge reports SCANNING and cleared when scan data arrives; if it is still true
     * at an idle, waiting or error status, the scan ended without data.
     */
    private boolean scanInProgress = false;

    public static ScanAndPairFragment newInstance() {
        return new ScanAndPairFragment();
    }

    /**
     * An empty field does nothing. A missing manager gives an alert, and an address that fails
     * MediaFileUtils.isMacAddress gives a toast. With a valid address, scanAndPair starts and the
     * progress dialog appears only on SUCCESS; onStatus closes it later. Any exception becomes an
     * alert with its message.
     */
    private void pairFromInput() {
        try {

            String macAddress = macAddressInput.getText().toString().trim();

            if (!macAddress.isEmpty()) {

                if (emdkManager == null) {
                    showAlert("Device Central", "ERROR: Initialization error. Try again");
                    return;
                }
                if (scanAndPairManager == null) {
                    // The status listener is added only when the manager is first created, so a
                    // manager kept between calls is not registered twice.
                    scanAndPairManager = (ScanAndPairManager)
                            emdkManager.getInstance(EMDKManager.FEATURE_TYPE.SCANANDPAIR);
                    //Add status listener
                    if (scanAndPairManager != null) {
                        scanAndPairManager.addStatusListener(statusListener);
                    }
                }
                if (scanAndPairManager != null) {
                    // config belongs to the shared manager, so these settings stay in force for
                    // later calls until another method overwrites them.
                    ScanAndPairConfig config = scanAndPairManager.config;

                    config.scanInfo.scanTimeout = 5000;
                    config.alwaysScan = false;
                    config.notificationType = ScanAndPairConfig.NotificationType.BEEPER;

                    // Trimmed and upper-cased exactly as onClick did before it validated the same
                    // text, so an address accepted there also passes this check.
                    macAddress = macAddress.trim().toUpperCase();

                    if (macAddress != null && MediaFileUtils.isMacAddress(macAddress)) {
                        //Set the MAC address in configuration
                        config.bluetoothInfo.macAddress = macAddress;
                        //Set the scan type as MAC Address
                        config.scanInfo.scanDataType = ScanAndPairConfig.ScanDataType.MAC_ADDRESS;

                        ScanAndPairResults scanResult = scanAndPairManager.scanAndPair(null);
                        // BLUETOOTH_NOT_ENABLED gets the app's exit-info error dialog; every other
                        // failure shows the result's name in a plain alert.
                        if (!scanResult.equals(ScanAndPairResults.SUCCESS)) {
                            if (!scanResult.equals(ScanAndPairResults.BLUETOOTH_NOT_ENABLED))
                                showAlert(getString(R.string.app_name), scanResult.toString());
                            else
                                MediaFileUtils.showErrorDialog(getActivity(), getString(R.string.app_name), getString(R.string.exit_info));
                        } else {
                            // The dialog is not cancelable, so it stays up until onStatus,
                            // onPause, dismissProgress or the scan receiver dismisses it.
                            progressDialog.setTitle("Waiting");
                            progressDialog.setMessage("Pairing the Bluetooth device...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Invalid mac address", Toast.LENGTH_LONG).show();
                    }
                } else {
                    showAlert("Device Central", "ScanAnd Pair manager initialization failed!");
                }
            }
        } catch (Exception e) {
            showAlert("Device Central", e.getMessage());
        }
    }

    // reset input - i.e. default state back after input is finished
    private void resetInputState(View view) {
        // Leaves MAC-entry mode and clears both flags, so scanned data is paired again. The cast
        // requires the host to be an AppCompatActivity with a support action bar.
        macAddressInput.setCursorVisible(false);

        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // displays the "barcode to pair" and "Pair via bluetooth using pin" buttons and the list, hides the "Pair" button
        barcodeToPairButton.setVisibility(View.VISIBLE);
        scanAndPairButton.setVisibility(View.VISIBLE);
        pairedPeripheralsList.setVisibility(View.VISIBLE);
        onlyPairButton.setVisibility(View.GONE);

        // sets inputFocused and pairingCancelled to false
        inputFocused = false;
        pairingCancelled = false;
    }

    /**
     * Static unpair used by unpairDuplicates. It sets the shared config for a soft-trigger unpair
     * of the given address, but adds no status listener when it creates the manager. Failures,
     * including a null emdkManager or address throwing inside the try, go only to the log.
     */
    public static void unpairByMac(String macAddressToDisconnect) {
        try {
            if (scanAndPairManager == null) {
                scanAndPairManager = (ScanAndPairManager)
                        emdkManager.getInstance(EMDKManager.FEATURE_TYPE.SCANANDPAIR);
            }
            if (scanAndPairManager != null) {
                ScanAndPairConfig config = scanAndPairManager.config;
                config.notificationType = ScanAndPairConfig.NotificationType.BEEPER;
                config.scanInfo.scanTimeout = 5000;
                config.scanInfo.triggerType = ScanAndPairConfig.TriggerType.SOFT;
                config.scanInfo.scanDataType = ScanAndPairConfig.ScanDataType.UNSPECIFIED;
                config.alwaysScan = false;
                // Only surrounding whitespace is removed; colons stay, so the address reaches the
                // manager in the form stored on the peripheral.
                config.bluetoothInfo.macAddress = macAddressToDisconnect.trim();
                ScanAndPairResults scanAndPairResults = scanAndPairManager.scanAndUnpair();
                if (!scanAndPairResults.equals(ScanAndPairResults.SUCCESS))
                    Log.d(LOG_TAG, scanAndPairResults.toString());
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Static reset back to the list view; it relies on inflateView having assigned the static
     * views first. The input is hidden, cleared and shown again, so it ends visible and empty with
     * both mode flags false.
     */
    public static void resetLayout() {
        macAddressInput.setVisibility(View.GONE);
        barcodeToPairButton.setVisibility(View.VISIBLE);
        scanAndPairButton.setVisibility(View.VISIBLE);
        pairedPeripheralsList.setVisibility(View.VISIBLE);
        onlyPairButton.setVisibility(View.GONE);
        macAddressInput.setText("");
        macAddressInput.setVisibility(View.VISIBLE);
        inputFocused = false;
        pairingCancelled = false;
    }

    /**
     * Closes the pairing dialog for the MAC just paired. When autoUnpair is false,
     * unpairDuplicates first runs on the calling thread and can sleep up to five times for 1000
     * ms, so the dialog stays up through those waits.
     */
    public static void dismissProgress(String pairedMac) {
        PeripheralMonitorService.log(LOG_TAG, "### dismissProgress " + pairedMac);
        if (!autoUnpair) {
            //if there is another device type connected unpair prior one.
            PeripheralMonitorService.log(LOG_TAG, "### Unpair" + pairedMac);
            unpairDuplicates(pairedMac);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Pairs an address that came from a barcode scan, without checking its format first. Unlike
     * pairFromInput, it uses a soft trigger and no notification. On failure it closes the dialog
     * before alerting; on SUCCESS it reuses the dialog with pairing text.
     */
    private void pairDevice(String mac) {
        try {
            if (emdkManager == null) {
                showAlert("Device Central", "ERROR: Initialization error. Try again");
                return;
            }
            if (scanAndPairManager == null) {
                scanAndPairManager = (ScanAndPairManager)
                        emdkManager.getInstance(EMDKManager.FEATURE_TYPE.SCANANDPAIR);
                //Add status listener
                if (scanAndPairManager != null) {
                    scanAndPairManager.addStatusListener(statusListener);
                }
            }
            if (scanAndPairManager != null) {
                ScanAndPairConfig config = scanAndPairManager.config;

                config.alwaysScan = false;
                config.scanInfo.scanTimeout = 5000;
                config.notificationType = ScanAndPairConfig.NotificationType.NONE;
                config.scanInfo.triggerType = ScanAndPairConfig.TriggerType.SOFT;
                config.scanInfo.scanDataType = ScanAndPairConfig.ScanDataType.MAC_ADDRESS;
                config.bluetoothInfo.macAddress = mac;
                ScanAndPairResults scanResult = scanAndPairManager.scanAndPair(null);
                if (!scanResult.equals(ScanAndPairResults.SUCCESS)) {
                    progressDialog.dismiss();
                    if (!scanResult.equals(ScanAndPairResults.BLUETOOTH_NOT_ENABLED))
                        showAlert(getString(R.string.app_name), scanResult.toString());
                    else
                        MediaFileUtils.showErrorDialog(getActivity(), getString(R.string.app_name), getString(R.string.exit_info));
                } else {
                    progressDialog.setTitle("Waiting");
                    progressDialog.setMessage("Pairing the Bluetooth device...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            } else {
                showAlert("Device Central", "ERROR: Scan and Pair manager initialization failed!");
            }
        } catch (Exception e) {
            showAlert("Device Central", e.getMessage());
        }
    }

    /**
     * Strips every colon, so AA:BB:CC:11:22:33 becomes AABBCC112233, and addresses compare the
     * same with or without separators.
     */
    private static String removeColons(String mac) {
        return mac.replace(":", "");
    }

    // Unpairs the other devices of the same type as the newly paired one
    private static void unpairDuplicates(String pairedMac) {
        // Works in two phases. It first finds the newly paired MAC's type in a snapshot of the
        // service's connected and disconnected peripherals, retrying while the list is not yet
        // updated. It then unpairs every other snapshot entry of that type.
        List<Peripheral> peripherals = null;
        pairedMac = removeColons(pairedMac);
        PeripheralType pairedType = null;
        int retry = 0;
        int waitStep = 1000;

        // Trace: there are at most five passes. Each miss clears the snapshot, sleeps waitStep
        // 1000 ms and counts a retry. A MAC never found costs about five seconds and leaves
        // peripherals empty, so the second loop unpairs nothing. A hit breaks out with the full
        // snapshot kept.
        while (pairedType == null) {
            if (retry >= 5) {
                break;
            }
            try {
                peripherals = new ArrayList<>();
                peripherals.addAll(PeripheralMonitorService.connectedPeripherals.values());
                peripherals.addAll(PeripheralMonitorService.disconnectedPeripherals.values());
                for (int index = 0; index < peripherals.size(); index++) {
                    String macInDb = removeColons(peripherals.get(index).getAddress());
                    if (macInDb.equalsIgnoreCase(pairedMac)) {
                        pairedType = peripherals.get(index).getCard().getPeripheralType();
                        PeripheralMonitorService.log(LOG_TAG, "### Find Device should unpaired type: " + peripherals.get(index).getCard().getPeripheralType());
                        break;
                    }
                }

                if (pairedType == null) {
                    peripherals.clear();
                    PeripheralMonitorService.log(LOG_TAG, "### Wait for list is updated" + retry);
                    Thread.sleep(waitStep);
                }
                retry++;
            } catch (Exception e) {
                // An exception, such as an interrupted sleep, ends the search, and whatever the
                // snapshot holds goes to the second loop.
                Log.d(LOG_TAG, e.getMessage());
                break;
            }
        }


        // The new device is skipped by its colon-free, case-insensitive address, so only other
        // peripherals whose card has the same type get unpaired.
        for (int index = 0; index < peripherals.size(); index++) {
            String macInDB = removeColons(peripherals.get(index).getAddress());

            if (macInDB.equalsIgnoreCase(pairedMac)) {
                PeripheralMonitorService.log(LOG_TAG, "### Skip new added device " + pairedMac);
                continue;
            }
            if (peripherals.get(index).getCard().getPeripheralType() == pairedType) {
                // unpairByMac receives the stored address with its colons, not the stripped form
                // used for matching.
                unpairByMac(peripherals.get(index).getAddress());
                PeripheralMonitorService.log(LOG_TAG, "### unpair the device " + peripherals.get(index).getAddress());
            }
        }
    }


    @Override
    public void onResume() {
        // Registers the scan receiver, which onPause unregisters, resumes the DataWedge plugin,
        // picks up the service's EMDK manager, rebuilds the list and refreshes the connected
        // cards' text.
        super.onResume();
        registerScanReceiver();
        if (getContext() != null) {
            DataWedgeHelper.sendResumePlugin(getContext());
        }
        // Read again on each resume, so a manager the service opened meanwhile is used.
        emdkManager = PeripheralMonitorService.emdkManager;

        refreshPairedList();
        Iterator<Peripheral> it = PeripheralMonitorService.connectedPeripherals.values().iterator();
        while (it.hasNext()) {
            Peripheral peripheral = it.next();
            peripheral.refreshCardText();
        }
    }

    @Override
    public void onPause() {
        // Dismisses any dialog, releases only the SCANANDPAIR feature and drops the static
        // manager, so the next call rebuilds it and re-adds the listener. It then unregisters the
        // receiver that onResume registered.
        super.onPause();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (emdkManager != null && scanAndPairManager != null) {
            try {
                emdkManager.release(EMDKManager.FEATURE_TYPE.SCANANDPAIR);
            } catch (Exception e) {
                Log.e(LOG_TAG, "" + e.getMessage());
            }
        }
        scanAndPairManager = null;
        getContext().unregisterReceiver(scanReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The same API-level test as in onCreate, so release runs only where initialise ran.
        if (Build.VERSION.SDK_INT > 27) {
            PrivilegedApiHelper.release();
        }
    }

    /**
     * Stores every view in the static fields the static helpers use. The unpair button is wired
     * but hidden, and the Pair button stays hidden until input mode. The list gets an adapter over
     * connected then disconnected peripherals only when a context is attached.
     */
    public View inflateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.scanpair, container, false);
        scanAndPairButton = rootView.findViewById(R.id.scanandpair);
        scanAndPairButton.setOnClickListener(this);

        scanAndUnpairButton = rootView.findViewById(R.id.scanandunpair);
        scanAndUnpairButton.setOnClickListener(this);
        scanAndUnpairButton.setVisibility(View.GONE);

        onlyPairButton = rootView.findViewById(R.id.only_pair);
        onlyPairButton.setVisibility(View.GONE);
        onlyPairButton.setOnClickListener(this);

        pairedPeripheralsList = rootView.findViewById(R.id.paired_peripherals_list);

        barcodeToPairButton = rootView.findViewById(R.id.showbarcodetopair);
        barcodeToPairButton.setOnClickListener(this);

        macAddressInput = rootView.findViewById(R.id.input_mac_friendly);
        // sets focus change listener to the edit text
        macAddressInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus enters MAC-entry mode: the other actions and the list hide, the up
                // arrow shows, and inputFocused makes scans be ignored. Losing focus restores the
                // default through resetInputState.
                if (hasFocus) {
                    macAddressInput.setCursorVisible(true);

                    ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    // hide "Barcode to pair" button
                    barcodeToPairButton.setVisibility(View.GONE);
                    // hide "Pair via Bluetooth using Pin" button & list
                    scanAndPairButton.setVisibility(View.GONE);
                    pairedPeripheralsList.setVisibility(View.GONE);
                    // displays "Pair" button
                    onlyPairButton.setVisibility(View.VISIBLE);

                    inputFocused = true;
                } else {
                    resetInputState(view);
                }
            }
        });
        // Repeats the focus branch because tapping a field that already has focus fires no focus
        // change, even after resetLayout has restored the list.
        macAddressInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                macAddressInput.setCursorVisible(true);

                ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // hide "Barcode to pair" button
                barcodeToPairButton.setVisibility(View.GONE);
                // hide "Pair via Bluetooth using Pin" button
                scanAndPairButton.setVisibility(View.GONE);
                // hide list
                pairedPeripheralsList.setVisibility(View.GONE);
                // displays "Pair" button
                onlyPairButton.setVisibility(View.VISIBLE);

                inputFocused = true;
            }
        });
        List<Peripheral> list = new ArrayList<Peripheral>();
        list.addAll(PeripheralMonitorService.connectedPeripherals.values());
        list.addAll(PeripheralMonitorService.disconnectedPeripherals.values());

        if (getContext() != null) {
            peripheralAdapter = new ScanPairCardAdapter(getContext(), list, this);
            pairedPeripheralsList.setAdapter(peripheralAdapter);
            pairedPeripheralsList.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Creates the static progressDialog that all pairing paths and scanner statuses use, so each
     * new view replaces the dialog the static helpers see. It registers with MainActivity as
     * connectionListener, which requires that host, and starts with both flags cleared.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                  final ViewGroup container,
                  final Bundle savedInstanceState) {

        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        progressDialog = new ProgressDialog(getActivity());
        ((MainActivity) context).connectionListener = this;
        pairingCancelled = false;
        inputFocused = false;

        return inflateView(inflater, container);
    }

    /**
     * Stores the context that onCreate, onStatus and onCancelClicked use later; onCreate can read
     * preferences through it because attach runs first in the fragment lifecycle.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        context = ctx;
        ((MainActivity) context).connectionListener = this;
        Iterator<Peripheral> it = PeripheralMonitorService.connectedPeripherals.values().iterator();
        while (it.hasNext()) {
            Peripheral peripheral = it.next();
            peripheral.refreshCardText();
        }
    }

    /**
     * Declares no methods; the callback field of this type is only cleared in onDetach.
     */
    public interface ScanPairCallback {
    }

    /**
     * Re-attaches this fragment as listener to every known peripheral and refreshes their card
     * text. It then notifies the current adapter before refreshPairedList swaps in a new one. It
     * needs peripheralAdapter, which exists only once inflateView ran with a context.
     */
    @Override
    public void onStateRestored(Bundle data) {
        PeripheralMonitorService.log(LOG_TAG, "onConnected");
        Iterator<Peripheral> itConnected = PeripheralMonitorService.connectedPeripherals.values().iterator();
        while (itConnected.hasNext()) {
            Peripheral peripheral = itConnected.next();
            peripheral.setListener(this);
            peripheral.refreshCardText();
        }
        Iterator<Peripheral> itDisconnected = PeripheralMonitorService.disconnectedPeripherals.values().iterator();
        while (itDisconnected.hasNext()) {
            Peripheral peripheral = itDisconnected.next();
            peripheral.setListener(this);
            peripheral.refreshCardText();
        }
        peripheralAdapter.notifyDataSetChanged();
        peripheralAdapter.notifyDataSetInvalidated();
        refreshPairedList();
    }

    /**
     * Only notifies the current adapter and does not rebuild it, so peripherals added to or
     * removed from the service maps appear after the next refreshPairedList.
     */
    @Override
    public void onPeripheralUpdated(Peripheral peripheral) {
        PeripheralMonitorService.log(LOG_TAG, "onPeripheralCardChange - ScanPairFragment Fragment");
        peripheralAdapter.notifyDataSetInvalidated();
        peripheralAdapter.notifyDataSetChanged();
    }


    /**
     * At most one alert shows at a time: with no activity, or while an alert is already showing,
     * the message is dropped. The dialog can be left only through OK, which also resumes the
     * DataWedge plugin so scanning works again after an error.
     */
    void showAlert(String title, String message) {
        if (getActivity() == null) {
            return;
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (getContext() != null) {
                            DataWedgeHelper.sendResumePlugin(getContext());
                        }
                    }
                }
        );
        alertDialog = builder.create();
        if (alertDialog != null) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Handles scanned data under the app's own action and DataWedge scanner-status notifications;
     * other actions in the filter match neither branch and have no effect.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            /**
             * Receiving scanned data
             */
            if (action.equals(getResources().getString(R.string.activity_intent_filter_action))) {
                // This is received when a barcode is scanned
                try {
                    // Cleared first so that a status arriving after this data is not taken as a
                    // timeout.
                    scanInProgress = false;
                    // get data
                    String macAddress = intent.getStringExtra(getResources().getString(R.string.datawedge_intent_key_data));

                    // Status of inputFocus
                    if (inputFocused || pairingCancelled) {
                        // While the user is typing an address or pairing is cancelled, scanned
                        // data is dropped and only the waiting dialog closes.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } else {
                        // If bluetooth is enabled then start pairing
                        if (((MainActivity) getActivity()).checkBluetoothEnabled()) {
                            // Suspending the plugin first keeps further scans from starting
                            // another pairing. onStatus resumes it on PAIRED or UNPAIRED, and an
                            // error alert's OK resumes it too.
                            DataWedgeHelper.sendSuspendPlugin(getContext());
                            pairDevice(macAddress);
                        } else if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                }
            }
            // Handling the notification
            else if (action.equals("com.symbol.datawedge.api.NOTIFICATION_ACTION")) {
                if (intent.hasExtra("com.symbol.datawedge.api.NOTIFICATION")) {
                    Bundle b = intent.getBundleExtra("com.symbol.datawedge.api.NOTIFICATION");
                    String notificationType = b.getString("NOTIFICATION_TYPE");
                    if (notificationType != null) {
                        // Only SCANNER_STATUS is handled; other notification types fall through
                        // the switch.
                        switch (notificationType) {
                            case "SCANNER_STATUS":
                                String status = b.getString("STATUS");
                                Log.i(LOG_TAG, "Scanner status: " + status);
                                if (status.equals("SCANNING")) {
                                    scanInProgress = true;
                                    progressDialog.setTitle("Waiting");
                                    progressDialog.setMessage(getResources().getString(R.string.waiting_to_scan));
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                } else if (status.equals("IDLE") || status.equals("WAITING") || status.equals("ERROR")) {
                                    // Reaching here with the flag still set means no data
                                    // broadcast cleared it, so the scan is reported as timed out
                                    // and the plugin suspended.
                                    if (scanInProgress) {
                                        DataWedgeHelper.sendSuspendPlugin(getContext());
                                        scanInProgress = false;
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        Log.d(LOG_TAG, getResources().getString(R.string.scanner_timeout_error));
                                        showAlert("Device Central", getResources().getString(R.string.scanner_timeout_error));
                                    } else {
                                        // pairing cancelled
                                        if (pairingCancelled) {
                                            DataWedgeHelper.sendSuspendPlugin(getContext());
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }

        }
    };

    /**
     * Asks DataWedge by broadcast, under this package name, for SCANNER_STATUS notifications, then
     * registers scanReceiver for them, the result action and the app's two resource actions. It
     * needs an attached context, as during onResume.
     */
    void registerScanReceiver() {
        // register to receive notifications from DataWedge
        Bundle b = new Bundle();
        b.putString("com.symbol.datawedge.api.APPLICATION_NAME", getContext().getPackageName());// appname
        b.putString("com.symbol.datawedge.api.NOTIFICATION_TYPE", "SCANNER_STATUS"); // register for scanner status notifications
        DataWedgeHelper.sendBundleBroadcast(getContext(), "com.symbol.datawedge.api.ACTION", "com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION", b);

        // register to receive:
        // - result of last scan
        // - scanner status notifications
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.symbol.datawedge.api.RESULT_ACTION");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        intentFilter.addAction("com.symbol.datawedge.api.NOTIFICATION_ACTION");
        intentFilter.addAction(getResources().getString(R.string.activity_intent_filter_action));
        intentFilter.addAction(getResources().getString(R.string.activity_action_from_service));
        getContext().registerReceiver(scanReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the key is absent, autoUnpair keeps its current static value, which may come from an
        // earlier instance.
        SharedPreferences sharedPrefs = context.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        if (sharedPrefs.contains(AppConstants.allowMultiplePairingOfSameClass)) {
            autoUnpair = sharedPrefs.getBoolean(AppConstants.allowMultiplePairingOfSameClass, true);
        }
        // Built once so the barcode button reuses the same instance; PrivilegedApiHelper is
        // initialised only above API 27, matching onDestroy.
        barcodeFragment = new BarcodeFragment();

        if (Build.VERSION.SDK_INT > 27) {
            new PrivilegedApiHelper(getContext()).initialise();
        }
    }

    /**
     * Leaves input mode, hides the soft keyboard, clears the text and resets the layout. onClick
     * calls this after pairFromInput has already read the field.
     */
    public void onCancelClicked(View v) {
        resetInputState(v);

        // hides keyboard
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // if there's content on mac address input, remove it
        macAddressInput.setText("");

        // resets the layout
        resetLayout();
    }

    /**
     * User-facing counterpart of unpairByMac with the same soft-trigger config. It adds the status
     * listener when creating the manager and reports failures by alert, using the exit-info dialog
     * when Bluetooth is off. No progress dialog is shown, and completion comes through onStatus.
     */
    public void unpairDevice(String macAddress) {

        try {

            if (emdkManager == null) {
                showAlert("Device Central", "ERROR: Initialization error. Try again");
                return;
            }
            if (scanAndPairManager == null) {
                scanAndPairManager = (ScanAndPairManager)
                        emdkManager.getInstance(EMDKManager.FEATURE_TYPE.SCANANDPAIR);
                //Add status listener
                if (scanAndPairManager != null) {
                    scanAndPairManager.addStatusListener(statusListener);
                }
            }
            if (scanAndPairManager != null) {
                ScanAndPairConfig config = scanAndPairManager.config;

                config.notificationType = ScanAndPairConfig.NotificationType.BEEPER;
                config.scanInfo.scanTimeout = 5000;
                config.scanInfo.triggerType = ScanAndPairConfig.TriggerType.SOFT;
                config.scanInfo.scanDataType = ScanAndPairConfig.ScanDataType.UNSPECIFIED;
                config.alwaysScan = false;
                config.bluetoothInfo.macAddress = macAddress.trim();

                ScanAndPairResults scanResult = scanAndPairManager.scanAndUnpair();
                if (!scanResult.equals(ScanAndPairResults.SUCCESS)) {
                    if (!scanResult.equals(ScanAndPairResults.BLUETOOTH_NOT_ENABLED))
                        showAlert(getString(R.string.app_name), scanResult.toString());
                    else
                        MediaFileUtils.showErrorDialog(getActivity(), getString(R.string.app_name), getString(R.string.exit_info));
                }
            } else {
                showAlert("Device Central", "ERROR: ScanAndPair initialization failed!");
            }
        } catch (Exception e) {
            showAlert("Device Central", e.getMessage());
        }
    }

    @Override
    public void onStateSaved(Bundle data) {
        // Re-attaches the listener like onStateRestored but refreshes no card text before
        // rebuilding the list.
        PeripheralMonitorService.log(LOG_TAG, "onDisconnected");
        Iterator<Peripheral> itConnected = PeripheralMonitorService.connectedPeripherals.values().iterator();
        while (itConnected.hasNext()) {
            Peripheral peripheral = itConnected.next();
            peripheral.setListener(this);
        }
        Iterator<Peripheral> itDisconnected = PeripheralMonitorService.disconnectedPeripherals.values().iterator();
        while (itDisconnected.hasNext()) {
            Peripheral peripheral = itDisconnected.next();
            peripheral.setListener(this);
        }
        peripheralAdapter.notifyDataSetChanged();
        peripheralAdapter.notifyDataSetInvalidated();
        refreshPairedList();
    }

    @Override
    public void onStateChanged(Bundle data) {
        // Refreshes only connected peripherals' text, then notifies the old adapter and rebuilds
        // the list.
        PeripheralMonitorService.log(LOG_TAG, "refreshList");

        Iterator<Peripheral> it = PeripheralMonitorService.connectedPeripherals.values().iterator();
        while (it.hasNext()) {
            Peripheral peripheral = it.next();
            peripheral.refreshCardText();
        }

        peripheralAdapter.notifyDataSetChanged();
        peripheralAdapter.notifyDataSetInvalidated();
        refreshPairedList();

    }


    /**
     * Builds a new adapter over a fresh snapshot of connected then disconnected peripherals, so
     * changes to the service maps show up. It does nothing before inflateView set the list view,
     * and keeps the old adapter when no context is attached.
     */
    public void refreshPairedList() {
        if (pairedPeripheralsList != null) {
            pairedPeripheralsList.invalidate();
            pairedPeripheralsList.setItemsCanFocus(false);
            List<Peripheral> list = new ArrayList<Peripheral>();
            list.addAll(PeripheralMonitorService.connectedPeripherals.values());
            list.addAll(PeripheralMonitorService.disconnectedPeripherals.values());

            if (getContext() != null) {
                peripheralAdapter = new ScanPairCardAdapter(getContext(), list, this);
                pairedPeripheralsList.setAdapter(peripheralAdapter);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onClick(View v) {
        try {
            // Debounce trace: after a click accepted at 10000 ms, one at 10300 is ignored without
            // updating lastClickTime, and one at 10600 goes through.
            if (SystemClock.elapsedRealtime() - lastClickTime < 500 && lastClickTime != 0)//500 ms
                return;

            lastClickTime = SystemClock.elapsedRealtime();
            // Every action needs Bluetooth on, checked through MainActivity. A click that fails
            // here or the debounce skips refreshPairedList.
            if (!((MainActivity) getActivity()).checkBluetoothEnabled()) {
                return;
            }
            switch (v.getId()) {
                case R.id.only_pair: {
                    String addr = macAddressInput.getText().toString().trim().toUpperCase();
                    if (addr != null && MediaFileUtils.isMacAddress(addr))
                    {
                        // Pairing starts before onCancelClicked clears the field and restores the
                        // list layout.
                        pairFromInput();
                        onCancelClicked(v);
                    } else if (addr != null) {
                        Log.d(LOG_TAG, "Invalid MAC address");
                        showAlert("Device Central", "ERROR: MAC Address is not valid,  Please enter valid MAC address");
                    }
                    break;
                }

                case R.id.scanandpair: {
                    // The scanned MAC later reaches scanReceiver, which passes it to pairDevice.
                    DataWedgeHelper.toggleScanning(getContext(), v);
                    break;
                }

                case R.id.showbarcodetopair: {
                    try {
                        if (barcodeFragment != null) {
                            // Puts the instance created in onCreate into scan_and_pair_layout;
                            // failures are only logged.
                            androidx.fragment.app.FragmentTransaction transaction = requireFragmentManager().beginTransaction();
                            transaction.replace(R.id.scan_and_pair_layout, barcodeFragment);
                            transaction.commit();
                        }
                    } catch (Exception e) {
                        PeripheralMonitorService.log(LOG_TAG, e.getMessage());
                    }
                    break;
                }
                default: {
                }
            }
            refreshPairedList();
        } catch (Exception e) {
            Log.d(LOG_TAG, e.getMessage());
        }
    }

    @Override
    public void onClosed() {
        if (emdkManager != null) {
            emdkManager.release();
        }
        PeripheralMonitorService.emdkManager = null;
    }

    @Override
    public void onOpened(EMDKManager manager) {
        PeripheralMonitorService.emdkManager = manager;
    }

    @Override
    public void onStatus(StatusData statusData) {
        StringBuilder statusStr = new StringBuilder();
        boolean deviceStatus = false;
        boolean refreshPeripheralCardsList = true;
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        switch (statusData.getState()) {
            case DISCOVERING: {
                statusStr.append("Discovering for the Bluetooth device");
                refreshPeripheralCardsList = false;
                break;
            }
            case PAIRED: {
                deviceStatus = true;
                statusStr.append("Bluetooth device paired");
                Log.d(LOG_TAG, "### Device Paired");
                if (getContext() != null) {
                    DataWedgeHelper.sendResumePlugin(getContext());
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            }

            case UNPAIRED: {
                deviceStatus = true;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                statusStr.append("Bluetooth device un-paired");
                if (getContext() != null) {
                    DataWedgeHelper.sendResumePlugin(getContext());
                }
                break;
            }

            case SCANNING: {
                statusStr.append("Scanner Beam is on, aim at the barcode.");
                refreshPeripheralCardsList = false;
                break;
            }

            case WAITING: {
                statusStr.append("Waiting for scanning the barcode");
                refreshPeripheralCardsList = false;
                break;
            }
            default: {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                statusStr.append("\n" + statusData.getState().toString() + ": " + statusData.getResult());
                // The status may come on the SDK's thread; the alert is built on the main thread.
                final String alertMessage = statusStr.toString();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlert("Device Central", alertMessage);
                        }
                    });
                }

                refreshPeripheralCardsList = false;
                break;
            }
        }

        // Final copies are needed inside the Runnable; statusStr is usable directly because it is
        // never reassigned.
        final boolean refreshList = refreshPeripheralCardsList;
        final boolean refreshPairedList = deviceStatus;
        if (refreshList || refreshPairedList) {
            // Without an activity, both the rebuild and the snackbar are skipped; the list is
            // rebuilt at the next resume or state callback.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread because adapter notifications and setAdapter touch
                    // views.
                    if (refreshList) {
                        peripheralAdapter.notifyDataSetChanged();
                        peripheralAdapter.notifyDataSetInvalidated();
                        refreshPairedList();
                    }
                    if (refreshPairedList) {
                        ((MainActivity) getActivity()).showSnackbar(statusStr.toString());
                    }
                }
            });
        }
    }
}
