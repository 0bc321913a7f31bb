/*
 * Turns a smart-leash feature on and off on a remote BtCspService and produces its alerts: a
 * notification on one channel, a tone played through ToneManager, and a vibration that stops
 * itself after a set time. The static sharedPreferenceChangeListener drives it. A true
 * smartLeashState starts a bind, and the device is enabled once the connection arrives. A false
 * state disables the device, unbinds, and stops all feedback. Settings are read from
 * PeripheralMonitorService.smartLeashPrefs, which must be set before any getter or feedback method
 * runs. The singleton holds the application context, and the notification manager and channel are
 * static and created lazily.
 */
package com.symbol.devicecentral;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.symbol.btcsp.BtCspService;

public class SmartLeash {

    @SuppressLint("StaticFieldLeak")
    private static SmartLeash instance;
    private Context context;
    
    private static NotificationManager notificationManager;
    private static NotificationChannel channel;
    private Vibrator vibrator;
    
    /**
     * Set in onServiceConnected and not cleared afterwards; disableSmartLeash uses it for the
     * disable call.
     */
    private BtCspService btCspService;
    /**
     * Holds the pending stop for the current vibration; stopHapticFeedback removes it.
     */
    Handler hapticHandler = null;
    Runnable hapticStopRunnable = null;

    private SmartLeash(Context context) {
        this.context = context;
        initNotificationChannel();
    }

    public static SmartLeash getInstance() {
        if (instance == null) {
            instance = new SmartLeash(App.getAppContext());
        }
        return instance;
    }

    /**
     * Keeps the text before the first " S". For example, "Scanner X Smart" gives "Scanner X", and
     * a message without " S" is kept whole.
     */
    private CharSequence trimTitle(String title){
        return title.split(" S")[0];
    }
    
    /**
     * Returns null for a null path or when RingtoneManager can't resolve it; otherwise it returns
     * the ringtone's display title.
     */
    public static String getRingtoneTitle(Uri path) {
        String title = null;
        if (path != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(App.getAppContext(), path);
            if (ringtone != null) {
                PeripheralMonitorService.log("SmartLeashing", ringtone.getTitle(App.getAppContext()));
                title = ringtone.getTitle(App.getAppContext());
            }
        }
        return title;
    }

    /**
     * playAudioFeedback treats a null or empty title from this method as "no tone configured".
     */
    public static String getAudioFeedbackToneTitle() {
        String title = null;
        String selectedTone = PeripheralMonitorService.smartLeashPrefs.getString("smartLeashAudioFeedbackSound", "");
        Uri path = Uri.parse(selectedTone);
        if (path != null) {
            Ringtone ringtone = RingtoneManager.getRingtone(App.getAppContext(), path);
            if (ringtone != null) {
                PeripheralMonitorService.log("SmartLeashing", ringtone.getTitle(App.getAppContext()));
                title = ringtone.getTitle(App.getAppContext());
            }
        }
        return title;
    }

    /**
     * Uri.parse never returns null, so an unset sound gives an empty Uri rather than null.
     */
    public static Uri getAudioFeedbackUri() {
        String tone = PeripheralMonitorService.smartLeashPrefs.getString("smartLeashAudioFeedbackSound", "");
        return Uri.parse(tone);
    }
    
