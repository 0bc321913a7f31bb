/*
 * A bound service exposes a binder with one call, setDcConfig, through which an authorized caller
 * writes configuration values into the app's private shared preferences. Each call first passes
 * isCallerAuthorized, which checks the calling uid's package name and signature and remembers the
 * last verified pid and uid so later calls from it skip that lookup. The setting name is then
 * mapped to a SETTINGS_NAMES constant, and applySetting writes the matching preference key and
 * commits it. On/off settings take the codes "1" and "2", numeric settings are range checked, and
 * the audio feedback sound setting either copies a file into the notifications folder and
 * registers it with MediaStore, or looks up a named ringtone, storing the resulting content URI.
 */
package com.symbol.devicecentral;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Device central client CSP service.
 */
public class DeviceCentralClientCspService extends Service {

    /**
     * Debugging tag for this class.
     */
    private static final String TAG = DeviceCentralClientCspService.class.getSimpleName();
    /**
     * Holds at most one pid, because a successful check clears the list before adding. A later
     * call from that pid with the uid verified with it skips the package and signature lookup.
     */
    private ArrayList<Integer> callingPids = new ArrayList<>();
    /**
     * Uid that was verified together with the pid in callingPids; it is compared with the current
     * calling uid, so the same pid under a different uid goes through the full check again.
     */
    private int verifiedUid;
    /**
     * Codes compared in applySetting: for most on/off settings "1" stores true and "2" stores
     * false, pairing control maps them the other way, and any other value stores nothing for that
     * key.
     */
    private final String valueZero = "0";
    private final String valueOne = "1";
    private final String valueTwo = "2";

    /**
     * Reassigned on every applySetting call to the deviceCentralConfig preferences file, opened in
     * private mode.
     */
    SharedPreferences preferences;
    /**
     * Application context.
     */
    private Context appContext = null;
    /**
     * Binder handed to bound clients.
     */
    private final IDeviceCentralClientCspService.Stub serviceBinder = new IDeviceCentralClientCspService.Stub() {
        // Runs on a binder thread. SETTINGS_NAMES.valueOf needs the exact constant name, so an
        // unknown name throws IllegalArgumentException and a null name throws
        // NullPointerException.
        @Override
        public void setDcConfig(String whichOne, String setting) {
            // Authorization is checked before the name is parsed, so a rejected caller only
            // produces a log line, whatever name it sent.
            if (isCallerAuthorized()) {
                applySetting(SETTINGS_NAMES.valueOf(whichOne), setting);
            } else {
                Log.i(TAG, "setDcConfig: " + "Invalid request.");
            }
        }
    };

