package com.symbol.devicecentral;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.VolumeProviderCompat;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.ProfileManager;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements PeripheralListener. Most state is static, so the maps, the command queue, the
 * notifier and the EMDK manager outlive one service instance and can be reached by other classes
 * in the package without binding.
 */
public class PeripheralMonitorService extends Service implements PeripheralListener {
    @SuppressLint("LongLogTag")
    public static String TAG = "PeripheralMonitorService";
    public static String statusEventAction = "com.symbol.peripheralStatusEvent"; // broadcast intent for status events
    public static String commandEventAction = "com.symbol.peripheralCommnadEvent"; // broadcast intent for command events
    public static String scanEventAction = "com.symbol.peripheralScanEvent"; // broadcast intent for scanner information events
    /**
     * Set by initDebugFlag to a devicecentral.debug file under the app's external files directory.
     * Only whether that file exists matters, never its contents.
     */
    public static String debugFlagPath;
    /**
     * Starts true, but the static block below calls initDebugFlag at class load and onCreate calls
     * it again. Each call assigns the flag on every path, so after it the flag is true exactly
     * when the debug file exists. log() prints nothing while it is false.
     */
    public static boolean debugEnabled = true;
    /**
     * Shared with ScanAndPairFragment. onOpened sets it and releaseEmdk clears it, so a null value
     * means no EMDK session is open.
     */
    public static EMDKManager emdkManager;
    public static String deviceModel = Build.MODEL;
    /**
     * Pending EMDK requests. queueProfileCommand pushes each one at the head, so
     * processProfileQueue walks them newest first. Each entry is a one-key map from device key to
     * command, and every drain clears the whole deque.
     */
    public static ArrayDeque<Map<String, ProfileCommand>> pendingCommands = new ArrayDeque<>();

    static {
        // Runs after the static fields declared above it have been set. initDebugFlag only uses
        // TAG, debugFlagPath and debugEnabled, which are all declared before this block, so the
        // block must stay below them.
        initDebugFlag();
    }

