/*
 * Hosts the Bluetooth and smart leash settings screen. SettingsActivity shows SettingsFragment. It
 * then finishes at once if its intent carries extras without isCancel set to false, first stopping
 * SmartLeash haptic and audio feedback and notifications. The fragment loads preferences from XML
 * and shows a category only when its stored flag allows, plus, for smart leash, when the companion
 * app is installed. It keeps the Bluetooth switch in step with adapter broadcasts, prompts to
 * enable Bluetooth when that switch is turned on, and lets the user pick a notification sound and
 * numbers through a custom picker dialog. While started, it copies the smart leash switch values
 * into the store held in prefs.
 */
package com.symbol.devicecentral;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import java.util.Objects;

public class SettingsActivity extends SessionGuardActivity {

    /**
     * A missing isCancel key counts as true: extras with isCancel=false keep the screen open,
     * extras without that key close it, and no extras at all also keep it open.
     */
    private void closeIfCancelled() {
        Bundle bundle = getIntent().getExtras();
        if (null != bundle && bundle.getBoolean("isCancel", true)) {
            SmartLeash instance = SmartLeash.getInstance();
            instance.stopHapticFeedback();
            instance.cancelNotifications();
            instance.stopAudioFeedback();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        setTheme(R.style.MyMaterialTheme);
        super.onCreate(bundle);
        setContentView(R.layout.settings_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The fragment is committed before the cancel check, which may finish the activity
        // straight after.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings, new SettingsFragment()).commit();
        closeIfCancelled();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up arrow behaves like the back button.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /****************************************************
     *                  Fragment Class                  *
     ***************************************************/
    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener,
            androidx.preference.PreferenceManager.OnPreferenceTreeClickListener {

        private static String TAG = "SettingsFragment";
        /**
         * Static so the static persistSmartLeashState and resetSmartLeashSwitch can reach it
         * without an instance; bindPreferences overwrites it each time a fragment loads, and it is
         * null before that.
         */
        @SuppressLint("StaticFieldLeak")
        public static SwitchPreference smartLeashSwitch;
        /**
         * Static listener installed through setCallback; onActivityResult reports the Bluetooth
         * enable prompt's outcome to it, so it has to be set before the user answers that prompt.
         */
        private static ToggleCallback callback;
        public Preference audioFeedbackSoundPref;
        public NumberPickerPreference repeatCountPref;
        public NumberPickerPreference volumePref;
        public NumberPickerPreference hapticTimePref;
        public SwitchPreference bluetoothSwitch;
        public SwitchPreference audioFeedbackSwitch;
        public SwitchPreference hapticFeedbackSwitch;
        public PreferenceScreen prefScreen;
        public PreferenceCategory btCategory;
        public PreferenceCategory smartLeashCategory;
        /**
         * Store read by this class and written by onSharedPreferenceChanged and saveRingtone: the
         * service's smart leash preferences when set, otherwise the app config file.
         */
        private SharedPreferences prefs;
        private ToneManager soundHelper = null;
        private SmartLeash smartLeash = null;
        /**
         * True after the user declines the enable prompt, which stops maybeEnableBluetooth from
         * prompting again; enabling Bluetooth or turning the switch off clears it.
         */
        private boolean btEnablePending = false;
        long lastUpdate = 0;

        /**
         * Only STATE_ON and STATE_OFF move the switch; the turning-on and turning-off states and
         * the ERROR default leave it as it is. Changing the switch also fires
         * onSharedPreferenceChanged while that listener is registered.
         */
        private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();

                if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            bluetoothSwitch.setChecked(false);
                            Log.d(TAG, "STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            bluetoothSwitch.setChecked(true);
                            Log.d(TAG, "STATE_ON");
                            break;
                    }
                }
            }
        };

        /**
         * Set the ringtone and store its Uri
         * in SharedPreferences.
         *
         * @param uri The Uri that is to be considered to store as set RingTone.
         */
        @SuppressLint("ApplySharedPref")
        private void saveRingtone(Uri uri) {
            // A null Uri, the silent choice, is only logged, so the previously stored sound stays
            // in prefs; nothing is written either when prefs is null.
            if (null != uri) {
                // Valid uri has been selected by the user.
                PeripheralMonitorService.log(TAG, "Set ringTone uri : " + uri);
                if (null != prefs) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The Uri is stored in its string form under the same key as the sound
                    // preference.
                    editor.putString("smartLeashAudioFeedbackSound", uri.toString());
                    editor.commit();
                    editor.apply();
                }
            } else {
                // Silent mode is selected by the user.
                PeripheralMonitorService.log(TAG, "Set ringTone to silent mode");
            }
        }