    /**
     * Only builds the channel object. The system learns of it when showNotification calls
     * createNotificationChannel, and the id "DeviceCentral-SmartLeash" must match the one passed
     * to Notification.Builder.
     */
    private static void initNotificationChannel() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (channel == null) {
            channel = new NotificationChannel("DeviceCentral-SmartLeash", App.getAppContext().getResources().getString(R.string.dc_smart_leash), NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

    /**
     * The defaults 1, 50 and 5000 ms match the ones NumberPickerPreferenceDialog shows.
     */
    private int getRepeatCount() {
        return PeripheralMonitorService.smartLeashPrefs.getInt("smartLeashAudioFeedbackRepeatCount", 1);
    }

    private int getFeedbackVolume() {
        return PeripheralMonitorService.smartLeashPrefs.getInt("smartLeashAudioFeedbackVolume", 50);
    }

    private int getHapticDuration() {
        return PeripheralMonitorService.smartLeashPrefs.getInt("smartLeashHapticFeedbackTime", 5000);
    }
    
    /**
     * Asks the service to disable the device, then unbinds. A false result calls
     * SettingsFragment.persistSmartLeashState(true) and shows a retry Toast. It unbinds even
     * after onServiceDisconnected, since the binding outlives the agent's process and would bring
     * it back and enable the device again. unbindService throws when not bound, which the catch
     * absorbs.
     */
    private void disableSmartLeash() {
        PeripheralMonitorService.log("SmartLeashing", "disableSmartLeashing");
        try {
            if(btCspService != null) {
                if(!btCspService.setDeviceEnabled(false, context.getPackageName())) {
                    SettingsActivity.SettingsFragment.persistSmartLeashState(true);
                    Toast.makeText(context, "Failed to disable the Smart Leash. Please try again...", Toast.LENGTH_SHORT).show();
                }
            } else {
                PeripheralMonitorService.log("SmartLeashing", "iDeviceCentralBTCspService is null");
            }
        } catch (RemoteException e) {
            PeripheralMonitorService.log("SmartLeashing", "Disable SmartLeash " + e.getMessage());
        }
        try {
            if (serviceConnection != null)
                context.unbindService(serviceConnection);
        } catch(Exception ex) {
            PeripheralMonitorService.log("SmartLeashing", "Unbind Service missing: " + ex.getMessage());
        }
    }
    
    /**
     * Stops vibration, removes every notification of the app (not only id 30018), and stops the
     * tone.
     */
    private static void stopSmartLeash() {
        SmartLeash smartLeash = SmartLeash.getInstance();
        if (smartLeash != null) {
            smartLeash.stopHapticFeedback();
            smartLeash.cancelNotifications();
            smartLeash.stopAudioFeedback();
        }
    }

    /**
     * Enabling happens here, once bindService completes, not in enableSmartLeash. A false result
     * calls SettingsFragment.persistSmartLeashState(false) and shows a retry Toast.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PeripheralMonitorService.log("SmartLeashing", "onServiceConnected");
            // The service is enabled for this app's package name as soon as the connection is
            // established.
            btCspService = BtCspService.BtCspServiceStub.asInterface(service);
            try {
                if(btCspService != null) {
                    if(!btCspService.setDeviceEnabled(true, App.getAppContext().getPackageName())) {
                        SettingsActivity.SettingsFragment.persistSmartLeashState(false);
                        Toast.makeText(context, "Failed to enable the Smart Leash. Please try again...", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (RemoteException e) {
                PeripheralMonitorService.log("SmartLeashing", "Enable SmartLeash " + e.getMessage());
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            PeripheralMonitorService.log("SmartLeashing", "onServiceDisconnected");
        }
    };

    /**
     * Static, so it works without an instance; it reacts only to smartLeashState and
     * smartLeashAudioFeedbackVolume.
     */
    public static SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

            PeripheralMonitorService.log("SmartLeashing", "Key:" + key);
    
            if ("smartLeashState".equals(key)) {
                if (prefs.getBoolean("smartLeashState", false)) {
                    PeripheralMonitorService.log("SmartLeashing", "enableSmartLeashing from sharedPreferenceChangeListener ");
                    ToneManager.stopRequested = false;
                    SmartLeash smartLeash = SmartLeash.getInstance();
                    // enableSmartLeash only starts the bind; the device is actually enabled later
                    // in serviceConnection.onServiceConnected.
                    smartLeash.enableSmartLeash();
                } else {
                    PeripheralMonitorService.log("SmartLeashing", "disableSmartLeashing from sharedPreferenceChangeListener ");
                    SmartLeash smartLeash = SmartLeash.getInstance();
                    // The remote disable runs first, while the service is still bound, and the
                    // local alerts are stopped after it.
                    smartLeash.disableSmartLeash();
                    stopSmartLeash();
                }
            }

            if ("smartLeashAudioFeedbackVolume".equals(key)) {
                // The default here is 0, not the 50 used elsewhere, and the value is read from
                // smartLeashPrefs rather than prefs. PeripheralMonitorService.mediaSession must be
                // non-null.
                int volume = PeripheralMonitorService.smartLeashPrefs.getInt("smartLeashAudioFeedbackVolume",  0);
                PeripheralMonitorService.mediaSession.setPlaybackToRemote(PeripheralMonitorService.createVolumeProvider(volume));
            }
        }
    };