    /**
     * Identifier prefixes of wired scanners reported by DataWedge. datawedgeReceiver and
     * scanReceiver act only on identifiers that start with one of them, and deleteStalePrefs
     * removes preference files named with them. The two prefixes start with different letters, so
     * an identifier matches at most one and each loop acts on it once.
     */
    public static String[] scannerPrefixes = {"PLUGABLE", "USB"};
    /**
     * One static session. initMediaSession releases the previous session before it builds a new
     * one.
     */
    public static MediaSessionCompat mediaSession;
    /**
     * Null until registerPrefsListener runs. initMediaSession reads the stored feedback volume
     * from it and builds no volume provider while it is null.
     */
    public static SharedPreferences smartLeashPrefs = null;
    /**
     * Created only once per process in onCreate. Because it is static, a recreated service reuses
     * it.
     */
    static PeripheralNotifier notifier;
    /**
     * Keyed by Peripheral.getKey(). When movePeripheral adds a key to one map it removes it from
     * the other, so a key sits in at most one of the two maps.
     */
    static Map<String, Peripheral> connectedPeripherals = new HashMap<>();
    static Map<String, Peripheral> disconnectedPeripherals = new HashMap<>();
    /**
     * Serialises the user-background and user-foreground handlers, so a session stop and a session
     * start never overlap.
     */
    public static Object receiverLock = new Object();
    /**
     * The feedback volume read from smartLeashPrefs when the media session was last built. It is
     * passed to the volume provider as its starting level.
     */
    static int initialVolume = 0;
    /**
     * The level the volume provider restores on every volume key press. Only setFeedbackVolume
     * changes it.
     */
    private static int feedbackVolume = ToneManager.originalVolume;
    /**
     * The NOTIFICATION_PREF file, opened in onCreate. It maps each peripheral id to its
     * notification id. nextNotificationId reads and extends it, and the ACL handlers call
     * contains(deviceId) on it to tell whether a device already has an id.
     */
    private static SharedPreferences notificationPrefs;
    /**
     * Each counter starts at its block base and is incremented before use, so the first id of a
     * block is base + 1, for example 101 for rs507. These ids therefore never equal the foreground
     * notification id 1. Each block holds 100 ids: the 100th increment of rs507NotificationId
     * yields 200, the base of the next block. The counters live only in memory and restart at
     * their bases with the process, while stored ids persist, so a new id skips every stored one.
     */
    private static int rs507NotificationId = 100;
    private static int rs6000NotificationId = 200;
    private static int hs3100NotificationId = 300;
    private static int li3678NotificationId = 400;
    private static int ds3678NotificationId = 500;
    private static int rs5000NotificationId = 600;
    private static int printerNotificationId = 700;
    private static int paymentNotificationId = 800;
    private static int ds2278NotificationId = 900;
    private static int ds8178NotificationId = 1000;
    private static int rs5100NotificationId = 1100;
    private static int cordedScannerNotificationId = 1200;
    /**
     * Set by updateConnectionLists when it adds a generic Bluetooth device, and reset at the start
     * of every call, so it reflects only the latest call. The bond handler reads it right after
     * its own updateConnectionLists call to decide whether to start discovery.
     */
    private static boolean discoveryNeeded = false;
    /**
     * True only while a discovery started by the bond handler is running.
     * ACTION_DISCOVERY_FINISHED does its work only when this is set.
     */
    private static boolean discovering = false;
    /**
     * The address whose pairing progress is dismissed when that discovery finishes; it is empty
     * otherwise.
     */
    private static String discoveryAddress = "";
    private static Map<String, Integer> notificationIds;
    /**
     * Set when an EMDK reply holds a characteristic-error whose text contains Permission Error. A
     * finishing ProfileCommandTask then puts its command back in the queue. The next QUERY_STATUS
     * task clears the flag and waits 5 seconds before it sends.
     */
    public boolean permissionError = false;
    /**
     * Null until EMDK opens and again after releaseEmdk. While it is null, queued commands wait
     * for onOpened.
     */
    public ProfileManager profileManager;
    /**
     * Set when a command is queued before profileManager exists. onOpened clears it and drains the
     * queue once the manager arrives.
     */
    public boolean delayedQueueFlag = false;
    /**
     * Built in onCreate but registered by registerBluetoothReceiver from onStartCommand, so
     * onCreate must run before the first registration.
     */
    IntentFilter bluetoothFilter;
    BluetoothAdapter bluetoothAdapter;
    BluetoothHeadset headset;
    IntentFilter screenFilter = new IntentFilter();
    /**
     * Profile names passed to processProfile for paging and for firmware updates. The XML built in
     * processProfileQueue carries the same names in its ProfileName parameter.
     */
    String pageProfile = "RS6000PageScannerProfile";
    String updateProfile = "RS6000UpdateFirmwareProfile";
    /**
     * The serial number and file for the next firmware update, both set by commandReceiver. The
     * serial is cleared once an update uses it; the file keeps its value until the next
     * processQueue event.
     */
    String firmwareSerial = "";
    String firmwareFile = "";
    /**
     * Tracks whether a client is bound. onBind and onRebind set it and onUnbind clears it.
     */
    boolean bound = false;
    /**
     * True until the user switch receiver is first registered. After that,
     * registerUserSwitchReceiver does nothing, so the receiver is never registered twice by one
     * instance.
     */
    boolean firstUserSwitch = true;
    UserSwitchReceiver userSwitchReceiver = new UserSwitchReceiver();
    private ScheduledExecutorService scheduler;
    /**
     * Mirrors the screen state. onCreate seeds it from PowerManager and screenReceiver keeps it
     * current. Notifications are shown and timed status queries are sent only while it is true.
     */
    private boolean screenOn = false;
    public boolean serviceEnabled = true;
    /**
     * All three values are in seconds. refreshElapsed is one counter shared by every connected
     * scanner; it grows by refreshInterval each time a scanner is visited on a timer tick. Once it
     * exceeds refreshTimeout, the next scanner visited triggers a status query if the screen is
     * on.
     */
    private int refreshTimeout = 300;
    private int refreshElapsed = 0;
    private int refreshInterval = 20;
    /**
     * The address of a scanner (or, for the headset field, a headset) that connected before it was
     * bonded. The bond handler completes that connect when BOND_BONDED arrives for the same
     * address, compared ignoring case.
     */
    private String pendingRingAddress = "";
    private String pendingHeadsetAddress = "";
    /**
     * The last bond state read from ACTION_BOND_STATE_CHANGED, or -1 until one arrives.
     */
    int bondState = -1;
    /**
     * Details of the last error element parsed from an EMDK reply. errorMessage is also the text
     * that the catch blocks in forgetPeripheral and clearPeripheral log.
     */
    private String errorType = "";
    private String errorParamName = "";
    private String errorDescription = "";
    private String errorMessage = "";
    /**
     * Handed to every client that binds. Its getService returns this instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Guards registerBluetoothReceiver and unregisterBluetoothReceiver, so each takes effect only
     * when the receiver is in the opposite state.
     */
    private boolean receiverRegistered = false;
    /**
     * Matches vendor-specific headset event broadcasts. onCreate narrows it further with a company
     * id category before it registers headsetReceiver.
     */
    private IntentFilter headsetFilter = new IntentFilter("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
    private BroadcastReceiver headsetReceiver = new HeadsetEventReceiver();
    /**
     * Null whenever the proximity receiver is not registered. The register and unregister methods
     * use this as their guard.
     */
    private SmartLeashEventReceiver smartLeashReceiver = null;

    /**
     * Removes preference files that wired scanners left from earlier runs, so such a scanner is
     * listed again only after DataWedge reports it. Only files whose names start with a
     * scannerPrefixes entry are touched. The name without .xml is both the preference name that
     * scanReceiver used and the key that forgetPeripheral drops from the maps. It runs from
     * onStartCommand after loadPairedPeripherals.
     */
    private void deleteStalePrefs() {
        File sharedPrefsdir = new File(getApplicationInfo().dataDir, "shared_prefs");
        if (sharedPrefsdir.exists() && sharedPrefsdir.isDirectory()) {
            String[] fileList = sharedPrefsdir.list();
            if (fileList != null && fileList.length > 0) {
                for (String file : fileList) {
                    for (String scannerPrefix : scannerPrefixes) {
                        if (file.startsWith(scannerPrefix)) {
                            // Strips the four characters of the .xml suffix, so every matching
                            // file is taken to end with it. For example, USB1.xml becomes USB1.
                            String prefName = file.substring(0, file.length() - ".xml".length());
                            if (App.getAppContext().getSharedPreferences(prefName, MODE_PRIVATE) != null) {
                                // A failure in the deletions below is only logged.
                                // forgetPeripheral still runs afterwards, clearing the name from
                                // both maps and cancelling its notification.
                                try {
                                    App.getAppContext().deleteSharedPreferences(prefName);
                                    File xmlFile = new File(getApplicationInfo().dataDir, file);
                                    if (xmlFile.delete()) {
                                        log(TAG, "SharedPreferences File deleted : " + file);
                                    }
                                } catch (Exception e) {
                                    log(TAG, e.getMessage());
                                }
                                forgetPeripheral(prefName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks EMDK for its manager. The manager is delivered later to the listener's onOpened, not
     * returned here. An exception from the request is only logged and leaves emdkManager
     * unchanged.
     */
    void initEmdk() {
        log(TAG, "initEMDK");
        try {
            EMDKManager.getEMDKManager(PeripheralMonitorService.this, new EMDKManager.EMDKListener() {

                @Override
                public void onClosed() {
                    // An unexpected close releases the dead manager and requests a new one.
                    // profileManager stays null until the next onOpened, so commands queued in
                    // between are deferred.
                    log(TAG, "EMDK is closed unexpectedly");
                    releaseEmdk();
                    initEmdk();
                }

                @Override
                public void onOpened(EMDKManager manager) {
                    // Published both statically and to ScanAndPairFragment, so both use the same
                    // manager.
                    emdkManager = manager;
                    ScanAndPairFragment.emdkManager = emdkManager;

                    // A scan-and-pair feature left from an earlier manager is released, and the
                    // fragment's reference to it is dropped.
                    if (emdkManager != null && ScanAndPairFragment.scanAndPairManager != null) {
                        emdkManager.release(EMDKManager.FEATURE_TYPE.SCANANDPAIR);
                    }

                    ScanAndPairFragment.scanAndPairManager = null;

                    if (emdkManager == null) return;

                    // Profile requests need this instance. Once it exists, queueProfileCommand
                    // sends commands at once instead of deferring them.
                    profileManager = (ProfileManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.PROFILE);
                    // Drains the commands that were queued while EMDK was not yet open.
                    if (delayedQueueFlag && profileManager != null) {
                        log(TAG, "Delayed Queue Processing Flag was true, now processing profile Queue");
                        delayedQueueFlag = false;
                        processProfileQueue();
                    }
                }

            });
        } catch (Exception e) {
            log(TAG, e.getMessage());
        }
    }

    /**
     * Listens for proximity broadcasts on the application context. The null check keeps a repeated
     * user-session start from registering a second receiver.
     */
    private void registerSmartLeashReceiver() {
        if (smartLeashReceiver != null) {
            return;
        }
        smartLeashReceiver = new SmartLeashEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zebra.bluetooth.bqr.proximity");
        getApplicationContext().registerReceiver(smartLeashReceiver, intentFilter);
    }

    /**
     * Opens the shared configuration preferences and lets SmartLeash react to changes in them. It
     * must run before initMediaSession, which needs smartLeashPrefs to build its volume provider;
     * startUserSession keeps that order.
     */
    private void registerPrefsListener() {
        smartLeashPrefs = App.getAppContext().getSharedPreferences(AppConstants.deviceCentralConfig, MODE_PRIVATE);
        if (smartLeashPrefs != null) {
            smartLeashPrefs.registerOnSharedPreferenceChangeListener(SmartLeash.sharedPreferenceChangeListener);
        }
    }

    private static int getFeedbackVolume() {
        return feedbackVolume;
    }

    /**
     * Undoes registerSmartLeashReceiver and registerPrefsListener. smartLeashPrefs itself stays
     * set, so a later initMediaSession can still read the stored volume.
     */
    private void unregisterSmartLeashReceiver() {
        if (smartLeashReceiver != null) {
            getApplicationContext().unregisterReceiver(smartLeashReceiver);
            smartLeashReceiver = null;
        }

        if (smartLeashPrefs != null) {
            smartLeashPrefs.unregisterOnSharedPreferenceChangeListener(SmartLeash.sharedPreferenceChangeListener);
        }
    }

    /**
     * Directions 1, -1 and 0 all reset the stream to the stored feedback volume, so the volume keys
     * do not change the level while this session handles them. Other direction values are ignored.
     */
    public static VolumeProviderCompat createVolumeProvider(final int currentVolume) {
        // Relative volume control with a maximum of 100, reporting currentVolume as its level.
        // onAdjustVolume never calls setCurrentVolume, so the reported level stays at that
        // starting value.
        return new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, currentVolume) {
            @Override
            public void onAdjustVolume(int direction) {
                if (direction == AudioManager.ADJUST_SAME) {
                    // getFeedbackVolume is read on each key press, so a later setFeedbackVolume
                    // takes effect without rebuilding the provider.
                    ToneManager.setStreamVolume(getFeedbackVolume());
                }

                if (direction == AudioManager.ADJUST_RAISE || direction == AudioManager.ADJUST_LOWER) {
                    ToneManager.setStreamVolume(getFeedbackVolume());
                }
            }
        };
    }

    /**
     * A null context, a missing external directory or an exception all give false. Messages here
     * go through Log.d rather than log(), so they print whatever the flag's current value.
     */
    @SuppressLint("LongLogTag")
    public static void initDebugFlag() {
        Log.d(TAG, "setLoggingFlag");
        Context context = App.getAppContext();
        if (context != null) {
            try {
                File devicecentralDir = context.getExternalFilesDir(null);
                if (devicecentralDir != null) {
                    debugFlagPath = devicecentralDir.getAbsolutePath() + "/devicecentral.debug";
                    File debugFlag = new File(debugFlagPath);
                    if (debugFlag.exists()) {
                        debugEnabled = true;
                        Log.d(TAG, "DEBUG MODE ENABLED");
                    } else {
                        Log.d(TAG, "DEBUG MODE DISABLED");
                        debugEnabled = false;
                    }
                } else {
                    Log.d(TAG, "No External Files Dir");
                    debugEnabled = false;
                }
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
                debugEnabled = false;
            }
        } else {
            Log.d(TAG, "context is null");
            debugEnabled = false;
        }
    }

    /**
     * Replaces the static session with a new one that handles media buttons and transport controls
     * and reports a playing state at position 0 and speed 0. When smartLeashPrefs is set, volume
     * keys handled by this session go to a provider from createVolumeProvider. That provider is
     * seeded with the stored smartLeashAudioFeedbackVolume, or 0 if none is stored.
     */
    public static void initMediaSession() {
        // Releasing first keeps a single live session when a user session is restarted.
        releaseMediaSession();
        mediaSession = new MediaSessionCompat(App.getAppContext(), "AudioPlayService");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0L, 0.0F).build();

        mediaSession.setPlaybackState(state);
        if (smartLeashPrefs != null) {
            initialVolume = smartLeashPrefs.getInt("smartLeashAudioFeedbackVolume", 0);
            log(TAG, "InitialVolumeLevel : " + initialVolume);
            VolumeProviderCompat provider = createVolumeProvider(initialVolume);
            mediaSession.setPlaybackToRemote(provider);
        }
    }

    /**
     * Releases the session but keeps the reference; initMediaSession overwrites it on the next
     * start.
     */
    public static void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    /**
     * Asks DataWedge to send SCANNER_STATUS notifications for this package. They arrive as
     * NOTIFICATION_ACTION broadcasts in datawedgeReceiver, which registerDatawedgeReceiver
     * registers separately.
     */
    public static void registerDatawedgeNotifications() {
        Bundle config = new Bundle();
        config.putString("com.symbol.datawedge.api.APPLICATION_NAME", "com.symbol.devicecentral");
        config.putString("com.symbol.datawedge.api.NOTIFICATION_TYPE", "SCANNER_STATUS");

        Intent intent = new Intent();
        intent.setAction("com.symbol.datawedge.api.ACTION");
        intent.putExtra("com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION", config);
        // setPackage limits delivery to the DataWedge package.
        intent.setPackage("com.symbol.datawedge");
        App.getAppContext().sendBroadcast(intent);
    }

    /**
     * Sends the same bundle as registration, but under the unregister key. Called from onDestroy.
     */
    public static void unregisterDatawedgeNotifications() {
        Bundle config = new Bundle();
        config.putString("com.symbol.datawedge.api.APPLICATION_NAME", "com.symbol.devicecentral");
        config.putString("com.symbol.datawedge.api.NOTIFICATION_TYPE", "SCANNER_STATUS");

        Intent intent = new Intent();
        intent.setAction("com.symbol.datawedge.api.ACTION");
        intent.putExtra("com.symbol.datawedge.api.UNREGISTER_FOR_NOTIFICATION", config);
        intent.setPackage("com.symbol.datawedge");
        App.getAppContext().sendBroadcast(intent);
    }

    public static void setFeedbackVolume(int feedbackVolume) {
        PeripheralMonitorService.feedbackVolume = feedbackVolume;
    }

    /**
     * Requests the list of scanners. The reply arrives as a broadcast carrying
     * RESULT_ENUMERATE_SCANNERS, which datawedgeReceiver turns into scanEventAction events for
     * scanReceiver.
     */
    public static void enumerateScanners() {
        Intent intent = new Intent();
        intent.setAction("com.symbol.datawedge.api.ACTION");
        intent.putExtra("com.symbol.datawedge.api.ENUMERATE_SCANNERS", "");
        intent.setPackage("com.symbol.datawedge");
        App.getAppContext().sendBroadcast(intent);
    }

    public static void refreshScanners() {
        enumerateScanners();
    }

    /**
     * Looks in connectedPeripherals first. Since movePeripheral keeps a key in at most one map,
     * the order does not change the result. Returns null when neither map holds the key.
     */
    public static Peripheral getPeripheral(String key) {
        log(TAG, "getPeripheral - " + key);
        Map<String, Peripheral> map = connectedPeripherals;
        if (map.containsKey(key)) {
            return map.get(key);
        }
        map = disconnectedPeripherals;
        if (map.containsKey(key)) {
            return map.get(key);
        }
        return null;
    }

    /**
     * Prints only while debugEnabled is true. Messages that must always print call Log.d directly,
     * as initDebugFlag and nextNotificationId do.
     */
    public static void log(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);

        }
    }

    /**
     * Matches device names against all bonded devices, ignoring case. Only the payment branch uses
     * it: payment devices are recognised by address but built only when a bonded device also has
     * the given name.
     */
    private boolean isNamedBonded(String peripheralName) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getName().toString().equalsIgnoreCase(peripheralName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches addresses against bonded devices, ignoring case. The ACL handlers use it to hold
     * back scanners and headsets that connect before bonding has completed.
     */
    private boolean isAddressBonded(String peripheralAddress) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().toString().equalsIgnoreCase(peripheralAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a vendor headset event in that headset's preferences and announces it with
     * updateNotification, which commandReceiver turns into a notification refresh. args[0] is the
     * command name, and the positions after it depend on that name. A wrong type or a missing
     * position ends processing in the outer catch, before the commit and the broadcast. An unknown
     * command still commits an empty edit and sends the broadcast.
     */
    private void processAtCommand(Object[] args, String deviceAddress) {
        // The device address names the preferences file. The ACL handlers and headsetListener
        // write connection state to the same file.
        SharedPreferences.Editor editor = getSharedPreferences(deviceAddress, MODE_PRIVATE).edit();
        log(TAG, "Process AT Commnad ------------");
        try {
            for (Object arg : args) {
                log(TAG, "AT arg: " + arg);
            }

            // A first argument that is not a String skips all three commands but still commits and
            // broadcasts.
            if (args[0] instanceof String) {
                log(TAG, "Processing received AT Command: " + args[0]);
                // Capability reply: args[1] to args[3] are strings for firmware version,
                // capability and serial number. A value that is not a String throws
                // ClassCastException into the outer catch, so nothing is committed or broadcast.
                if (args[0].equals("XHSTCAP")) {
                    editor.putString(AppConstants.firmwareVersion, (String) args[1]);
                    editor.putString(AppConstants.headsetCapability, (String) args[2]);
                    editor.putString(AppConstants.serialNumber, (String) args[3]);
                } else if (args[0].equals("XHSTBATSOH")) {
                    // args[1] is a health figure: 81 or more stores the good text, and 80 or less
                    // stores the replace text. For example, 95 gives good and 60 gives replace.
                    editor.putString(AppConstants.batteryHealthStatus, (((Integer) args[1]).intValue() >= 81) ? getString(R.string.hs3100_health_status_good) : getString(R.string.hs3100_health_status_replace));
                    editor.putString(AppConstants.batterySerial, (String) args[2]);
                    String healthDate = "";
                    // args[3] is optional. If it is missing or not an Integer, the inner catch
                    // runs while healthDate is still empty, so no date is written and processing
                    // continues. An Integer such as 12345 is stored as its decimal text.
                    try {
                        healthDate = ((Integer) args[3]).toString();
                        if (!healthDate.equals("")) {
                            editor.putString(AppConstants.batteryManufactureDate, healthDate);
                        }
                    } catch (Exception ex) {
                        if (!healthDate.equals("")) {
                            editor.putString(AppConstants.batteryManufactureDate, healthDate);
                        }
                    }
                } else if (args[0].equals("XHSTBATSOC")) {
                    // Charge reply: args[1] is stored as decimal text, so 57 becomes 57. args[2]
                    // and args[3] are handled as in the health reply.
                    editor.putString(AppConstants.batteryCharge, ((Integer) args[1]).toString());
                    editor.putString(AppConstants.batterySerial, (String) args[2]);
                    String deviceDate = "";
                    try {
                        deviceDate = ((Integer) args[3]).toString();
                        if (!deviceDate.equals("")) {
                            editor.putString(AppConstants.batteryManufactureDate, deviceDate);
                        }
                    } catch (Exception ex) {
                        if (!deviceDate.equals("")) {
                            editor.putString(AppConstants.batteryManufactureDate, deviceDate);
                        }
                    }
                }
            }
            // commit writes synchronously before the broadcast, so a reader triggered by the
            // broadcast sees the new values.
            editor.commit();
            Intent commandIntent = new Intent(PeripheralMonitorService.commandEventAction);
            commandIntent.putExtra(AppConstants.event, AppConstants.updateNotification);
            commandIntent.putExtra(AppConstants.macAddress, deviceAddress);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(commandIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored notification id for peripheralId, or assigns a new one. When none is
     * stored, the id block comes from the class of the first connected peripheral met in
     * connectedPeripherals' iteration order, not from peripheralId itself. That block's counter is
     * advanced past every id already stored, saved under peripheralId and returned. With no
     * connected peripheral of a listed class, it returns -1 and stores nothing. onCreate must have
     * set notificationPrefs and notificationIds first.
     */
    public static int nextNotificationId(String peripheralId) {
        Log.d(TAG, "getNextNotificationId peripheralId" + peripheralId);
        Log.d(TAG, "getNextNotificationId notificationIDs.containsKey(peripheralId)" + notificationIds.containsKey(peripheralId));
        String result = "";
        // Ids persist in the file across restarts, so a peripheral that already has an id keeps
        // it.
        if (notificationPrefs.contains(peripheralId)) {
            Log.d(TAG, "getNextNotificationId INSIDE IF peripheralId" + peripheralId);
            result = "getNextNotificationId INSIDE IF returning" + notificationPrefs.getInt(peripheralId, -1);
        } else {
            Map<String, Peripheral> devices = connectedPeripherals;
            for (Peripheral peripheral : devices.values()) {
                if (peripheral instanceof RS507Peripheral) {
                    // Example: with 101 and 102 already stored and the counter back at 100 after a
                    // restart, the loop tries 101 and 102, finds both taken, and stores 103.
                    // getAll() is read again on each try.
                    do { rs507NotificationId++; } while (notificationPrefs.getAll().containsValue(rs507NotificationId));
                    // commit is synchronous, so the getInt at the end of the method reads the
                    // value just written.
                    notificationPrefs.edit().putInt(peripheralId, rs507NotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + rs507NotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_RS507";
                    break;
                } else if (peripheral instanceof RS6000RingScannerPeripheral) {
                    do { rs6000NotificationId++; } while (notificationPrefs.getAll().containsValue(rs6000NotificationId));
                    notificationPrefs.edit().putInt(peripheralId, rs6000NotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + rs6000NotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_RS6000";
                    break;
                } else if (peripheral instanceof DS3678Peripheral) {
                    do { ds3678NotificationId++; } while (notificationPrefs.getAll().containsValue(ds3678NotificationId));
                    notificationPrefs.edit().putInt(peripheralId, ds3678NotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + ds3678NotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_ds3678";
                    break;
                } else if (peripheral instanceof DS2278Peripheral) {
                    do { ds2278NotificationId++; } while (notificationPrefs.getAll().containsValue(ds2278NotificationId));
                    notificationPrefs.edit().putInt(peripheralId, ds2278NotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + ds2278NotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_ds2278";
                    break;
                } else if (peripheral instanceof DS8178Peripheral) {
                    do { ds8178NotificationId++; } while (notificationPrefs.getAll().containsValue(ds8178NotificationId));
                    notificationPrefs.edit().putInt(peripheralId, ds8178NotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + ds8178NotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_ds8178";
                    break;
                } else if (peripheral instanceof LI3678Peripheral) {
                    do { li3678NotificationId++; } while (notificationPrefs.getAll().containsValue(li3678NotificationId));
                    notificationPrefs.edit().putInt(peripheralId, li3678NotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + li3678NotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_li3678";
                    break;
                } else if (peripheral instanceof PrinterPeripheral) {
                    do { printerNotificationId++; } while (notificationPrefs.getAll().containsValue(printerNotificationId));
                    notificationPrefs.edit().putInt(peripheralId, printerNotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + printerNotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_printer";
                    break;
                } else if (peripheral instanceof PaymentPeripheral) {
                    do { paymentNotificationId++; } while (notificationPrefs.getAll().containsValue(paymentNotificationId));
                    notificationPrefs.edit().putInt(peripheralId, paymentNotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + paymentNotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_payment";
                    break;
                } else if (peripheral instanceof Hs3100Peripheral) {
                    do { hs3100NotificationId++; } while (notificationPrefs.getAll().containsValue(hs3100NotificationId));
                    notificationPrefs.edit().putInt(peripheralId, hs3100NotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + hs3100NotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_hs3100";
                    break;
                } else if (peripheral instanceof RS5000Peripheral) {
                    do { rs5000NotificationId++; } while (notificationPrefs.getAll().containsValue(rs5000NotificationId));
                    notificationPrefs.edit().putInt(peripheralId, rs5000NotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + rs5000NotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_rs5000";
                    break;
                } else if (peripheral instanceof CordedScannerPeripheral) {
                    do { cordedScannerNotificationId++; } while (notificationPrefs.getAll().containsValue(cordedScannerNotificationId));
                    notificationPrefs.edit().putInt(peripheralId, cordedScannerNotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + cordedScannerNotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_rs5000";
                    break;
                } else if (peripheral instanceof RS5100RingScannerPeripheral) {
                    do { rs5100NotificationId++; } while (notificationPrefs.getAll().containsValue(rs5100NotificationId));
                    notificationPrefs.edit().putInt(peripheralId, rs5100NotificationId).commit();
                    Log.d(TAG, "getNextNotificationId INSIDE ELSE" + rs5100NotificationId);
                    result = "getNextNotificationId INSIDE ELSE notificationId_rs5000";
                    break;
                }
            }
            // no connected peripheral of a known type
            if (result.equals("")) {
                return -1;
            }
        }
        Log.d(TAG, result);
        // Both paths end here and read the id back from the file.
        return notificationPrefs.getInt(peripheralId, -1);
    }

    /**
     * Pushes a one-entry map to the head of pendingCommands. With a profile manager, the whole
     * queue drains at once, older entries included. Without one, the entry waits and
     * delayedQueueFlag makes onOpened drain it. Repeated requests are not merged, so the same
     * device can be queried twice.
     */
    public void queueProfileCommand(String deviceKey, ProfileCommand command) {
        HashMap<String, ProfileCommand> entry = new HashMap<>();
        entry.put(deviceKey, command);
        pendingCommands.push(entry);
        if (profileManager != null) {
            log(TAG, "addProfileCommand");
            processProfileQueue();
        } else {
            log(TAG, "ProfileMangager object was not ready to process queue, setting delayed queue processing flag to true");
            delayedQueueFlag = true;
        }
    }

    /**
     * Entry point for a device reported by any source. An unknown deviceId becomes a new
     * Peripheral of the first class whose test matches (payment devices match by address). It gets
     * a notification id and goes to the connected or disconnected map; a connected scanner also
     * gets a QUERY_STATUS queued. A known id is re-checked with isConnected and moved. An unknown
     * id with a null name, or with a name that matches no class, adds nothing.
     */
    public void updateConnectionLists(String deviceName, String deviceId, boolean liveCheck) {
        log(TAG, "Updating Connection State Lists");
        // Reset on every call; only the generic-device branch sets it again.
        discoveryNeeded = false;
        Peripheral existing = null;
        // The disconnected map is searched first. Since a key sits in at most one map, the order
        // does not change which object is found.
        Map<String, Peripheral> deviceMap = disconnectedPeripherals;
        if (deviceMap.containsKey(deviceId)) {
            existing = deviceMap.get(deviceId);
        } else {
            deviceMap = connectedPeripherals;
            if (deviceMap.containsKey(deviceId)) {
                existing = deviceMap.get(deviceId);
            }
        }
        if (existing == null) {
            if (deviceName != null) {
                boolean connected;
                Peripheral peripheral;
                // The name tests run in this order and the first match wins, so a name accepted by
                // two tests gets the earlier class.
                if (RS6000RingScannerPeripheral.isRs6000Peripheral(deviceName)) {
                    // nextNotificationId runs before this device is in either map, so the block it
                    // picks follows whatever is already connected. It returns -1 when nothing of a
                    // listed class is connected, and that value is passed to the constructor.
                    peripheral = new RS6000RingScannerPeripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    // With liveCheck the peripheral object is asked. Otherwise the bonded device's
                    // state is read and written to the device's preferences first, with
                    // connection_start_time 0 meaning not connected.
                    if (liveCheck) {
                        connected = peripheral.isConnected();
                    } else {
                        connected = isDeviceConnected(deviceId);
                        if (!connected) {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, false);
                            editor.putLong(AppConstants.connectionStartTime, 0);
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, true);
                            editor.putLong(AppConstants.connectionStartTime, System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                    // Only connected scanners are queried. A disconnected one goes to the
                    // disconnected map, where movePeripheral releases it.
                    if (connected) {
                        log(TAG, "insertPeripheral(pbrs, connectedDevices) " + peripheral.getKey());
                        movePeripheral(peripheral, connectedPeripherals, true);
                        // The reply is parsed into the deviceId preferences. parseScannerXml then
                        // refreshes this connected peripheral's card and notification.
                        queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                    } else {
                        log(TAG, "insertPeripheral(pbrs, disconnectedDevices) " + peripheral.getKey());
                        movePeripheral(peripheral, disconnectedPeripherals, true);
                    }
                } else if (RS5100RingScannerPeripheral.isRs5100Peripheral(deviceName)) {
                    peripheral = new RS5100RingScannerPeripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    if (liveCheck) {
                        connected = peripheral.isConnected();
                    } else {
                        connected = isDeviceConnected(deviceId);
                        if (!connected) {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, false);
                            editor.putLong(AppConstants.connectionStartTime, 0);
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, true);
                            editor.putLong(AppConstants.connectionStartTime, System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                    if (connected) {
                        log(TAG, "insertPeripheral(pbrs, connectedDevices) " + peripheral.getKey());
                        movePeripheral(peripheral, connectedPeripherals, true);
                        queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                    } else {
                        log(TAG, "insertPeripheral(pbrs, disconnectedDevices) " + peripheral.getKey());
                        movePeripheral(peripheral, disconnectedPeripherals, true);
                    }
                } else if (RS507Peripheral.isRs507(deviceName)) {
                    peripheral = new RS507Peripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    log(TAG, "RS507Periphera) isBluetoothRingScanner" + peripheral.getKey());
                    if (liveCheck) {
                        connected = peripheral.isConnected();
                        log(TAG, "RS507Periphera) isBluetoothRingScanner11" + connected);
                    } else {
                        connected = isDeviceConnected(deviceId);
                        log(TAG, "RS507Periphera) isBluetoothRingScanner22" + connected);
                        if (!connected) {
                            log(TAG, "RS507Periphera) isBluetoothRingScanner22" + connected);
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, false);
                            editor.putLong(AppConstants.connectionStartTime, 0);
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, true);
                            editor.putLong(AppConstants.connectionStartTime, System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                    if (connected) {
                        log(TAG, "insertPeripheral(pbrs, connectedDevices) " + peripheral.getKey());
                        movePeripheral(peripheral, connectedPeripherals, true);
                        queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                    } else {
                        log(TAG, "insertPeripheral(pbrs, disconnectedDevices) " + peripheral.getKey());
                        movePeripheral(peripheral, disconnectedPeripherals, true);
                    }
                } else if (Hs3100Peripheral.isHs3100Name(deviceName)) {
                    // Headset, RS5000, corded, payment, printer and generic devices always ask the
                    // peripheral, whatever liveCheck says. They do not write connected here.
                    Hs3100Peripheral hs3100 = new Hs3100Peripheral(deviceName, deviceId, this, nextNotificationId(deviceId));

                    // No status query is queued for the headset; its details arrive through
                    // processAtCommand.
                    if (hs3100.isConnected()) {
                        log(TAG, "insertPeripheral(pbh, connectedDevices) " + hs3100.getKey());
                        movePeripheral(hs3100, connectedPeripherals, true);
                    } else {
                        log(TAG, "insertPeripheral(pbh, disconnectedDevices)  " + hs3100.getKey());
                        movePeripheral(hs3100, disconnectedPeripherals, true);
                    }
                } else if (RS5000Peripheral.isRs5000(deviceName)) {
                    RS5000Peripheral rs5000 = new RS5000Peripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    if (!rs5000.isConnected()) {
                        log(TAG, "insertPeripheral(pcrs, disconnectedDevices)  " + rs5000.getKey());
                        movePeripheral(rs5000, disconnectedPeripherals, true);
                    } else {
                        log(TAG, "insertPeripheral(pcrs, connectedDevices) " + rs5000.getKey());
                        movePeripheral(rs5000, connectedPeripherals, true);
                        queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                    }
                } else if (CordedScannerPeripheral.isCordedScanner(deviceName)) {
                    // Wired scanners arrive here from scanReceiver with their DataWedge identifier
                    // as both name and id, so this name test sees that identifier.
                    CordedScannerPeripheral corded = new CordedScannerPeripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    if (!corded.isConnected()) {
                        log(TAG, "insertPeripheral(pcrs, disconnectedDevices)  " + corded.getKey());
                        movePeripheral(corded, disconnectedPeripherals, true);
                    } else {
                        log(TAG, "insertPeripheral(pcrs, connectedDevices) " + corded.getKey());
                        movePeripheral(corded, connectedPeripherals, true);
                        queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                    }
                } else if (LI3678Peripheral.isLi3678(deviceName)) {
                    LI3678Peripheral li3678 = new LI3678Peripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    log(TAG, "LI3678Periphera) isBluetoothRingScanner" + li3678.getKey());
                    if (liveCheck) {
                        connected = li3678.isConnected();
                        log(TAG, "LI3678Periphera) isBluetoothRingScanner11" + connected);
                    } else {
                        connected = isDeviceConnected(deviceId);
                        log(TAG, "LI3678Periphera) isBluetoothRingScanner22" + connected);
                        if (!connected) {
                            log(TAG, "LI3678Periphera) isBluetoothRingScanner22" + connected);
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, false);
                            editor.putLong(AppConstants.connectionStartTime, 0);
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, true);
                            editor.putLong(AppConstants.connectionStartTime, System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                    if (!connected) {
                        log(TAG, "insertPeripheral(pbrs, disconnectedDevices) " + li3678.getKey());
                        movePeripheral(li3678, disconnectedPeripherals, true);
                    } else {
                        log(TAG, "insertPeripheral(pbrs, connectedDevices) " + li3678.getKey());
                        movePeripheral(li3678, connectedPeripherals, true);
                        queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                    }
                } else if (PaymentPeripheral.isPaymentAddress(deviceId)) {
                    if (isNamedBonded(deviceName)) {
                        PaymentPeripheral payment = new PaymentPeripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                        connected = payment.isConnected();
                        if (connected) {
                            movePeripheral(payment, connectedPeripherals, true);
                        } else {
                            movePeripheral(payment, disconnectedPeripherals, true);
                        }
                    }
                    log(TAG, "### Find Payment !!!! ");
                } else if (DS3678Peripheral.isMatchingModel(deviceName)) {
                    DS3678Peripheral ds3678 = new DS3678Peripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    log(TAG, "DS3678Periphera) isBluetoothRingScanner" + ds3678.getKey());
                    if (liveCheck) {
                        connected = ds3678.isConnected();
                        log(TAG, "DS3678Periphera) isBluetoothRingScanner11" + connected);
                    } else {
                        connected = isDeviceConnected(deviceId);
                        log(TAG, "DS3678Periphera) isBluetoothRingScanner22" + connected);
                        if (!connected) {
                            log(TAG, "DS3678Periphera) isBluetoothRingScanner22" + connected);
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, false);
                            editor.putLong(AppConstants.connectionStartTime, 0);
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, true);
                            editor.putLong(AppConstants.connectionStartTime, System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                    if (!connected) {
                        log(TAG, "insertPeripheral(pbrs, disconnectedDevices) " + ds3678.getKey());
                        movePeripheral(ds3678, disconnectedPeripherals, true);
                    } else {
                        log(TAG, "insertPeripheral(pbrs, connectedDevices) " + ds3678.getKey());
                        movePeripheral(ds3678, connectedPeripherals, true);
                        queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                    }
                } else if (DS2278Peripheral.isMatchingModel(deviceName)) {
                    DS2278Peripheral ds2278 = new DS2278Peripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    log(TAG, "DS2278Periphera) isBluetoothRingScanner" + ds2278.getKey());
                    if (liveCheck) {
                        connected = ds2278.isConnected();
                        log(TAG, "DS2278Periphera) isBluetoothRingScanner11" + connected);
                    } else {
                        connected = isDeviceConnected(deviceId);
                        log(TAG, "DS2278Periphera) isBluetoothRingScanner22" + connected);
                        if (!connected) {
                            log(TAG, "DS2278Periphera) isBluetoothRingScanner22" + connected);
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, false);
                            editor.putLong(AppConstants.connectionStartTime, 0);
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, true);
                            editor.putLong(AppConstants.connectionStartTime, System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                    if (!connected) {
                        log(TAG, "insertPeripheral(pbrs, disconnectedDevices) " + ds2278.getKey());
                        movePeripheral(ds2278, disconnectedPeripherals, true);
                    } else {
                        log(TAG, "insertPeripheral(pbrs, connectedDevices) " + ds2278.getKey());
                        movePeripheral(ds2278, connectedPeripherals, true);
                        queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                    }
                } else if (DS8178Peripheral.isMatchingModel(deviceName)) {
                    DS8178Peripheral ds8178 = new DS8178Peripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    log(TAG, "DS8178Periphera) isBluetoothRingScanner" + ds8178.getKey());
                    if (liveCheck) {
                        connected = ds8178.isConnected();
                        log(TAG, "DS8178Periphera) isBluetoothRingScanner11" + connected);
                    } else {
                        connected = isDeviceConnected(deviceId);
                        log(TAG, "DS8178Periphera) isBluetoothRingScanner22" + connected);
                        if (!connected) {
                            log(TAG, "DS8178Periphera) isBluetoothRingScanner22" + connected);
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, false);
                            editor.putLong(AppConstants.connectionStartTime, 0);
                            editor.commit();
                        } else {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                            editor.putBoolean(AppConstants.connected, true);
                            editor.putLong(AppConstants.connectionStartTime, System.currentTimeMillis());
                            editor.commit();
                        }
                    }
                    if (!connected) {
                        log(TAG, "insertPeripheral(pbrs, disconnectedDevices) " + ds8178.getKey());
                        movePeripheral(ds8178, disconnectedPeripherals, true);
                    } else {
                        log(TAG, "insertPeripheral(pbrs, connectedDevices) " + ds8178.getKey());
                        movePeripheral(ds8178, connectedPeripherals, true);
                        queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                    }
                } else if (PrinterPeripheral.isPrinterBonded(deviceName)) {
                    PrinterPeripheral printer = new PrinterPeripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    connected = printer.isConnected();
                    if (connected) {

                        movePeripheral(printer, connectedPeripherals, true);
                    } else {
                        movePeripheral(printer, disconnectedPeripherals, true);
                    }
                } else if (GenericBtPeripheral.isPairedWithName(deviceName)) {
                    log(TAG, "Generic BT Device found");
                    log(TAG, "Peripheral Name: " + deviceName);
                    log(TAG, "Peripheral Id:    " + deviceId);
                    discoveryNeeded = true;

                    GenericBtPeripheral generic = new GenericBtPeripheral(deviceName, deviceId, this, nextNotificationId(deviceId));
                    connected = generic.isConnected();
                    if (connected) {
                        movePeripheral(generic, connectedPeripherals, true);
                    } else {
                        movePeripheral(generic, disconnectedPeripherals, true);
                    }
                }
            } else {
                // A device without a name is not added. A later call that supplies the name can
                // add it.
                log(TAG, "Peripheral Name is null.");
                log(TAG, "Peripheral Name: " + deviceName);
                log(TAG, "Peripheral Id:    " + deviceId);
            }
        } else {
            log(TAG, "Peripheral was already in connection state lists");
            Map<String, Peripheral> list;
            // For a known object, its own isConnected decides whatever liveCheck says. The
            // preference writes of the new-device path do not happen here.
            if (existing.isConnected()) {
                log(TAG, "insertPeripheral(p, connectedDevices)");
                // The same scanner classes that are queried on creation are queried again on every
                // re-check while connected.
                if (existing instanceof RS6000RingScannerPeripheral) {
                    queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                }
                if (existing instanceof RS5100RingScannerPeripheral) {
                    queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                }
                if (existing instanceof RS507Peripheral) {
                    queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                }
                if (existing instanceof LI3678Peripheral) {
                    queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                }
                if (existing instanceof DS3678Peripheral) {
                    queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                }
                if (existing instanceof DS2278Peripheral) {
                    queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                }
                if (existing instanceof DS8178Peripheral) {
                    queueProfileCommand(deviceId, ProfileCommand.QUERY_STATUS);
                }
                list = connectedPeripherals;
            } else {
                log(TAG, "insertPeripheral(p, disconnectedDevices)");
                list = disconnectedPeripherals;
            }
            // If the object already sits in the target map, the put is skipped, but its
            // notification is still shown or cancelled.
            movePeripheral(existing, list, false);
        }
    }

    /**
     * Moves a peripheral into list after removing its key from the other map, then syncs its
     * notification: shown only when it is connected and the screen is on, cancelled otherwise.
     * list must be one of the two maps by identity; any other map skips the removal. If the key is
     * already in list, the object passed in is not stored and the existing one stays.
     */
    private void movePeripheral(Peripheral peripheral, Map<String, Peripheral> list, boolean refresh) {
        if (list == connectedPeripherals) {
            if (disconnectedPeripherals.containsKey(peripheral.getKey())) {
                log(TAG, "removing peripheral from disconnected list: " + peripheral.getKey());
                disconnectedPeripherals.remove(peripheral.getKey());
            }
        } else if (list == disconnectedPeripherals) {
            // Release runs before the removal, even for a new object that was never in a map.
            peripheral.release();
            if (connectedPeripherals.containsKey(peripheral.getKey())) {
                log(TAG, "removing peripheral from connected list: " + peripheral.getKey());
                connectedPeripherals.remove(peripheral.getKey());
            }
        }

        if (!list.containsKey(peripheral.getKey())) {
            list.put(peripheral.getKey(), peripheral);
        } else {
            log(TAG, "Device is already in this list,skipping");
        }

        if (peripheral.isConnected() && screenOn) {
            notifier.showNotification(peripheral, false);
        } else {
            notifier.cancelNotification(peripheral);
        }
    }

    /**
     * Walks an EMDK reply with a pull parser and writes each value it recognises into
     * peripheralName's preferences. It commits once, then refreshes that peripheral's card and
     * notification if it is connected and the screen is on. It is called from
     * ProfileCommandTask.doInBackground, so it runs on a background thread. Any exception ends the
     * walk in the catch with nothing committed; this includes a parm without a name attribute and
     * a HealthStatus that is not a number.
     */
    public void parseScannerXml(XmlPullParser parser, String peripheralName) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(peripheralName, MODE_PRIVATE).edit();
        int eventType;
        String currentCharacteristic = "";
        try {
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                log(TAG, "parseXML  name:: " + name);
                log(TAG, "parseXML  event:: " + eventType);

                if (eventType == XmlPullParser.START_TAG) {
                    // Error elements only set fields. Their details stay in errorMessage until the
                    // next error replaces them.
                    if (name.equals("parm-error")) {
                        errorParamName = parser.getAttributeValue(null, "name");
                        errorDescription = parser.getAttributeValue(null, "desc");
                        errorMessage = " (Name: " + errorParamName + ", Error Description: " + errorDescription + ")";
                        log(TAG, errorMessage);
                    }
                    if (name.equals("characteristic-error")) {
                        errorType = parser.getAttributeValue(null, "type");
                        errorDescription = parser.getAttributeValue(null, "desc");
                        errorMessage = " (Type: " + errorType + ", Error Description: " + errorDescription + ")";
                        log(TAG, errorMessage);
                        // Only a characteristic-error whose type or description contains
                        // Permission Error sets the flag. Nothing in this method clears it.
                        if (errorMessage.contains("Permission Error")) {
                            log(TAG, "Setting Permission Error Flag to true");
                            permissionError = true;
                        }
                    }
                    // currentCharacteristic changes only on a characteristic start tag with one of
                    // these five types, and end tags never reset it. A parm inside an unrecognised
                    // characteristic is therefore filed under the last recognised one.
                    if ("characteristic".equals(parser.getName())) {
                        if ("QueryScannerIdentity".equals(parser.getAttributeValue(null, "type"))) {
                            currentCharacteristic = "QueryScannerIdentity";
                        } else if ("QueryScannerDetails".equals(parser.getAttributeValue(null, "type"))) {
                            currentCharacteristic = "QueryScannerDetails";
                        } else if ("ScannerBluetoothInfo".equals(parser.getAttributeValue(null, "type"))) {
                            currentCharacteristic = "ScannerBluetoothInfo";
                        } else if ("GiftedBatteryInfo".equals(parser.getAttributeValue(null, "type"))) {
                            currentCharacteristic = "GiftedBatteryInfo";
                        } else if ("RemoteScannerMgr".equals(parser.getAttributeValue(null, "type"))) {
                            currentCharacteristic = "RemoteScannerMgr";
                        }
                    }

                    // Each check below compares the parm's name attribute. Parms under
                    // QueryScannerIdentity and RemoteScannerMgr, or with unlisted names, write
                    // nothing.
                    if (parser.getName().equals("parm")) {
                        if ("QueryScannerDetails".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("FirmwareVersion")) {
                                editor.putString(AppConstants.firmwareVersion, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("QueryScannerDetails".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("DeviceClass")) {
                                editor.putString(AppConstants.deviceClass, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("QueryScannerDetails".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("ServiceDate")) {
                                editor.putString(AppConstants.serviceDate, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("QueryScannerDetails".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("SerialNumber")) {
                                editor.putString(AppConstants.serialNumber, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("QueryScannerDetails".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("ManufactureDate")) {
                                editor.putString(AppConstants.manufactureDate, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("ScannerBluetoothInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("MACAddress")) {
                                // 0x prefixes are dropped and spaces become colons, so a value of
                                // 0xAA 0xBB 0xCC is stored as AA:BB:CC.
                                editor.putString(AppConstants.macAddress, parser.getAttributeValue(null, "value").replace("0x", "").replace(" ", ":"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value").replace("0x", ""));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("PresentCharge_mAh")) {
                                editor.putString(AppConstants.batteryPercentChargeMah, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("DecommissionThreshold_percent")) {
                                editor.putString(AppConstants.batteryDecommissionThresholdPercent, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("Voltage_mV")) {
                                editor.putString(AppConstants.batteryVoltageMv, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("Technology")) {
                                editor.putString(AppConstants.batteryTechnology, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("ManufactureDate")) {
                                editor.putString(AppConstants.batteryManufactureDate, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("HealthStatus")) {
                                String healthStatus = "";
                                String attr = parser.getAttributeValue(null, "value");
                                // Codes 1 to 7 map to texts. Any other number stores an empty
                                // string, and a missing or empty value stores a dash. A
                                // non-numeric value makes parseInt throw and ends the parse
                                // without a commit.
                                if (attr != null && !attr.isEmpty()) {
                                    switch (Integer.parseInt(attr)) {
                                        case 1:
                                            healthStatus = getString(R.string.health_status_unknown);
                                            break;
                                        case 2:
                                            healthStatus = getString(R.string.health_status_good);
                                            break;
                                        case 3:
                                            healthStatus = getString(R.string.health_status_overheat);
                                            break;
                                        case 4:
                                            healthStatus = getString(R.string.health_status_dead);
                                            break;
                                        case 5:
                                            healthStatus = getString(R.string.health_status_over_voltage);
                                            break;
                                        case 6:
                                            healthStatus = getString(R.string.health_status_unspecified_failure);
                                            break;
                                        case 7:
                                            healthStatus = getString(R.string.health_status_cold);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    healthStatus = "-";
                                }
                                editor.putString(AppConstants.batteryHealthStatus, healthStatus);
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("Health_percent")) {
                                editor.putString(AppConstants.batteryHealthPercent, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("TotalAccumulatedCharge_mAh")) {
                                editor.putString(AppConstants.batteryTotalAccumulatedChargeMah, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("Level_percent")) {
                                editor.putString(AppConstants.batteryLevelPercent, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("TimeToEmpty_min")) {
                                editor.putString(AppConstants.batteryTimeToEmptyMin, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("TimeToFullCharge_min")) {
                                editor.putString(AppConstants.batteryTimeToFullChargeMin, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("ModelNumber")) {
                                editor.putString(AppConstants.batteryModelNumber, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("DesignCapacity_mAh")) {
                                editor.putString(AppConstants.batteryDesignCapacityMah, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("TimeUsed_sec")) {
                                editor.putString(AppConstants.batteryTimeUsedSec, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("GiftedBatterySerialNumber")) {
                                editor.putString(AppConstants.batteryGiftedBatterySerialNumber, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("PresentCapacity_mAh")) {
                                editor.putString(AppConstants.batteryPresentCapacityMah, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("BatteryInfo")) {
                                editor.putString(AppConstants.batteryInfo, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                        if ("GiftedBatteryInfo".equals(currentCharacteristic)) {
                            if (parser.getAttributeValue(null, "name").equals("Temperature_degreeC")) {
                                editor.putString(AppConstants.batteryTemperature, parser.getAttributeValue(null, "value"));
                                log(TAG, "(" + currentCharacteristic + ")" + parser.getAttributeValue(null, "name") + " - value: " + parser.getAttributeValue(null, "value"));
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
            // One commit covers the whole reply, so a parse that fails part way stores none of its
            // values.
            editor.commit();
            // Only the connected peripheral whose key equals peripheralName is refreshed. A
            // disconnected peripheral with that key is not refreshed here.
            Map<String, Peripheral> deviceMap = connectedPeripherals;
            for (Peripheral peripheral : deviceMap.values()) {
                if (peripheral != null) {
                    if (peripheral.getKey().equals(peripheralName)) {
                        if (screenOn) {
                            peripheral.refreshCardText();
                            notifier.showNotification(peripheral, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the connection state of a bonded device through BluetoothDevice's isConnected method,
     * looked up by reflection. Addresses are compared ignoring case. Returns false when mac is
     * null or not bonded, when the lookup fails or when the call throws; the exception message is
     * logged with Log.d.
     */
    public boolean isDeviceConnected(String mac) {
        try {
            // Takes the default adapter on first use, as the other Bluetooth helpers here do.
            if (bluetoothAdapter == null) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    log(TAG, "Bonded Device: " + device.getAddress());
                    log(TAG, "device.getName()" + device.getName());
                    log(TAG, "device.getAddress()" + device.getAddress());
                    // The lookup runs for every bonded device before the address test. If the
                    // method cannot be found, the loop ends in the catch even before a matching
                    // device is reached.
                    Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected");
                    if (mac != null && device.getAddress() != null) {
                        if (device.getAddress().equalsIgnoreCase(mac)) {
                            isConnectedMethod.setAccessible(true);
                            return (boolean) isConnectedMethod.invoke(device);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        return false;
    }

    /**
     * Asks for the headset profile proxy. The answer arrives later in
     * headsetListener.onServiceConnected, which adds connected HS3100 headsets and then closes the
     * proxy.
     */
    public void requestHeadsetProxy() {
        log(TAG, "checkForConnectedBluetoothHeadsets ");
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        bluetoothAdapter.getProfileProxy(this, headsetListener, BluetoothProfile.HEADSET);
    }

    /**
     * Clears the device's preferences, cancels its notification and removes it from both maps. It
     * is called when a bond is removed, when a wired scanner disconnects and when a stale
     * preference file is deleted. An unknown id only has its preferences cleared.
     */
    @SuppressLint({"LongLogTag", "ApplySharedPref"})
    public void forgetPeripheral(String peripheralId) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(peripheralId, MODE_PRIVATE);
        try {
            // The commit runs first, so the stored details are gone even if the map clean-up below
            // throws.
            prefs.edit().clear().commit();
        } catch (Exception ex) {
            log(TAG, ex.getMessage());
        }

        try {
            if (disconnectedPeripherals.containsKey(peripheralId)) {
                log(TAG, "removing peripheral " + peripheralId);
                notifier.cancelNotification(disconnectedPeripherals.get(peripheralId));
                disconnectedPeripherals.remove(peripheralId);
            }
            if (connectedPeripherals.containsKey(peripheralId)) {
                log(TAG, "removing peripheral " + peripheralId);
                notifier.cancelNotification(connectedPeripherals.get(peripheralId));
                connectedPeripherals.remove(peripheralId);
            }
        } catch (Exception ex) {
            Log.e(TAG, errorMessage);
        }
    }

    /**
     * A local broadcast on statusEventAction with the refresh action. It is sent on every timer
     * tick while a device is connected and the screen is on, and after bond and adapter changes.
     */
    public void sendRefreshBroadcast() {
        Intent sendIntent = new Intent(PeripheralMonitorService.statusEventAction);
        sendIntent.putExtra(AppConstants.action, AppConstants.refresh);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
        log(TAG, "Sending Refresh broadcast ");
    }

    /**
     * Like forgetPeripheral, but both maps are left unchanged, so the STATE_OFF handler can call
     * it while iterating over them. That handler clears the maps after its loops.
     */
    @SuppressLint("LongLogTag")
    public void clearPeripheral(String deviceName) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(deviceName, MODE_PRIVATE);
        try {
            prefs.edit().clear().commit();
        } catch (Exception ex) {
            log(TAG, ex.getMessage());
        }

        try {
            if (disconnectedPeripherals.containsKey(deviceName)) {
                log(TAG, "removing peripheral " + deviceName);
                notifier.cancelNotification(disconnectedPeripherals.get(deviceName));
            }
            if (connectedPeripherals.containsKey(deviceName)) {
                log(TAG, "removing peripheral " + deviceName);
                notifier.cancelNotification(connectedPeripherals.get(deviceName));
            }
        } catch (Exception ex) {
            Log.e(TAG, errorMessage);
        }
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    /**
     * Passes every bonded device to updateConnectionLists with liveCheck false, so the scanner
     * branches read the actual connection state and write it to each device's preferences. It runs
     * at every start, when the adapter turns on, after bonding and after discovery.
     */
    public void loadPairedPeripherals() {
        log(TAG, "loadPairedPeripherals called");
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        if (bondedDevices.size() > 0) {
            for (BluetoothDevice device : bondedDevices) {
                log(TAG, "Bonded Device: " + device.getAddress());
                log(TAG, "device.getName()" + device.getName());
                log(TAG, "device.getAddress()" + device.getAddress());
                updateConnectionLists(device.getName(), device.getAddress(), false);
            }
        }
    }

    /**
     * Called from every onStartCommand. The flag keeps repeated starts from registering the
     * receiver twice.
     */
    public void registerBluetoothReceiver() {
        if (!receiverRegistered) {
            registerReceiver(bluetoothReceiver, bluetoothFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Reverses registerBluetoothReceiver. A call without a prior registration does nothing.
     */
    public void unregisterBluetoothReceiver(Context context) {
        if (receiverRegistered) {
            unregisterReceiver(bluetoothReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onPeripheralUpdated(Peripheral peripheral) {

    }

    /**
     * Acts only when a manager exists. Clearing profileManager makes later queueProfileCommand
     * calls defer until onOpened, and the fragment's scan-and-pair reference is dropped along with
     * the manager.
     */
    void releaseEmdk() {
        if (emdkManager != null) {
            emdkManager.release();
            emdkManager = null;
            profileManager = null;
            ScanAndPairFragment.scanAndPairManager = null;
        }
    }

    /**
     * Turns every queued entry into a ProfileCommandTask, newest entry first, then clears the
     * queue. Retry counts differ by command: 3 for a status query, 4 for a firmware update and 0
     * for paging. A PAGE for a key with no known peripheral is dropped. If profileManager is null,
     * the tasks still run but send nothing, and the queue is cleared all the same.
     */
    public void processProfileQueue() {
        Iterator<Map<String, ProfileCommand>> itr = pendingCommands.iterator();
        while (itr.hasNext()) {
            log(TAG, "### Submitting Profile");
            Map<String, ProfileCommand> entry = itr.next();
            String[] modifyData = new String[1];
            // Entries built by queueProfileCommand always hold exactly one key; an entry of any
            // other size is skipped.
            if (entry.size() == 1) {
                Set<String> keys = entry.keySet();
                for (String key : keys) {
                    log(TAG, "### Submitting Profile KEY" + entry.get(key));
                    if (entry.get(key) == ProfileCommand.QUERY_STATUS) {
                        log(TAG, "### Query Scanner Status");
                        // A status query for the remote scanner manager. parseScannerXml parses
                        // the reply into the key's preferences.
                        modifyData[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><characteristic type=\"Profile\"> <parm name=\"ProfileName\" value=\"ScannerStatusQuery\"/>"
                                + "<characteristic type=\"RemoteScannerMgr\" version=\"5.2\"><parm name=\"emdk_name\" value=\"rsm2\"/>"
                                + "<characteristic-query type=\"QueryScannerDetails\"></characteristic-query></characteristic></characteristic>";
                        // AsyncTask.execute runs tasks one at a time in submission order, so
                        // queued commands reach EMDK in the order they are created here.
                        new ProfileCommandTask(key, "ScannerStatusQuery", modifyData, ProfileCommand.QUERY_STATUS, 3, entry.get(key)).execute();
                    } else if (entry.get(key) == ProfileCommand.UPDATE_FIRMWARE) {
                        log(TAG, "### Firmware Update");
                        // Without a serial, the profile leaves out SerialNumber and names only the
                        // firmware file. firmwareFile comes from commandReceiver and may be empty.
                        if (firmwareSerial.equals("")) {
                            modifyData[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><characteristic type=\"Profile\">"
                                    + "<parm name=\"ProfileName\" value=\"RS6000UpdateFirmwareProfile\"/><parm name=\"ModifiedDate\" value=\"2016-12-13 10:01:46\"/>"
                                    + "<parm name=\"TargetSystemVersion\" value=\"5.2\"/><characteristic type=\"RemoteScannerMgr\" version=\"5.2\">"
                                    + "<parm name=\"emdk_name\" value=\"rsm_update_scanner_firmware\"/><parm name=\"Action\" value=\"2\"/>"
                                    + "<characteristic type=\"UpdateScannerFirmware\"><parm name=\"DatFile\" value=\"" + firmwareFile + "\"/></characteristic>"
                                    + "</characteristic></characteristic>";
                        } else {
                            modifyData[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><characteristic type=\"Profile\">"
                                    + "<parm name=\"ProfileName\" value=\"RS6000UpdateFirmwareProfile\"/><parm name=\"ModifiedDate\" value=\"2016-12-13 10:01:46\"/>"
                                    + "<parm name=\"TargetSystemVersion\" value=\"5.2\"/><characteristic type=\"RemoteScannerMgr\" version=\"5.2\">"
                                    + "<parm name=\"emdk_name\" value=\"rsm_update_scanner_firmware\"/><parm name=\"Action\" value=\"2\"/>"
                                    + "<parm name=\"SerialNumber\" value=\"" + firmwareSerial + "\"/>"
                                    + "<characteristic type=\"UpdateScannerFirmware\"><parm name=\"DatFile\" value=\"" + firmwareFile + "\"/></characteristic>"
                                    + "</characteristic></characteristic>";
                            // The serial is used once. An update queued later without a new
                            // processQueue event carries no serial.
                            firmwareSerial = "";
                        }
                        new ProfileCommandTask(key, updateProfile, modifyData, ProfileCommand.UPDATE_FIRMWARE, 4, entry.get(key)).execute();
                    } else if (entry.get(key) == ProfileCommand.PAGE) {
                        log(TAG, "### Page Scanner");
                        // EMDK page scanner profile
                        Peripheral peripheral = getPeripheral(key);
                        if (peripheral != null) {
                            modifyData[0] = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><characteristic type=\"Profile\">"
                                    + "<parm name=\"ProfileName\" value=\"RS6000PageScannerProfile\"/><parm name=\"ModifiedDate\" value=\"2016-12-13 10:00:17\"/>"
                                    + "<parm name=\"TargetSystemVersion\" value=\"5.2\"/><characteristic type=\"RemoteScannerMgr\" version=\"5.2\">"
                                    + "<parm name=\"emdk_name\" value=\"rsm_page_scanner\"/><parm name=\"Action\" value=\"4\"/>"
                                    + "<parm name=\"SerialNumber\" value=\"" + peripheral.getDetail() + "\"/></characteristic></characteristic>";
                            new ProfileCommandTask(key, pageProfile, modifyData, ProfileCommand.PAGE, 0, entry.get(key)).execute();
                        }
                    }
                }
            }
        }
        // Entries are cleared without regard to success. Failed requests are not retried from
        // here.
        pendingCommands.clear();
    }

    /// user switch routines
    void startUserSession() {
        // register user switch receiver
        registerUserSwitchReceiver();
        // Runs from onStartCommand and on user foreground. Only the last two steps depend on
        // order: registerPrefsListener sets smartLeashPrefs, which initMediaSession needs for its
        // volume provider.
        initEmdk();
        // init DataWedge Receiver
        registerDatawedgeReceiver();
        registerDatawedgeNotifications();
        registerSmartLeashReceiver();
        registerPrefsListener();
        initMediaSession();
    }

    void stopUserSession() {
        // unregister EMDKManager
        releaseEmdk();
        // The DataWedge receiver and the user switch receiver stay registered; only onDestroy
        // removes them.
        unregisterSmartLeashReceiver();
        releaseMediaSession();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log(TAG, "+onCreate");
        // Must come before anything that can call nextNotificationId, which reads this file.
        notificationPrefs = getSharedPreferences("NOTIFICATION_PREF", Context.MODE_PRIVATE);
        // Evaluated again here, so the flag follows the debug file as it is when the service is
        // created.
        initDebugFlag();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Seeds screenOn; screenReceiver keeps it current afterwards.
        if (pm.isInteractive()) {
            screenOn = true;
        }
        // Foreground status is taken before the rest of the setup.
        startForegroundNotification();
        notificationIds = new HashMap<String, Integer>();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered for the service's lifetime; onDestroy unregisters it.
        registerReceiver(screenReceiver, screenFilter);
        bluetoothFilter = new IntentFilter(); // broadcast intent filter for bluetooth connection state changes
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);

        headsetFilter.addCategory("android.bluetooth.headset.intent.category.companyid.224");
        // Created only once per process, because the field is static.
        if (notifier == null) {
            notifier = new PeripheralNotifier(this);
        }

        // The pool has five threads, but each tick only posts to the main thread, so the tick body
        // never runs on a pool thread.
        scheduler = Executors.newScheduledThreadPool(5);
        // The first tick runs at once, then one every refreshInterval seconds. Each tick's body
        // runs on the main thread, where the receivers change the lists and the command queue.
        scheduler.scheduleAtFixedRate
                (() -> new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        log(TAG, "refresh timer tick (" + refreshInterval + "sec)");
                        // Nothing happens while no device is connected, so refreshElapsed does not
                        // grow during that time.
                        if (connectedPeripherals.size() > 0) {
                            if (screenOn) {
                                sendRefreshBroadcast();
                            }
                            Map<String, Peripheral> devices = connectedPeripherals;
                            for (Peripheral peripheral : devices.values()) {

                                if (peripheral instanceof RS6000RingScannerPeripheral) {

                                    // Example with one such scanner and the screen on: the count
                                    // reaches 320 on the 16th tick. The 17th tick sees 320 > 300,
                                    // queues a query and resets to 0, so queries repeat every 17
                                    // ticks, about 340 seconds. Each connected scanner adds 20 per
                                    // tick, so with several scanners the shared count fills
                                    // faster.
                                    if (refreshElapsed > refreshTimeout) {
                                        if (screenOn) {
                                            log(TAG, "RS6000 detail Refresh Timout expired: Requesting RS6000 BatteryStats via RSM");
                                            refreshElapsed = 0;
                                            queueProfileCommand(peripheral.getKey(), ProfileCommand.QUERY_STATUS);
                                        } else {
                                            // With the screen off, the count is neither reset nor
                                            // increased, so the first tick after the screen comes
                                            // on queues the query.
                                            log(TAG, "RS6000 detail Refresh Timout expired: Requesting RS6000 BatteryStats when screen turns on");
                                        }
                                    } else {
                                        refreshElapsed += refreshInterval;
                                    }
                                }
                                if (peripheral instanceof RS5100RingScannerPeripheral) {

                                    if (refreshElapsed > refreshTimeout) {
                                        if (screenOn) {
                                            log(TAG, "RS5100 detail Refresh Timout expired: Requesting RS5100 BatteryStats via RSM");
                                            refreshElapsed = 0;
                                            queueProfileCommand(peripheral.getKey(), ProfileCommand.QUERY_STATUS);
                                        } else {
                                            log(TAG, "RS5100 detail Refresh Timout expired: Requesting RS5100 BatteryStats when screen turns on");
                                        }
                                    } else {
                                        refreshElapsed += refreshInterval;
                                    }
                                }
                                if (peripheral instanceof RS507Peripheral) {
                                    if (refreshElapsed > refreshTimeout) {
                                        if (screenOn) {
                                            log(TAG, "RS507 detail Refresh Timout expired: Requesting RS507 BatteryStats via RSM");
                                            refreshElapsed = 0;
                                            queueProfileCommand(peripheral.getKey(), ProfileCommand.QUERY_STATUS);
                                        } else {
                                            log(TAG, "RS507 detail Refresh Timout expired: Requesting RS507 BatteryStats when screen turns on");
                                        }
                                    } else {
                                        refreshElapsed += refreshInterval;
                                    }
                                }
                                if (peripheral instanceof LI3678Peripheral) {
                                    if (refreshElapsed > refreshTimeout) {
                                        if (screenOn) {
                                            log(TAG, "LI3678 detail Refresh Timout expired: Requesting LI3678 BatteryStats via RSM");
                                            refreshElapsed = 0;
                                            queueProfileCommand(peripheral.getKey(), ProfileCommand.QUERY_STATUS);
                                        } else {
                                            log(TAG, "LI3678 detail Refresh Timout expired: Requesting LI3678 BatteryStats when screen turns on");
                                        }
                                    } else {
                                        refreshElapsed += refreshInterval;
                                    }
                                }
                                if (peripheral instanceof DS3678Peripheral) {
                                    if (refreshElapsed > refreshTimeout) {
                                        if (screenOn) {
                                            log(TAG, "DS3678 detail Refresh Timout expired: Requesting DS3678 BatteryStats via RSM");
                                            refreshElapsed = 0;
                                            queueProfileCommand(peripheral.getKey(), ProfileCommand.QUERY_STATUS);
                                        } else {
                                            log(TAG, "DS3678 detail Refresh Timout expired: Requesting DS3678 BatteryStats when screen turns on");
                                        }
                                    } else {
                                        refreshElapsed += refreshInterval;
                                    }
                                }
                                if (peripheral instanceof DS2278Peripheral) {
                                    if (refreshElapsed > refreshTimeout) {
                                        if (screenOn) {
                                            log(TAG, "DS2278 detail Refresh Timout expired: Requesting DS2278 BatteryStats via RSM");
                                            refreshElapsed = 0;
                                            queueProfileCommand(peripheral.getKey(), ProfileCommand.QUERY_STATUS);
                                        } else {
                                            log(TAG, "DS2278 detail Refresh Timout expired: Requesting DS2278 BatteryStats when screen turns on");
                                        }
                                    } else {
                                        refreshElapsed += refreshInterval;
                                    }
                                }
                                if (peripheral instanceof DS8178Peripheral) {
                                    if (refreshElapsed > refreshTimeout) {
                                        if (screenOn) {
                                            log(TAG, "DS8178 detail Refresh Timout expired: Requesting DS8178 BatteryStats via RSM");
                                            refreshElapsed = 0;
                                            queueProfileCommand(peripheral.getKey(), ProfileCommand.QUERY_STATUS);
                                        } else {
                                            log(TAG, "DS8178 detail Refresh Timout expired: Requesting DS8178 BatteryStats when screen turns on");
                                        }
                                    } else {
                                        refreshElapsed += refreshInterval;
                                    }
                                }

                                // Every connected peripheral's card text is refreshed on each
                                // tick, even with the screen off; only the notification waits for
                                // the screen.
                                peripheral.refreshCardText(); //update the card text for every device
                                if (screenOn) {
                                    log(TAG, "Updating notification for: " + peripheral.getKey());
                                    notifier.showNotification(peripheral, false);
                                }

                            }
                        }
                    }
                }), 0, refreshInterval, TimeUnit.SECONDS);

        // check the external files directory
        try {
            // The isDirectory result is discarded. If the external files directory is null, this
            // line throws and only the message is logged.
            new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath()).isDirectory();
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        // register receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter(commandEventAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(scanReceiver, new IntentFilter(scanEventAction));
        registerReceiver(headsetReceiver, headsetFilter);
        // startUserSession also calls this; firstUserSwitch turns that later call into a no-op.
        registerUserSwitchReceiver();
    }

    @Override
    @SuppressLint("LongLogTag")
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow stops future ticks, but a tick body already posted to the main looper can
        // still run after this point.
        scheduler.shutdownNow();

        if (receiverRegistered) {
            unregisterBluetoothReceiver(this);
            receiverRegistered = false;
        }
        // An exception skips the remaining unregisters inside this block, but not the ones after
        // it.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(scanReceiver);
            unregisterReceiver(screenReceiver);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        unregisterReceiver(headsetReceiver);
        unregisterDatawedgeNotifications();
        unregisterDatawedgeReceiver();
        unregisterUserSwitchReceiver();
        // Releases the EMDK manager, the proximity receiver and the media session last.
        stopUserSession();
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, including restarts caused by START_STICKY, so each step
        // must tolerate repetition. The Bluetooth and user switch receivers are guarded by flags,
        // and loadPairedPeripherals moves existing entries rather than adding duplicates.
        log(TAG, "Starting Peripheral Monitor Service");
        registerBluetoothReceiver();
        loadPairedPeripherals();
        startUserSession();
        // Stale wired-scanner entries are dropped after the bonded devices are loaded; DataWedge
        // events rebuild the current ones.
        deleteStalePrefs();
        // The headset proxy answers asynchronously; connected headsets are added in
        // headsetListener.
        requestHeadsetProxy();
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, with a null intent that this method never reads.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Returning true makes later binds call onRebind instead of onBind.
        return true;
    }

    public void startForegroundNotification() {
        // Id 1 stays apart from the peripheral notification ids, which all start above 100.
        startForeground(1, buildForegroundNotification());
        log(TAG, "End of calling");
    }

    public Notification buildForegroundNotification() {

        log(TAG, "Calling callStartForeground()");

        // The channel is created or updated on every build, with its id and name taken from
        // resources. Tapping the notification opens MainActivity.
        String NOTIFICATION_CHANNEL_ID = getResources().getString(R.string.device_central_notification_channel_id);
        String channelName = getResources().getString(R.string.channel_description);
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        chan.setShowBadge(false);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        Notification notification = notificationBuilder.setOngoing(false)
                .setSmallIcon(R.drawable.ic_devicecentral, 100)
                .setContentTitle(channelName)
                .setContentIntent(pendingIntent)
                .setContentText("Tap to open device central application")
                .build();

        return notification;
    }

    /**
     * Receives DataWedge status notifications and enumeration results. It is registered on every
     * user-session start and unregistered in onDestroy.
     */
    public void registerDatawedgeReceiver() {
        // Datawedge Receiver Registration
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.symbol.datawedge.api.NOTIFICATION_ACTION");
        filter.addAction("com.symbol.datawedge.api.RESULT_ACTION");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(datawedgeReceiver, filter);
    }

    void unregisterDatawedgeReceiver() {
        unregisterReceiver(datawedgeReceiver);
    }

    /**
     * Lets clients in the same process call the service directly. getService is package-private,
     * so only this package can use it.
     */
    public class LocalBinder extends Binder {
        PeripheralMonitorService getService() {
            // Return this service instance so clients can call public methods
            return PeripheralMonitorService.this;
        }
    }

    public class UserSwitchReceiver extends BroadcastReceiver {
        public UserSwitchReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // An action that is neither of the two leaves both flags false and does nothing.
            boolean backgroundReceived = intent.getAction().equals(Intent.ACTION_USER_BACKGROUND);
            boolean foregroundReceived = intent.getAction().equals(Intent.ACTION_USER_FOREGROUND);

            if (backgroundReceived) {
                synchronized (receiverLock) {
                    // Background stops the EMDK manager, the proximity receiver and the media
                    // session; foreground starts them again along with the DataWedge registration.
                    stopUserSession();
                }
            }

            if (foregroundReceived) {
                synchronized (receiverLock) {
                    startUserSession();
                }
            }
        }
    }

    /**
     * Sends one EMDK profile on a background thread and parses the reply into the device's
     * preferences. deviceKey names the preferences file and is re-queued on permission errors.
     * profileName is the profile name given to processProfile.
     */
    private class ProfileCommandTask extends AsyncTask<String, Integer, String> {
        String deviceKey;
        String profileName;
        String[] commands;
        ProfileCommand command;
        /**
         * The number of extra attempts made after a first reply of No connection, or of more than
         * one connected scanner.
         */
        int retryCount;
        ProfileCommand pendingCommand;

        public ProfileCommandTask(String deviceKey, String profileName, String[] commands, ProfileCommand command, int retryCount, ProfileCommand pendingCommand) {
            this.deviceKey = deviceKey;
            this.profileName = profileName;
            this.commands = commands;
            this.command = command;
            this.retryCount = retryCount;
            this.pendingCommand = pendingCommand;
            log(TAG, "mDevice_id: " + deviceKey);
            log(TAG, "mProfile_name: " + profileName);
            log(TAG, "mCmd: " + command);
            log(TAG, "mRetry: " + retryCount);
            log(TAG, "mPcmd: " + pendingCommand);
        }

        @Override
        protected String doInBackground(String... parameters) {
            String result = "";
            // After a permission error, only a status query waits: it clears the flag and sleeps 5
            // seconds before sending. Other commands are sent at once with the flag still set.
            if (permissionError) {
                if (command == ProfileCommand.QUERY_STATUS) {
                    permissionError = false;
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            int retries = retryCount;
            // Without a profile manager, nothing is sent and an empty result is returned.
            if (profileManager != null) {
                // Polls every 500 ms until EMDK reports no earlier request pending, then waits
                // another 500 ms. There is no upper bound on this wait.
                while (profileManager.isPreviousRequestPending()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                log(TAG, "Passed in ModifyData: " + commands[0]);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                EMDKResults results = profileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.SET, commands);
                log(TAG, "EMDK Results:\n" + results.getStatusString());
                // A page that finds no connection returns the page error text for onPostExecute
                // and is not retried.
                if (results.getStatusString().contains("No connection") && command == ProfileCommand.PAGE) {
                    result = getString(R.string.page_error_no_connection);
                } else if (results.getStatusString().contains("No connection") || results.getStatusString().contains("Unsupported - More than one scanner is connected") && command == ProfileCommand.QUERY_STATUS) {
                    log(TAG, "RSM ERROR: starting retry>");
                    while (retries > 0) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        results = profileManager.processProfile(profileName, ProfileManager.PROFILE_FLAG.SET, commands);

                        log(TAG, "results.getStatusString(): " + results.getStatusString());
                        // Only these two statuses use up a retry. Any other reply is taken as
                        // final and ends the loop.
                        if (results.getStatusString().contains("No connection") || results.getStatusString().contains("Unsupported - More than one scanner is connected")) {
                            log(TAG, "RSM ERROR: retry=" + retries + " Peripheral: " + deviceKey);
                            retries--;
                        } else {
                            // A CHECK_XML reply carries XML that is parsed into the device's
                            // preferences; other status codes are only logged.
                            if (results.statusCode == EMDKResults.STATUS_CODE.CHECK_XML) {
                                log(TAG, "Result Code: " + results.statusCode.toString());
                                try {
                                    log(TAG, "parseXML before 1 :: " + deviceKey);
                                    XmlPullParser xmlParser = Xml.newPullParser();
                                    xmlParser.setInput(new StringReader(results.getStatusString()));
                                    parseScannerXml(xmlParser, deviceKey);
                                } catch (XmlPullParserException e) {
                                    log(TAG, e.getMessage());
                                }
                            } else {
                                log(TAG, "Result Code: " + results.statusCode.toString());
                            }
                            break;
                        }
                    }
                } else {
                    // The first reply was not one of the retried errors, so it is parsed the same
                    // way.
                    if (results.statusCode == EMDKResults.STATUS_CODE.CHECK_XML) {
                        try {
                            log(TAG, "parseXML before 2 :: " + deviceKey);
                            XmlPullParser xmlParser = Xml.newPullParser();
                            xmlParser.setInput(new StringReader(results.getStatusString()));
                            parseScannerXml(xmlParser, deviceKey);
                        } catch (XmlPullParserException e) {
                            log(TAG, e.getMessage());
                        }
                    } else {
                        log(TAG, "Result Code: " + results.statusCode.toString());
                    }
                }
            }
            // Empty unless a page found no connection.
            return result;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * Runs on the main thread. The toast shows only for a result containing PageError=; the
         * text after the first equals sign is included when present.
         */
        protected void onPostExecute(String result) {
            if (result.contains("PageError=")) {
                String[] parts = result.split("=");
                if (parts.length > 1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.emdk_page_error_message) + parts[1] + "\n" + getString(R.string.emdk_page_error_try_agian_message), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.emdk_page_error_message) + "\n" + getString(R.string.emdk_page_error_try_agian_message), Toast.LENGTH_LONG).show();
                }
            }
            // A permission error seen by any task puts this task's command back in the queue. If
            // EMDK is open, queueProfileCommand drains the queue at once.
            if (permissionError) {
                queueProfileCommand(deviceKey, this.command);
            }
        }
    }

    public enum ProfileCommand {
        QUERY_STATUS, UPDATE_FIRMWARE, PAGE
    }

    public class HeadsetEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every extra key is logged. The vendor argument array and the device's address are
            // then handed to processAtCommand, which uses the address as its preferences name.
            Bundle bundle = intent.getExtras();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            for (String key : bundle.keySet()) {
                log(TAG, "ATCMD BROADCAST EXTRA: " + key);
            }
            Object[] atCommands = (Object[]) bundle.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
            processAtCommand(atCommands, device.getAddress());
        }
    }

    /**
     * Receives the proxy requested by requestHeadsetProxy. Each connected device with an HS3100
     * name gets connected true and a start time written, then goes through updateConnectionLists
     * with liveCheck false. The proxy is closed once the list has been walked, so headset is used
     * only inside this callback.
     */
    BluetoothProfile.ServiceListener headsetListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            log(TAG, "checkForConnectedBluetoothHeadsets - bluetoothSevice_onServiceConnected");
            if (profile == android.bluetooth.BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;

                for (BluetoothDevice device : headset.getConnectedDevices()) {
                    if (Hs3100Peripheral.isHs3100Name(device.getName())) {
                        log(TAG, "Found Connected BluetoothHeadset ( " + device.getName() + "-" + device.getAddress() + ")");
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(device.getAddress(), MODE_PRIVATE).edit();
                        editor.putBoolean(AppConstants.connected, true);
                        editor.putLong(AppConstants.connectionStartTime, System.currentTimeMillis());
                        editor.commit();
                        updateConnectionLists(device.getName(), device.getAddress(), false);
                    }
                }
                bluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, headset);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            log(TAG, "checkForConnectedBluetoothHeadsets - bluetoothSevice_onServicedisconnected");
            if (profile == android.bluetooth.BluetoothProfile.HEADSET) {
                headset = null;
            }
        }
    };

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen on refreshes every connected card and shows its notification, catching up on
            // updates skipped while the screen was off. Screen off only clears the flag; existing
            // notifications stay.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                log(TAG, "SCREEN IS ON");
                screenOn = true;
                Map<String, Peripheral> devices = connectedPeripherals;
                for (Peripheral peripheral : devices.values()) {
                    peripheral.refreshCardText(); //update the card text for every device
                    notifier.showNotification(peripheral, false);
                }
            } else {
                screenOn = false;
                log(TAG, "SCREEN IS OFF");
            }
        }
    };

    /**
     * For device actions, the connection preferences are written before any early return.
     * connected and connection_start_time therefore follow every ACL event, even for devices that do
     * not reach the lists.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            log(TAG, intent.toString());
            // Adapter-wide actions carry no device extra, which sends them to the second switch.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String deviceName = null;
            String deviceId = null;
            Peripheral existing = null;
            Intent sendIntent = new Intent(statusEventAction);
            Bundle extras = new Bundle();
            if (device != null) { // bluetooth device action class
                deviceId = device.getAddress();
                deviceName = device.getName();
                // The preferences file is named by the device address.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(deviceId, MODE_PRIVATE).edit();
                // Looked up before the lists change, so this is the object known before the event,
                // or null for a new device.
                existing = getPeripheral(deviceId);

                switch (intent.getAction()) {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        // bluetooth device connected
                        log(TAG, "Bluetooth Device (" + deviceName + ") Connected: " + deviceId);
                        extras.putString(AppConstants.macAddress, deviceId);

                        editor.putBoolean(AppConstants.connected, true);
                        editor.putLong(AppConstants.connectionStartTime, System.currentTimeMillis());
                        editor.commit();

                        // A scanner that connects before it is bonded is only remembered in
                        // pendingRingAddress. The bond handler finishes the connect once bonding
                        // completes. HS3100 headsets use pendingHeadsetAddress the same way. The
                        // preference writes above have already happened on this path.
                        if (deviceName != null && (RS507Peripheral.isRs507(deviceName) || RS5100RingScannerPeripheral.isRs5100Peripheral(deviceName) || DS3678Peripheral.isMatchingModel(deviceName) || DS2278Peripheral.isMatchingModel(deviceName) || DS8178Peripheral.isMatchingModel(deviceName) || LI3678Peripheral.isLi3678(deviceName))) {
                            if (!isAddressBonded(deviceId)) {
                                pendingRingAddress = deviceId;
                                Log.d(TAG, "### not list pair list");
                                return;
                            }
                        } else if (deviceName != null && Hs3100Peripheral.isHs3100Name(deviceName)) {
                            if (!isAddressBonded(deviceId)) {
                                pendingHeadsetAddress = deviceId;
                                return;
                            }
                        }
                        // With a name present, the connect is broadcast first and a known device's
                        // notification is refreshed; then the lists are updated with a live check.
                        if (deviceName != null) {
                            extras.putString(AppConstants.deviceName, deviceName);
                            sendIntent.putExtra(AppConstants.connection, "connected");
                            sendIntent.putExtras(extras);
                            LocalBroadcastManager.getInstance(PeripheralMonitorService.this).sendBroadcast(sendIntent);

                            // Only a device that already has a stored notification id and a
                            // Peripheral object is refreshed here. A new device gets its
                            // notification from movePeripheral.
                            if (notificationPrefs.contains(deviceId) && existing != null) {
                                if (screenOn) {
                                    existing.refreshCardText();
                                    notifier.showNotification(existing, true);
                                }
                            }
                        } else {
                            log(TAG, "Device Name was null on connect");
                            // Without a name the device cannot be classified yet.
                            // BluetoothInfoTask polls the bonded devices for up to about 4.5
                            // seconds and then calls updateConnectionLists itself.
                            new BluetoothInfoTask().execute(new String[]{deviceId});
                            return;
                        }
                        // liveCheck true: the new peripheral's own isConnected decides which map
                        // it goes to.
                        updateConnectionLists(deviceName, deviceId, true);
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        // bluetooth device disconnected
                        log(TAG, "Bluetooth Device (" + deviceName + ") Disconnected: " + deviceId);
                        extras.putString(AppConstants.macAddress, deviceId);
                        editor.putBoolean(AppConstants.connected, false);
                        editor.putLong(AppConstants.connectionStartTime, 0);
                        editor.commit();

                        if (deviceName != null && (RS507Peripheral.isRs507(deviceName) || RS5100RingScannerPeripheral.isRs5100Peripheral(deviceName) || DS3678Peripheral.isMatchingModel(deviceName) || DS2278Peripheral.isMatchingModel(deviceName) || DS8178Peripheral.isMatchingModel(deviceName) || LI3678Peripheral.isLi3678(deviceName))) {
                            // An unbonded scanner that disconnects clears the pending scanner
                            // address, whichever device it held, and stops here.
                            if (!isAddressBonded(deviceId)) {
                                Log.d(TAG, "### not list pair list");
                                pendingRingAddress = "";
                                return;
                            }
                        } else if (deviceName != null && Hs3100Peripheral.isHs3100Name(deviceName)) {
                            if (!isAddressBonded(deviceId)) {
                                Log.d(TAG, "### not list pair list");
                                pendingHeadsetAddress = "";
                                return;
                            }
                        }

                        if (deviceName != null) {
                            extras.putString(AppConstants.deviceName, deviceName);
                            sendIntent.putExtra(AppConstants.connection, "disconnected");
                            sendIntent.putExtras(extras);
                            LocalBroadcastManager.getInstance(PeripheralMonitorService.this).sendBroadcast(sendIntent);
                            if (notificationPrefs.contains(deviceId) && existing != null) {
                                if (screenOn) {
                                    existing.refreshCardText();
                                    // The known notification is cancelled here.
                                    // updateConnectionLists then moves the peripheral to the
                                    // disconnected map, where movePeripheral releases it.
                                    notifier.cancelNotification(existing);
                                }
                            }
                        } else {
                            log(TAG, "Device Name was null on disconnect");
                            // A disconnect without a name updates only the preferences; the lists
                            // stay as they were.
                            return;
                        }
                        updateConnectionLists(deviceName, deviceId, true);
                        break;

                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:

                        log(TAG, "Bluetooth Pairing Profile Changed: " + deviceId);
                        bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                        log(TAG, " #### BondState:" + bondState);
                        BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        // Unpairing forgets the device entirely: its preferences, its notification
                        // and its map entry.
                        if (bondState == BluetoothDevice.BOND_NONE) {
                            log(TAG, bondDevice.getName() + " is no longer paired");
                            forgetPeripheral(bondDevice.getAddress());
                        } else {
                            // Both bonding and bonded need a name to classify the device; without
                            // one nothing else happens.
                            if (deviceName == null) {
                                return;
                            }

                            log(TAG, "BONDSATE:" + bondState);
                            if (bondState == BluetoothDevice.BOND_BONDED) {
                                if (RS507Peripheral.isRs507(deviceName) || RS5100RingScannerPeripheral.isRs5100Peripheral(deviceName) || DS3678Peripheral.isMatchingModel(deviceName) || DS2278Peripheral.isMatchingModel(deviceName) || DS8178Peripheral.isMatchingModel(deviceName) || LI3678Peripheral.isLi3678(deviceName)) {
                                    // A scanner held back at connect time is completed now. The
                                    // general path below runs as well, so such a device gets two
                                    // connected broadcasts and two list updates.
                                    if (pendingRingAddress.equalsIgnoreCase(bondDevice.getAddress().toString())) {
                                        extras.putString(AppConstants.deviceName, deviceName);
                                        sendIntent.putExtra(AppConstants.connection, "connected");
                                        sendIntent.putExtras(extras);
                                        LocalBroadcastManager.getInstance(PeripheralMonitorService.this).sendBroadcast(sendIntent);
                                        if (notificationPrefs.contains(deviceId) && existing != null) {
                                            if (screenOn) {
                                                existing.refreshCardText();
                                                notifier.showNotification(existing, false);
                                            }
                                        }
                                        updateConnectionLists(deviceName, deviceId, true);
                                    }
                                }
                                // The same completion for a headset held in pendingHeadsetAddress.
                                if (Hs3100Peripheral.isHs3100Name(bondDevice.getName())) {
                                    if (pendingHeadsetAddress.equalsIgnoreCase(bondDevice.getAddress().toString())) {
                                        extras.putString(AppConstants.deviceName, deviceName);
                                        sendIntent.putExtra(AppConstants.connection, "connected");
                                        sendIntent.putExtras(extras);
                                        LocalBroadcastManager.getInstance(PeripheralMonitorService.this).sendBroadcast(sendIntent);
                                        if (notificationPrefs.contains(deviceId) && existing != null) {
                                            if (screenOn) {
                                                existing.refreshCardText();
                                                notifier.showNotification(existing, true);
                                            }
                                        }
                                        updateConnectionLists(deviceName, deviceId, true);
                                    }
                                }

                                // bluetoothAdapter is set the first time a helper here needs it.
                                // While it is still null, the general path is skipped.
                                if (bluetoothAdapter == null) {
                                    return;
                                }
                                extras.putString(AppConstants.deviceName, deviceName);
                                sendIntent.putExtra(AppConstants.connection, "connected");
                                sendIntent.putExtras(extras);
                                LocalBroadcastManager.getInstance(PeripheralMonitorService.this).sendBroadcast(sendIntent);

                                if (notificationPrefs.contains(deviceId) && existing != null) {
                                    if (screenOn) {
                                        existing.refreshCardText();
                                        notifier.showNotification(existing, true);
                                    }
                                }
                                // This call also sets discoveryNeeded when the device turns out to
                                // be a generic one.
                                updateConnectionLists(deviceName, deviceId, true);

                                Log.d(TAG, "### Find if Discovery is needed....");

                                // Discovery is started and its address remembered. The refresh
                                // broadcast below is skipped here; the discovery-finished handler
                                // sends it instead.
                                if (discoveryNeeded) {
                                    bluetoothAdapter.startDiscovery();
                                    discovering = true;
                                    discoveryAddress = deviceId;
                                    Log.d(TAG, "### Start Discovery....");
                                    discoveryNeeded = false;
                                    return;
                                } else {
                                    // Without discovery, the pairing progress for this address is
                                    // dismissed at once and the bonded devices are reloaded.
                                    ScanAndPairFragment.dismissProgress(deviceId);
                                    loadPairedPeripherals();
                                }
                            } else {
                                // Bond states other than bonded, such as bonding, end here without
                                // a refresh broadcast.
                                return;
                            }
                        }
                        // Reached after unpairing, and after a bonded device that needed no
                        // discovery.
                        sendRefreshBroadcast();
                        break;
                    case BluetoothDevice.ACTION_CLASS_CHANGED:
                        log(TAG, "Bluetooth Device (" + deviceName + ") ACTION CLASS CHANGED: " + deviceId);
                        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        int deviceClass = bluetoothDevice.getBluetoothClass()
                                .getDeviceClass();

                        // Only this class value leads to a list update with a live check; other
                        // class changes are only logged.
                        if (deviceClass == 1664) {
                            log(TAG, "COD of " + deviceName + " :" + bluetoothDevice.getBluetoothClass()
                                    .getDeviceClass());
                            updateConnectionLists(bluetoothDevice.getName(), bluetoothDevice.getAddress(), true);
                        }
                        break;
                }
            } else { // non-device action
                switch (intent.getAction()) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        try {
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                            // Adapter off empties both lists. clearPeripheral cancels
                            // notifications and clears preferences without modifying the maps
                            // while the loops walk them, and the maps are cleared afterwards.
                            if (state == BluetoothAdapter.STATE_OFF) {
                                Map<String, Peripheral> devices = connectedPeripherals;
                                for (Peripheral peripheral : devices.values()) {
                                    clearPeripheral(peripheral.getKey());
                                }
                                devices = disconnectedPeripherals;
                                for (Peripheral peripheral : devices.values()) {
                                    clearPeripheral(peripheral.getKey());
                                }
                                connectedPeripherals.clear();
                                disconnectedPeripherals.clear();
                                sendRefreshBroadcast();
                            }
                            // Adapter on rebuilds the lists from the bonded devices.
                            if (state == BluetoothAdapter.STATE_ON) {
                                loadPairedPeripherals();
                                sendRefreshBroadcast();
                            }
                            log(TAG, "### state is " + state);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        break;

                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        // Acts only on a discovery that the bond handler started. The bonded
                        // devices are reloaded, that address's progress is dismissed and the
                        // discovery fields are reset.
                        if (discovering) {
                            Log.d(TAG, "### BluetoothAdapter.ACTION_DISCOVERY_Finish");
                            loadPairedPeripherals();
                            ScanAndPairFragment.dismissProgress(discoveryAddress);
                            sendRefreshBroadcast();
                            bluetoothAdapter.cancelDiscovery();
                            discovering = false;
                            discoveryAddress = "";
                        }
                        break;
                }
            }
        }
    };

    /**
     * Raw AsyncTask that resolves a device's name after a connect that arrived without one.
     * execute receives the String[] itself as its varargs array, so the cast in doInBackground
     * holds and addresses[0] is the address.
     */
    private class BluetoothInfoTask extends AsyncTask {

        protected BluetoothDevice findBluetoothDevice(String... addresses) {
            log(TAG, "pullBluetoothInfoTask() - called");
            BluetoothDevice found = null;
            if (bluetoothAdapter == null) {
                log(TAG, "pullBluetoothInfoTask - bluetooth Adapter was null, now getting default adapter");
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            // retry counts down from 10 and the loop requires retry > 1, so there are at most 9
            // polls, 500 ms apart. A match with a name sets retry to 0 to stop, and a disabled
            // adapter stops the loop at once.
            int retry = 10;
            log(TAG, "pullBluetoothInfoTask - starting bonded devices poll loop");
            while (retry > 1) {
                if (bluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
                    if (bondedDevices != null) {
                        if (bondedDevices.size() > 0) {
                            log(TAG, "pullBluetoothInfoTask - Bonded Devices:" + bondedDevices.size());
                            for (BluetoothDevice device : bondedDevices) {
                                // Addresses are compared with equals, so the case must match. A
                                // bonded match that still has no name keeps the polling going.
                                if (device.getAddress().equals(addresses[0])) {
                                    if (device.getName() != null) {
                                        log(TAG, "pullBluetoothInfoTask - Found device");
                                        retry = 0;
                                        found = device;
                                    }
                                }
                            }
                            if (found == null) {
                                log(TAG, "pullBluetoothInfoTask - Device Not found, retrying");
                            }
                        } else {
                            log(TAG, "pullBluetoothInfoTask - no bonded devices found");
                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retry--;
                    log(TAG, "pullBluetoothInfoTask - Retry Count Down:" + retry);
                } else {
                    log(TAG, "pullBluetoothInfoTask - Bluetooth is not enabled");
                    retry = 0;
                }
            }
            return found;
        }

        /**
         * Runs on the main thread, where updateConnectionLists receives the name with a live
         * check. A null result means no named match was found.
         */
        protected void onPostExecute(Object result) {
            onDeviceFound((BluetoothDevice) result);
        }

        protected void onProgressUpdate(Object[] values) {
            onProgressValues((Integer[]) values);
        }

        protected void onDeviceFound(BluetoothDevice device) {
            if (device != null) {
                updateConnectionLists(device.getName(), device.getAddress(), true);
            } else {
                log(TAG, "pullBluetoothInfoTask - Failed to find bluetooth device info");
            }
        }

        protected void onProgressValues(Integer... values) {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return findBluetoothDevice((String[]) objects);
        }
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("LongLogTag")
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // check to see if this is a recognized scanner based on known plugable and USB hardware prefixes
                String dwId = intent.getStringExtra(AppConstants.peripheralId);
                for (String prefix : scannerPrefixes) {
                    {
                        if (dwId != null) {
                            if (dwId.startsWith(prefix)) {
                                Intent sendIntent = new Intent(statusEventAction);
                                Bundle extras = new Bundle();
                                log(TAG, "Peripheral Scan Event Receiver ----------------");
                                log(TAG, "Scanner model: " + intent.getStringExtra(AppConstants.model));
                                log(TAG, "Scanner ID: " + intent.getStringExtra(AppConstants.peripheralId));
                                log(TAG, "Scanner Type: " + intent.getStringExtra(AppConstants.deviceType));
                                log(TAG, "Scanner name: " + intent.getStringExtra(AppConstants.deviceName));
                                log(TAG, "Scanner Firmware Version: " + intent.getStringExtra(AppConstants.firmwareVersion));
                                log(TAG, "Scanner Connected?: " + intent.getBooleanExtra(AppConstants.connection, false));

                                // The DataWedge identifier is the preference name, which is why
                                // deleteStalePrefs can find these files by prefix.
                                SharedPreferences prefs = getApplicationContext().getSharedPreferences(intent.getStringExtra(AppConstants.peripheralId), MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(AppConstants.connected, intent.getBooleanExtra(AppConstants.connection, false));
                                // connection_start_time is written only when absent, so it keeps the
                                // first connect time. The disconnect branch forgets the scanner,
                                // which clears the file, so the next connect records a fresh time.
                                if (!prefs.contains(AppConstants.connectionStartTime)) {
                                    editor.putLong(AppConstants.connectionStartTime, System.currentTimeMillis());
                                }
                                editor.commit();

                                // Connected: the identifier serves as name, address and id, and
                                // the lists are updated without a live check.
                                if (intent.getBooleanExtra(AppConstants.connection, false)) {
                                    extras.putString(AppConstants.macAddress, intent.getStringExtra(AppConstants.peripheralId));
                                    extras.putString(AppConstants.deviceName, intent.getStringExtra(AppConstants.peripheralId));
                                    sendIntent.putExtra(AppConstants.connection, "connected");
                                    sendIntent.putExtras(extras);
                                    LocalBroadcastManager.getInstance(PeripheralMonitorService.this).sendBroadcast(sendIntent);
                                    updateConnectionLists(intent.getStringExtra(AppConstants.peripheralId), intent.getStringExtra(AppConstants.peripheralId), false);
                                } else {
                                    extras.putString(AppConstants.macAddress, intent.getStringExtra(AppConstants.peripheralId));
                                    extras.putString(AppConstants.deviceName, intent.getStringExtra(AppConstants.peripheralId));
                                    sendIntent.putExtra(AppConstants.connection, "disconnected");
                                    sendIntent.putExtras(extras);
                                    LocalBroadcastManager.getInstance(PeripheralMonitorService.this).sendBroadcast(sendIntent);
                                    // A wired scanner that disconnects is forgotten rather than
                                    // moved, so it leaves the lists and loses its preferences.
                                    forgetPeripheral(intent.getStringExtra(AppConstants.peripheralId));
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * processQueue only stores the serial and file, then drains the queue. The update
     * is sent only if an UPDATE_FIRMWARE entry is already queued. A missing extra resets its field
     * to empty, and an empty serial leaves the SerialNumber parm out of the profile.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra(AppConstants.event)) {
                if (intent.getStringExtra(AppConstants.event).equals(AppConstants.processQueue)) {
                    if (intent.hasExtra(AppConstants.serialNumber)) {
                        firmwareSerial = intent.getStringExtra(AppConstants.serialNumber);
                        log(TAG, "FirmwareUpdateSerialNumber: " + firmwareSerial);
                    } else {
                        firmwareSerial = "";
                    }
                    if (intent.hasExtra(AppConstants.firmwareFile)) {
                        firmwareFile = intent.getStringExtra(AppConstants.firmwareFile);
                        log(TAG, "FirmwareUpdateFile: " + firmwareFile);
                    } else {
                        firmwareFile = "";
                    }
                    log(TAG, "peripheralCommandEventReceiver");
                    processProfileQueue();
                } else if (intent.getStringExtra(AppConstants.event).equals(AppConstants.updateNotification)) {
                    // at command received
                    if (intent.hasExtra(AppConstants.macAddress)) {
                        // Sent by processAtCommand after it commits. The device's notification is
                        // refreshed only while it is connected and the screen is on.
                        Peripheral existing = getPeripheral(intent.getStringExtra(AppConstants.macAddress));
                        if (existing != null) {
                            if (existing.isConnected() && screenOn) {
                                notifier.showNotification(existing, false);
                            }
                        }
                    }
                }
            }
        }
    };

    private BroadcastReceiver datawedgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "#DataWedge-APP# Action: " + action);
            if (action != null) {
                if (action.equals("com.symbol.datawedge.api.NOTIFICATION_ACTION")) {
                    if (intent.hasExtra("com.symbol.datawedge.api.NOTIFICATION")) {
                        Bundle notification = intent.getBundleExtra("com.symbol.datawedge.api.NOTIFICATION");
                        if (notification != null) {
                            String notificationType = notification.getString("NOTIFICATION_TYPE");
                            if (notificationType != null && "SCANNER_STATUS".equals(notificationType)) {
                                log(TAG, "SCANNER_STATUS: status: " + notification.getString("STATUS") + ", profileName: " + notification.getString("PROFILE_NAME"));
                                String status = notification.getString("STATUS");
                                // Only connect and disconnect statuses trigger a fresh
                                // enumeration; other statuses are only logged.
                                if (status != null && (status.equalsIgnoreCase("CONNECTED") || status.equalsIgnoreCase("DISCONNECTED"))) {
                                    enumerateScanners();
                                }
                            }
                        }
                    }
                } else if (intent.hasExtra("com.symbol.datawedge.api.RESULT_ENUMERATE_SCANNERS")) {
                    // Enumeration results are recognised by their extra, not by the RESULT_ACTION
                    // name, and are cast to a list of bundles.
                    ArrayList<Bundle> scanners = (ArrayList<Bundle>) intent.getSerializableExtra("com.symbol.datawedge.api.RESULT_ENUMERATE_SCANNERS");
                    if (scanners != null && scanners.size() > 0) {
                        for (Bundle scanner : scanners) {
                            // name, connection state, index, identifier
                            String[] entry = {scanner.getString("SCANNER_NAME"),
                                    "" + scanner.getBoolean("SCANNER_CONNECTION_STATE"),
                                    "" + scanner.getInt("SCANNER_INDEX"), scanner.getString("SCANNER_IDENTIFIER")};
                            // Each listed wired scanner becomes one scanEventAction event. A
                            // missing connection state reads as false and a missing index as 0.
                            for (String prefix : scannerPrefixes) {
                                if (entry[3] != null && entry[3].startsWith(prefix)) {
                                    log(TAG, "Scanner:" + entry[0] + " Connection:" + entry[1]);
                                    Intent scanIntent = new Intent(scanEventAction);
                                    scanIntent.putExtra(AppConstants.deviceName, entry[0]);
                                    if (!Boolean.parseBoolean(entry[1])) {
                                        scanIntent.putExtra(AppConstants.connection, false);
                                    } else {
                                        scanIntent.putExtra(AppConstants.connection, true);
                                    }
                                    scanIntent.putExtra(AppConstants.peripheralId, entry[3]);
                                    // The identifier also fills the device type extra, which
                                    // scanReceiver only logs.
                                    scanIntent.putExtra(AppConstants.deviceType, entry[3]);
                                    LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(scanIntent);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    public void registerUserSwitchReceiver() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // only register for android O and higher
            if (firstUserSwitch) {
                IntentFilter userSwitchFilter = new IntentFilter();
                userSwitchFilter.addAction(Intent.ACTION_USER_BACKGROUND);
                userSwitchFilter.addAction(Intent.ACTION_USER_FOREGROUND);
                registerReceiver(userSwitchReceiver, userSwitchFilter);
                firstUserSwitch = false;
            }
        }
    }

    public void unregisterUserSwitchReceiver() {
        // onCreate registers the receiver on the same Android versions, so it is registered when
        // onDestroy reaches this call.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) { // only registered for android O and higher
            unregisterReceiver(userSwitchReceiver);
        }
    }
}