    /**
     * Puts at most one key into the editor per call, chosen by the setting, and commits at the end
     * even when nothing was put. Example: FWUPDATEBUTTON with "2" stores false under
     * enableBtScannerFwUpdateButton.
     */
    @SuppressLint("ApplySharedPref")
    private void applySetting(SETTINGS_NAMES whichOne, String setting) {
        preferences = App.getAppContext().getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        switch (whichOne) {
            case FWUPDATEBUTTON:

                if (setting.equals(valueOne)) {
                    Log.i(TAG, "FWUPDATEBUTTON: " + "enableBTScannerFWUpdateButton: " + "true. config value=" + setting);
                    editor.putBoolean(AppConstants.enableBtScannerFwUpdateButton, true);

                } else if (setting.equals(valueTwo)) {
                    Log.i(TAG, "FWUPDATEBUTTON " + "enableBTScannerFWUpdateButton: " + "false. config value=" + setting);
                    editor.putBoolean(AppConstants.enableBtScannerFwUpdateButton, false);
                }
                break;

            case BLUETOOTHONOFFCONTROL:

                if (setting.equals(valueOne)) {
                    Log.i(TAG, "BLUETOOTHONOFFCONTROL " + "enableBluetoothSwitch: " + "true. config value=" + setting);
                    editor.putBoolean("enableBluetoothSwitch", true);
                } else if (setting.equals(valueTwo)) {
                    Log.i(TAG, "BLUETOOTHONOFFCONTROL " + "enableBluetoothSwitch: " + "false. config value=" + setting);
                    editor.putBoolean("enableBluetoothSwitch", false);
                }
                break;
            // Accepted but writes nothing, so the commit below saves no change.
            case VERSION:
                break;

            // Inverted mapping: "1" stores false (multiple pairing of the same class not allowed)
            // and "2" stores true.
            case BLUETOOTHPAIRINGCONTROL:

                if (setting.equals(valueOne)) {
                    Log.i(TAG, "BLUETOOTHPAIRINGCONTROL " + "allowMultipleDevicePairingOfSameClass: " + "false. config value=" + setting);
                    editor.putBoolean(AppConstants.allowMultiplePairingOfSameClass, false);
                } else if (setting.equals(valueTwo)) {
                    Log.i(TAG, "BLUETOOTHPAIRINGCONTROL " + "allowMultipleDevicePairingOfSameClass: " + "true. config value=" + setting);
                    editor.putBoolean(AppConstants.allowMultiplePairingOfSameClass, true);
                }
                break;

            case SMARTLEASHSETTINGSUI:

                Log.i(TAG, "SmartLeash set setting " + whichOne + " to " + setting);
                if (setting.equals(valueOne)) {
                    editor.putBoolean("smartLeashSettingsUI", true);
                } else if (setting.equals(valueTwo)) {
                    editor.putBoolean("smartLeashSettingsUI", false);
                }

                break;

            case SMARTLEASHSTATE:

                Log.i(TAG, "SmartLeash set setting " + whichOne + " to " + setting);
                if (setting.equals(valueOne)) {
                    editor.putBoolean("smartLeashState", true);
                } else if (setting.equals(valueTwo)) {
                    editor.putBoolean("smartLeashState", false);
                }

                break;

            case SMARTLEASHAUDIOFEEDBACK:

                Log.i(TAG, "SmartLeash set setting " + whichOne + " to " + setting);
                if (setting.equals(valueOne)) {
                    editor.putBoolean("smartLeashAudioFeedback", true);
                } else if (setting.equals(valueTwo)) {
                    editor.putBoolean("smartLeashAudioFeedback", false);
                }

                break;

            case SMARTLEASHHAPTICFEEDBACK:

                Log.i(TAG, "SmartLeash set setting " + whichOne + " to " + setting);
                if (setting.equals(valueOne)) {
                    editor.putBoolean("smartLeashHapticFeedback", true);
                } else if (setting.equals(valueTwo)) {
                    editor.putBoolean("smartLeashHapticFeedback", false);
                }

                break;

            case SMARTLEASHHAPTICFEEDBACKTIME:

                Log.i(TAG, "SmartLeash set setting " + whichOne + " to " + setting);
                try {
                    // Accepts 500 to 1800000 inclusive. "5000" is stored; "200" parses but is out
                    // of range, so the earlier value stays; "abc" or null throws
                    // NumberFormatException and the catch stores the default 5000.
                    if (Integer.parseInt(setting) >= 500 && Integer.parseInt(setting) <= 1800000) {
                        editor.putInt("smartLeashHapticFeedbackTime", Integer.parseInt(setting));
                    }
                } catch (NumberFormatException e) {
                    editor.putInt("smartLeashHapticFeedbackTime", 5000);
                    Log.d(TAG, "Error in value set for haptic feedback duration " + e.getMessage());
                }

                break;

            case SMARTLEASHAUDIOFEEDBACKREPEATCOUNT:

                Log.i(TAG, "SmartLeash set setting " + whichOne + " to " + setting);
                try {
                    // Accepts 0 to 100 inclusive, so "0" is stored and "101" is ignored; a value
                    // that does not parse stores the default 1.
                    if (Integer.parseInt(setting) >= 0 && Integer.parseInt(setting) <= 100) {
                        editor.putInt("smartLeashAudioFeedbackRepeatCount", Integer.parseInt(setting));
                    }
                } catch (NumberFormatException e) {
                    editor.putInt("smartLeashAudioFeedbackRepeatCount", 1);
                    Log.d(TAG, "Error in value set for audio feedback repeat count " + e.getMessage());
                }

                break;

            case SMARTLEASHAUDIOFEEDBACKSOUND:

                Log.i(TAG, "SmartLeash set setting " + whichOne + " to " + setting);
                try {
                    Uri uri = null;
                    // Null or empty stores nothing. An existing path is treated as an audio file
                    // to import; anything else is treated as a ringtone name and looked up through
                    // ToneManager.
                    if (setting != null && !setting.isEmpty()) {
                        File fileFullPath = new File(setting);
                        if (fileFullPath.exists()) {
                            // Destination keeps the source file's name inside the notifications
                            // folder, so importing a file with the same name again overwrites the
                            // earlier copy.
                            File file = new File("/storage/emulated/0/Notifications/", fileFullPath.getName());
                            if (isSupportedAudioFile(fileFullPath)) {
                                // Deletes the MediaStore row for a same-named file already in the
                                // folder before the copy replaces it, so the new insert below does
                                // not sit beside the old row.
                                removeAudioFromMediaStore(fileFullPath.getName(), "/storage/emulated/0/Notifications/");
                                boolean audioCopied = MediaFileUtils.copyFile(fileFullPath, file);
                                if (audioCopied) {
                                    String customFileName = MediaFileUtils.stripExtensions(fileFullPath.getName());
                                    File copiedFile = new File("/storage/emulated/0/Notifications/" + fileFullPath.getName());

                                    if (copiedFile.exists()) {
                                        // A null title from getMediaTitle makes requireNonNull
                                        // throw; the outer catch then logs it and the preference
                                        // is left unchanged.
                                        String mediaAudioTitle = Objects.requireNonNull(MediaFileUtils.getMediaTitle(copiedFile)).trim();
                                        // MIME type is built from the file extension, e.g.
                                        // "tone.mp3" gives "audio/mp3".
                                        String mediaAudioMimeType = "audio/" + MediaFileUtils.getFileExtension(copiedFile);

                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.MediaColumns.DATA, copiedFile.getAbsolutePath());
                                        values.put(MediaStore.MediaColumns.TITLE, mediaAudioTitle);
                                        values.put(MediaStore.MediaColumns.MIME_TYPE, mediaAudioMimeType);
                                        // Flags the row as a notification sound and not as an
                                        // alarm or music.
                                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                        // getContentUriForPath chooses the audio collection URI
                                        // from the given path; the row is inserted into that
                                        // collection.
                                        Uri externalUri = MediaStore.Audio.Media.getContentUriForPath(copiedFile.getAbsolutePath() + "/" + customFileName);
                                        if (externalUri != null) {
                                            // insert returns the new row's content URI; only a
                                            // non-null result is stored, so a failed insert keeps
                                            // the previous sound.
                                            uri = App.getAppContext().getContentResolver().insert(externalUri, values);
                                            if (uri != null) {
                                                editor.putString("smartLeashAudioFeedbackSound", uri.toString());
                                            }
                                        }
                                    } else {
                                        Log.d(TAG, "File is not exist");
                                    }
                                }
                            } else {
                                Log.d(TAG, "File format is not support");
                            }
                        } else {
                            // Non-file values are resolved by ringtone name; a name ToneManager
                            // does not know only logs and stores nothing.
                            if (ToneManager.hasRingtone(setting)) {
                                uri = ToneManager.findRingtoneUri(setting);
                                if (uri != null) {
                                    editor.putString("smartLeashAudioFeedbackSound", uri.toString());
                                }
                            } else {
                                Log.d(TAG, "Audio file is not available : " + setting);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches failures from copying, MediaStore calls and the title lookup alike;
                    // none of them changes the stored sound.
                    Log.d(TAG, "Error in value set for audio feedback sound " + e.getMessage());
                }

                break;

            case SMARTLEASHAUDIOFEEDBACKVOLUME:

                Log.i(TAG, "SmartLeash set setting " + whichOne + " to " + setting);
                try {
                    // Accepts 1 to 100 inclusive; unlike the other numeric settings, any exception
                    // here, not only a parse failure, stores the default 50.
                    if (Integer.parseInt(setting) >= 1 && Integer.parseInt(setting) <= 100) {
                        editor.putInt("smartLeashAudioFeedbackVolume", Integer.parseInt(setting));
                    }
                } catch (Exception e) {
                    editor.putInt("smartLeashAudioFeedbackVolume", 50);
                    Log.d(TAG, "Error in value set for audio feedback volume " + e.getMessage());
                }

                break;

            default:
                Log.i(TAG, "setSettingValueFromString: invalid config name:" + whichOne);
                break;
        }

        // commit writes the changes synchronously, so they are on disk when the binder call
        // returns.
        editor.commit();
        editor.apply();
    }

    /**
     * Lists the folder and, at the first entry whose name equals fileName while that file exists,
     * deletes MediaStore rows whose _data column equals its absolute path. A missing folder, a
     * null or empty listing, or no match leaves MediaStore untouched.
     */
    private void removeAudioFromMediaStore(String fileName, String folderPath) {
        File directory = new File(folderPath);
        if (directory.exists()) {
            File[] files = directory.listFiles();
            File file;
            String filePath = "";
            if (files != null) {
                if (files.length > 0) {
                    file = new File(folderPath + "/" + fileName);
                    filePath = folderPath + "/" + fileName;

                    for (File individualFile : files) {

                        // Only the first matching entry is handled; the loop stops there.
                        if (individualFile.getName().equals(fileName) && file.exists()) {
                            // Remove old audio from media store
                            String customFileName = MediaFileUtils.stripExtensions(filePath);
                            Uri externalUri = MediaStore.Audio.Media.getContentUriForPath(individualFile.getAbsolutePath() + "/" + customFileName);
                            if (externalUri != null) {

                                // Rows are matched by exact absolute path, quoted inside the
                                // selection string rather than passed as an argument.
                                getContentResolver().delete(externalUri, "_data=\"" + individualFile.getAbsolutePath() + "\"", null);
                            }
                            break;
                        }

                    }
                }
            }
        }
    }

    /**
     * Extension match ignores case, so "TONE.MP3" is accepted while "flac" is rejected.
     */
    private boolean isSupportedAudioFile(File file) {
        String[] extensions = {"mp3", "wav", "ogg", "m4a"};
        String fileExtension = MediaFileUtils.getFileExtension(file);
        for (String extension : extensions) {
            if (fileExtension.equalsIgnoreCase(extension)) {
                return true; // Supported format
            }
        }
        return false; // Unsupported format
    }

    /**
     * A caller passes if its pid was verified before under the same uid. Otherwise the package
     * name for its uid must equal the CSP manager package, ignoring case, and pass
     * SignatureVerifier. Only the most recently verified pid is remembered.
     */
    private boolean isCallerAuthorized() {
        // Pid and uid come from Binder for the transaction being served, so this must run inside
        // the incoming binder call.
        int callingPid = Binder.getCallingPid();

        // Fast path: both the remembered pid and its verified uid must match, not the pid alone.
        if (callingPids.contains(callingPid) && Binder.getCallingUid() == verifiedUid) {
            // Already processed valid caller
            return true;
        } else {
            int callerUid = Binder.getCallingUid();
            PackageManager packageManager = getPackageManager();
            String packageName = packageManager.getNameForUid(callerUid);

            // Package name comparison ignores case; only a matching package goes on to signature
            // verification, and every other caller falls through to false.
            if (packageName.equalsIgnoreCase("com.symbol.mxmf.csp.devicecentralmgr")) {
                boolean isSigVerified = SignatureVerifier.isCallerVerified(appContext, packageName);

                if (isSigVerified) {
                    // Valid caller, add caller pid to tracking list
                    callingPids.clear();
                    callingPids.add(callingPid);
                    verifiedUid = callerUid;
                    return true;
                } else {
                    // Invalid caller
                    return false;
                }
            }
        }

        // Invalid caller
        return false;
    }

    /**
     * Name of the setting using in management
     */
    public enum SETTINGS_NAMES {
        /**
         * Constant names are the exact strings callers pass to setDcConfig, so renaming a constant
         * changes the name clients must send.
         */
        VERSION,
        FWUPDATEBUTTON,
        BLUETOOTHONOFFCONTROL,
        BLUETOOTHPAIRINGCONTROL,
        SMARTLEASHSETTINGSUI,
        SMARTLEASHSTATE,
        SMARTLEASHAUDIOFEEDBACK,
        SMARTLEASHAUDIOFEEDBACKSOUND,
        SMARTLEASHAUDIOFEEDBACKREPEATCOUNT,
        SMARTLEASHAUDIOFEEDBACKVOLUME,
        SMARTLEASHHAPTICFEEDBACK,
        SMARTLEASHHAPTICFEEDBACKTIME
    }

    /**
     * Every bind gets the same binder instance, whatever the intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    /**
     * appContext, set here, is what isCallerAuthorized passes to SignatureVerifier; binder calls
     * arrive only after binding, which follows onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Save application context
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted by the system if its process is killed
        return START_NOT_STICKY;
    }
}