    /**
     * Every notification is posted under id 30018, so each call replaces the previous one.
     * eventType only chooses the text, and only type 2 adds the out-of-range lines.
     */
    public void showNotification(String message, int eventType) {
        if (notificationManager == null || channel == null) {
            // initNotificationChannel only fills in whichever static is still null.
            initNotificationChannel();
        }
        if (notificationManager != null && channel != null) {
            if (PeripheralMonitorService.smartLeashPrefs != null) {
                String selectedTone = PeripheralMonitorService.smartLeashPrefs.getString("smartLeashAudioFeedbackSound", "");
                if (selectedTone != null) {
                    // An empty stored tone gives a null Uri, and setSound with null makes the
                    // channel silent.
                    Uri path = selectedTone.isEmpty() ? null : Uri.parse(selectedTone);
                    setChannelSound(path);
                }
            }
            // Registered after its sound is set: the system keeps a registered channel's sound.
            notificationManager.createNotificationChannel(channel); // Create the notification channel

            RemoteViews notificationLayoutNormal = new RemoteViews(App.getAppContext().getPackageName(), R.layout.smartleash_notification_normal);
            notificationLayoutNormal.setTextViewText(R.id.notificationTitle, trimTitle(message));

            if (eventType == 2) {
                notificationLayoutNormal.setTextViewText(R.id.notificationText, "Device is disconnected by going out of range !");
                notificationLayoutNormal.setTextViewText(R.id.notificationCommandText, "Tap to cancel the notification");
            }
            
            // Ongoing stops the user from swiping the notification away, and autoCancel removes it
            // when tapped. The channel id must match the channel registered above.
            Notification.Builder builder = new Notification.Builder(App.getAppContext(), "DeviceCentral-SmartLeash")
                    .setContentTitle("Smart Leash - Device Central")
                    .setCustomBigContentView(notificationLayoutNormal)
                    .setCustomContentView(notificationLayoutNormal)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_devices_bluetooth_white);

            // Tapping opens SettingsActivity with isCancel set. The fixed request code 30018 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
            Intent notifyIntent = new Intent(App.getAppContext(), SettingsActivity.class);
            notifyIntent.putExtra("isCancel", true);
            PendingIntent contentIntent = PendingIntent.getActivity(App.getAppContext(), 30018, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);
            
            notificationManager.notify(30018, builder.build());
        }
    }

    /**
     * Changes only the channel object. The change reaches the system when the channel is next
     * registered, which showNotification does right after calling this.
     */
    public void setChannelSound(Uri audioUri) {
        if (channel != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .build();
            channel.setSound(audioUri, audioAttributes);
        }
    }

    /**
     * Both feedback switches default to false when never stored.
     */
    public boolean isAudioFeedbackEnabled() {
        return PeripheralMonitorService.smartLeashPrefs.getBoolean("smartLeashAudioFeedback", false);
    }

    public boolean isHapticFeedbackEnabled() {
        return PeripheralMonitorService.smartLeashPrefs.getBoolean("smartLeashHapticFeedback", false);
    }

    /**
     * ToneManager receives the tone's title, not its URI, together with the stored repeat count
     * and volume. When no title resolves, the error is only logged.
     */
    public void playAudioFeedback() {
        PeripheralMonitorService.log("SmartLeashing", "playAudioFeedback ");
        String tone = getAudioFeedbackToneTitle();
        if (tone != null && !tone.isEmpty()) {
            int repeatCount = getRepeatCount();
            int volume = getFeedbackVolume();
            PeripheralMonitorService.log("SmartLeashing", "tone : " + tone + " |  repeatCount : " + repeatCount + " | volume : " + volume);
            ToneManager.getInstance().playTone(tone, repeatCount, volume);
        }else {
            Log.e("SmartLeashing", "Playback Error");
        }
    }
    
    public void playHapticFeedback() {
        PeripheralMonitorService.log("SmartLeashing", "playHapticFeedback ");
        int duration = getHapticDuration();
        vibrator = (Vibrator) App.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Every off-interval is 0 ms, so the 800 ms on-steps join into one continuous vibration.
        long[] vibrationPattern = {0, 800, 0, 800}; // Repeats from index 0 until cancelled
        VibrationEffect vibrationEffect = VibrationEffect.createWaveform(vibrationPattern, 0);
        vibrator.vibrate(vibrationEffect);
        if (hapticHandler != null)
            hapticHandler.removeCallbacks(hapticStopRunnable);
        
        hapticStopRunnable = new Runnable() {
            @Override
            public void run() {
                PeripheralMonitorService.log("SmartLeashing", "playHapticFeedback --- Canceled");
                vibrator.cancel();
            }
        };
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. The stop fires after getHapticDuration() ms (default 5000). Each call removes
        // the earlier stop before it replaces hapticHandler and hapticStopRunnable, so only the
        // latest stop is queued.
        hapticHandler = new Handler();
        hapticHandler.postDelayed(hapticStopRunnable, duration);
    }

    /**
     * Does nothing if no vibration was ever started. Otherwise it cancels the vibration, removes
     * the pending stop and drops the handler, so playHapticFeedback will create a fresh one.
     */
    public void stopHapticFeedback() {
        if (vibrator != null) {
            vibrator.cancel();
            if (hapticHandler != null && hapticStopRunnable != null) {
                hapticHandler.removeCallbacks(hapticStopRunnable);
                hapticHandler = null;
            }
        }
    }

    /**
     * cancelAll clears every notification the app posted, including ones from other features.
     */
    public void cancelNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public void enableSmartLeash() {
        PeripheralMonitorService.log("SmartLeashing", "enableSmartLeashing");
        // setPackage turns the action intent into an explicit one, which bindService requires. The
        // bind result is ignored, so a failed bind only shows as no onServiceConnected.
        Intent intent = new Intent("com.symbol.mxmf.csp.devicecentralmgr.SmartLeashRegisterService");
        intent.setPackage("com.symbol.mxmf.csp.devicecentralmgr");
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    public void stopAudioFeedback() {
        ToneManager.getInstance().stopTone();
    }
    
    /**
     * Returns true only on Q or later when "com.zebra.bluetooth" is installed with a version code
     * of at least 3003, after the long value is cast to int; for example, 3002 gives false. A
     * missing package is logged and gives false.
     */
    public boolean isCompanionInstalled() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo("com.zebra.bluetooth", PackageManager.GET_META_DATA);

            } catch (PackageManager.NameNotFoundException e) {
                PeripheralMonitorService.log("SmartLeashing", "Error retrieving package info " + e.getMessage());
            }
            if (info != null && (int) info.getLongVersionCode() >= 3003) {
                return true;
            }
        }
        return false;
    }
}