        /**
         * Replaces the one static listener shared by every fragment instance.
         */
        public static void setCallback(ToggleCallback callback) {
            SettingsFragment.callback = callback;
        }

        private void bindPreferences() {
            // Each lookup uses the preference's XML key; a key absent from the resource leaves its
            // field null, which updatePreferenceSummaries checks before use. The casts assume the
            // declared types.
            bluetoothSwitch = (SwitchPreference) getPreferenceScreen().findPreference("enableBluetoothSwitch");
            smartLeashSwitch = (SwitchPreference) getPreferenceScreen().findPreference("smartLeashState");
            audioFeedbackSwitch = (SwitchPreference) getPreferenceScreen().findPreference("smartLeashAudioFeedback");
            hapticFeedbackSwitch = (SwitchPreference) getPreferenceScreen().findPreference("smartLeashHapticFeedback");
            audioFeedbackSoundPref = findPreference("smartLeashAudioFeedbackSound");
            repeatCountPref = (NumberPickerPreference) findPreference("smartLeashAudioFeedbackRepeatCount");
            volumePref = (NumberPickerPreference) findPreference("smartLeashAudioFeedbackVolume");
            hapticTimePref = (NumberPickerPreference) findPreference("smartLeashHapticFeedbackTime");
        }

        private void launchRingtonePicker() {
            try {
                // The picker lists notification sounds with default and silent entries,
                // preselecting the current sound or, when none is set, the system default
                // notification sound.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, App.getAppContext().getResources().getString(R.string.notification_sounds_dialog_title));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                Uri currentRingtone = SmartLeash.getAudioFeedbackUri();
                if (null != currentRingtone) {
                    //show current ringtone
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentRingtone);
                } else {
                    //show default ringtone
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
                }
                // Request code 0x1 equals the 1 that onActivityResult matches for the picker
                // result; a failure to start the picker is only logged.
                startActivityForResult(intent, 0x1);
            } catch (Exception e) {
                PeripheralMonitorService.log(TAG, "Error in ringtone activity : " + e.getMessage());
            }
        }

        @SuppressLint("UseRequireInsteadOfGet")
        private void updateCategoryVisibility() {
            // Runs on every resume with the same rules as onCreatePreferences: the Bluetooth
            // category shows only when enableBluetoothSwitch is true, and the smart leash category
            // only when the companion app is installed and smartLeashSettingsUI is true.
            boolean isBTEnabled = prefs.getBoolean("enableBluetoothSwitch", false);
            boolean isSmartLeashEnabled = prefs.getBoolean("smartLeashSettingsUI", false);
            if (!isBTEnabled) {
                if (null != btCategory) {
                    prefScreen.removePreference(btCategory);
                }
            } else {
                if (null != btCategory) {
                    prefScreen.addPreference(btCategory);
                }
            }
            // Display Smart Leashing if installed
            if (SmartLeash.getInstance().isCompanionInstalled()) {
                // We have Companion App installed
                if (isSmartLeashEnabled) {
                    if (null != smartLeashCategory) {
                        prefScreen.addPreference(smartLeashCategory);
                        smartLeashCategory.setTitle(requireActivity().getResources().getString(R.string.smartleash_title));
                    }
                } else {
                    if (null != smartLeashCategory) {
                        prefScreen.removePreference(smartLeashCategory);
                    }
                }
            } else {
                if (null != smartLeashCategory) { // No companion app
                    prefScreen.removePreference(smartLeashCategory);
                }
            }
            // If both categories are missing, finish the activity
            if (!isBTEnabled && !isSmartLeashEnabled) {
                // The finish check reads only the two stored flags; whether the companion app is
                // installed does not affect it.
                Objects.requireNonNull(getActivity()).finish();
            }
        }

        private void reloadPreferenceState() {
            updatePreferenceSummaries();
        }

        /**
         * Static so it can be posted as a method reference; it re-enables whatever switch
         * smartLeashSwitch holds when the post runs.
         */
        private static void resetSmartLeashSwitch() {
            smartLeashSwitch.setEnabled(true);
        }

        /**
         * Persistently store Smart Leash state as set.
         *
         * @param state current state of Smart Leash.
         */
        @SuppressLint("ApplySharedPref")
        public static void persistSmartLeashState(boolean state) {
            // Callable without a fragment instance. Setting the switch may itself fire
            // onSharedPreferenceChanged, and the explicit write then stores the same value in the
            // service's preferences. If the switch or those preferences are still null, the
            // exception is caught and only logged.
            try {
                smartLeashSwitch.setChecked(state);
                SharedPreferences.Editor editor = PeripheralMonitorService.smartLeashPrefs.edit();
                editor.putBoolean("smartLeashState", state);
                editor.commit();
                editor.apply();
            } catch (Exception e) {
                Log.d(TAG, " Error in set Smart Leash revert value: " + e.getMessage());
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Switches and summaries are refreshed before the visibility check, which may finish
            // the activity.
            reloadPreferenceState();
            updateCategoryVisibility();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pairs with the registerReceiver call in onCreatePreferences.
            requireActivity().unregisterReceiver(bluetoothStateReceiver);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @SuppressLint("ApplySharedPref")
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request code 1 is the ringtone picker; a picker result without data skips both
            // branches here and reaches super.onActivityResult through the final else.
            if (requestCode == 1 && null != data) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    // Store the uri value to shared pref for playing notification with it.
                    saveRingtone(uri);
                    // Update summary field in SmartLeash with name of chosen ringtone.
                    if (audioFeedbackSoundPref != null) {
                        // The summary changes only when a non-empty title is found for the Uri;
                        // otherwise the old summary stays.
                        String name = SmartLeash.getRingtoneTitle(uri);
                        if (name != null && !name.isEmpty()) {
                            audioFeedbackSoundPref.setSummary(name);
                        }
                    }
                    if (null != smartLeash) {
                        // smartLeash is the instance fetched in onCreatePreferences; the chosen
                        // sound is also applied to its notification channel.
                        smartLeash.setChannelSound(uri);
                    }
                } else {
                    // No picked Uri means the silent entry; saveRingtone logs it and stores
                    // nothing.
                    saveRingtone(null); // Silent
                }
            } else if (requestCode == 1001) {
                // Bluetooth enable request
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth enabled successfully
                    callback.onToggled(true);
                    // Cleared so a later switch-on can prompt again.
                    btEnablePending = false;
                } else {
                    // User refused to enable Bluetooth
                    btEnablePending = true;
                    // Unchecking the switch reflects the refusal and persists false for
                    // enableBluetoothSwitch.
                    bluetoothSwitch.setChecked(false);
                    callback.onToggled(false);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            // Falls back to the app config file when the service has not set its smart leash
            // preferences yet.
            prefs = PeripheralMonitorService.smartLeashPrefs == null ? App.getAppContext().getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE) : PeripheralMonitorService.smartLeashPrefs;
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // main preference screen
            prefScreen = (PreferenceScreen) findPreference("prefScreenSettings");
            // Bluetooth category
            btCategory = (PreferenceCategory) findPreference("bt_category");
            // Smart Leash category
            smartLeashCategory = (PreferenceCategory) findPreference("smart_leash_category");
            // Fields are bound before summaries are filled, since updatePreferenceSummaries skips
            // any field still null.
            bindPreferences();
            updatePreferenceSummaries();
            // The same visibility rules as updateCategoryVisibility, minus the finish check;
            // onResume applies them again.
            boolean isBTEnabled = prefs.getBoolean("enableBluetoothSwitch", false);
            boolean isSmartLeashEnabled = prefs.getBoolean("smartLeashSettingsUI", false);
            if (!isBTEnabled) {
                if (null != btCategory) {
                    prefScreen.removePreference(btCategory);
                }
            } else {
                if (null != btCategory) {
                    prefScreen.addPreference(btCategory);
                }
            }
            // Display Smart Leashing if installed
            if (SmartLeash.getInstance().isCompanionInstalled()) {
                // We have Companion App installed
                if (isSmartLeashEnabled) {
                    if (null != smartLeashCategory) {
                        prefScreen.addPreference(smartLeashCategory);
                        smartLeashCategory.setTitle(requireActivity().getResources().getString(R.string.smartleash_title));
                    }
                } else {
                    if (null != smartLeashCategory) {
                        prefScreen.removePreference(smartLeashCategory);
                    }
                }
            } else {
                if (null != smartLeashCategory) { // No companion app
                    prefScreen.removePreference(smartLeashCategory);
                }
            }
            // Kept for onActivityResult, which applies a chosen sound to the notification channel.
            smartLeash = SmartLeash.getInstance();
            // Register for Bluetooth on/off intent
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Unregistered in onDestroy(). Keep the two calls paired.
            requireActivity().registerReceiver(bluetoothStateReceiver, intentFilter);
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // Returning true marks the click as handled by this fragment; false leaves it to the
            // default handling.
            String key = preference.getKey();
            PeripheralMonitorService.log(TAG, "Key : " + key);
            if ("smartLeashAudioFeedbackSound".equals(key)) {
                launchRingtonePicker();
                soundHelper = ToneManager.getInstance();
                return true;
            } else if ("smartLeashState".equals(key)) {
                // Disable the switch and re-enable it after 300 ms.
                smartLeashSwitch.setEnabled(false);
                // new Handler() binds to the calling thread's looper, the main thread for a click,
                // so the re-enable runs on the UI thread; while disabled, further taps cannot
                // toggle the switch.
                new Handler().postDelayed(SettingsFragment::resetSmartLeashSwitch, 300);
                return true;
            } else {
                return false;
            }
        }

        public void updatePreferenceSummaries() {
            // The Bluetooth switch follows the adapter's live state, not the stored value; the
            // other switches follow prefs.
            if (null != bluetoothSwitch) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (bluetoothAdapter.isEnabled()) {
                    bluetoothSwitch.setChecked(true);
                } else {
                    bluetoothSwitch.setChecked(false);
                }
            }
            boolean enabled;
            if (null != smartLeashSwitch) {
                enabled = prefs.getBoolean("smartLeashState", false);
                smartLeashSwitch.setChecked(enabled);
            }
            if (null != audioFeedbackSwitch) {
                enabled = prefs.getBoolean("smartLeashAudioFeedback", false);
                audioFeedbackSwitch.setChecked(enabled);
            }
            if (null != hapticFeedbackSwitch) {
                enabled = prefs.getBoolean("smartLeashHapticFeedback", false);
                hapticFeedbackSwitch.setChecked(enabled);
            }
            if (null != audioFeedbackSoundPref) {
                audioFeedbackSoundPref.setSummary(SmartLeash.getAudioFeedbackToneTitle());
            }
            if (null != repeatCountPref) {
                // Only 0 to 100 is shown; any other stored value clears the summary to null.
                // Example: 5 shows 5.
                int repeatCount = prefs.getInt("smartLeashAudioFeedbackRepeatCount", 0);
                String repeatCountSummary = null;
                if((repeatCount >= 0) && (repeatCount <= 100)) {
                    repeatCountSummary = String.valueOf(repeatCount);
                }
                repeatCountPref.setSummary(repeatCountSummary);
            }
            if(null != volumePref) {
                // The range is 1 to 100 with a percent suffix; the default 0 is out of range, so
                // an unset volume shows no summary. Example: 40 shows 40 % .
                int volume = prefs.getInt("smartLeashAudioFeedbackVolume", 0);
                String volumeSummary = null;
                if((volume >= 1) && (volume <= 100)) {
                    volumeSummary = String.valueOf(volume)+" % ";
                }
                volumePref.setSummary(volumeSummary);
            }
            if (null != hapticTimePref) {
                // Range 500 to 1800000 with an ms suffix; the default 0 gives a null summary.
                // Example: 750 shows 750 ms .
                int hapticTime = prefs.getInt("smartLeashHapticFeedbackTime", 0);
                String hapticTimeSummary = null;
                if((hapticTime >= 500) && (hapticTime <= 1800000)) {
                    hapticTimeSummary = String.valueOf(hapticTime)+ " ms ";
                }
                hapticTimePref.setSummary(hapticTimeSummary);
            }

        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            final String tag = "NumberPickerPreference";
            // The fixed tag lets a request that arrives while a picker dialog is still attached be
            // ignored.
            if (getFragmentManager().findFragmentByTag(tag) != null)
                return; // will already be showing

            if (preference instanceof NumberPickerPreference) {
                final androidx.fragment.app.DialogFragment dialog;
                dialog = NumberPickerPreferenceDialog.newInstance(preference.getKey(),
                        (NumberPickerPreference) preference);
                // The dialog targets this fragment with request code 0.
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), tag);

                // The listener is set through a static method of the dialog class on every open;
                // it updates only the summary, with the same suffixes as updatePreferenceSummaries
                // but no range check.
                NumberPickerPreferenceDialog.setOnValueSetListener(new NumberPickerPreferenceDialog.OnValueSetListener() {
                    @Override
                    public void onValueSet(String key, String value) {
                        // Keys are matched ignoring case, and at most one of the three checks can
                        // match.
                        if (key.equalsIgnoreCase("smartLeashAudioFeedbackRepeatCount")) {
                            repeatCountPref.setSummary(value);
                        }
                        if (key.equalsIgnoreCase("smartLeashAudioFeedbackVolume")) {
                            volumePref.setSummary(value+" % ");
                        }
                        if (key.equalsIgnoreCase("smartLeashHapticFeedbackTime")) {
                            hapticTimePref.setSummary(value+" ms ");
                        }
                    }
                });
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Changes are mirrored only between onStart() and onStop(), which removes this
            // listener.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            // Removes the listener added in onStart, so changes made while stopped are not copied.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @SuppressLint("ApplySharedPref")
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
            // The prefs parameter is the store that just changed, while this.prefs is the one this
            // class reads, which may be a different store. Only the three smart leash switch keys
            // are copied across; the number and sound keys write nothing, and the Bluetooth key
            // only calls maybeEnableBluetooth. The editor is committed for every key, even when
            // nothing was put.
            SharedPreferences.Editor editor = this.prefs.edit();
            switch (key) {
                case "enableBluetoothSwitch":
                    maybeEnableBluetooth(prefs); break;
                case "smartLeashState":
                    editor.putBoolean(key, prefs.getBoolean("smartLeashState", false));
                    break;
                case "smartLeashHapticFeedback":
                    editor.putBoolean(key, prefs.getBoolean("smartLeashHapticFeedback", false));
                    break;
                case "smartLeashAudioFeedback":
                    editor.putBoolean(key, prefs.getBoolean("smartLeashAudioFeedback", false));
                    break;
                case "smartLeashAudioFeedbackRepeatCount":
                    break;
                case "smartLeashAudioFeedbackVolume":
                    break;
                case "smartLeashHapticFeedbackTime":
                    break;
                case "smartLeashAudioFeedbackSound":
                    break;
            }
            editor.commit();
            editor.apply();
        }

        private void maybeEnableBluetooth(SharedPreferences prefs) {
            // Turning the switch on prompts only when the adapter is off and no refusal is
            // pending. Turning it off disables the adapter directly and clears the pending flag.
            boolean status = prefs.getBoolean("enableBluetoothSwitch", false);

            if (status) {
                if (!btEnablePending && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // Bluetooth needs to be enabled, show prompt. Started from this fragment, so
                    // the result (request code 1001) reaches onActivityResult here.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY), 1001);
                }
            } else {
                // Bluetooth needs to be disabled
                BluetoothAdapter.getDefaultAdapter().disable();
                btEnablePending = false;
            }
        }

        /**
         * Told whether Bluetooth ended up enabled after the enable prompt.
         */
        public interface ToggleCallback {
            void onToggled(boolean enabled);
        }
    }
}
