/*
 * Opens SettingsActivity under Robolectric with the SharedPreferences file named by
 * AppConstants.deviceCentralConfig. The flags enableBluetoothSwitch and smartLeashSettingsUI in
 * that file, plus whether com.zebra.bluetooth is installed, decide which preference categories the
 * screen builds. Before each test, the SmartLeash and ToneManager singletons are cleared by
 * reflection, and the service's static smartLeashPrefs and media session are set up. After each
 * test they are released again. Tests click preferences, answer started-for-result intents through
 * ShadowActivity and read the config back to check switches, the ringtone picker, number-picker
 * dialogs and the notification's cancel path.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application app;
    private SharedPreferences config;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same file serves as the admin flags that shape the screen and as the store the Smart
        // Leash switches write to.
        config = app.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        // App singletons keep the context of an earlier test's application: start them afresh.
        ReflectionHelpers.setStaticField(SmartLeash.class, "instance", null);
        ReflectionHelpers.setStaticField(SmartLeash.class, "notificationManager", null);
        ReflectionHelpers.setStaticField(SmartLeash.class, "channel", null);
        ReflectionHelpers.setStaticField(ToneManager.class, "instance", null);
        // What the running monitor service provides to the settings screen.
        PeripheralMonitorService.smartLeashPrefs = config;
        PeripheralMonitorService.initMediaSession();
    }

    @After
    public void tearDown() {
        // The media session, the prefs and the fragment callback are all static, so they are
        // released and cleared here; otherwise they would reach the next test.
        PeripheralMonitorService.releaseMediaSession();
        PeripheralMonitorService.mediaSession = null;
        PeripheralMonitorService.smartLeashPrefs = null;
        // setCallback is static on the fragment. Clearing it keeps one test's toggle recorder out
        // of later tests.
        SettingsActivity.SettingsFragment.setCallback(null);
    }

    /**
     * Installs com.zebra.bluetooth at version code 3003. Without this package the Smart Leash
     * category stays hidden even when its flag is set.
     */
    private void installCompanion() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.zebra.bluetooth";
        companion.setLongVersionCode(3003);
        shadowOf(app.getPackageManager()).installPackage(companion);
    }

    private SettingsActivity open() {
        // setup() takes the activity through create, start and resume; the idle lets pending
        // fragment and preference work finish.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SettingsActivity.SettingsFragment fragment(SettingsActivity activity) {
        // The settings fragment is the one placed in the R.id.settings container.
        return (SettingsActivity.SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static <T extends Preference> T pref(SettingsActivity activity, String key) {
        // Unchecked cast: the caller's T decides the preference type. findPreference gives null
        // for a key whose category was not built, which the category test relies on.
        return (T) fragment(activity).getPreferenceScreen().findPreference(key);
    }

    @Test
    public void categoriesFollowAdminFlagsAndCompanion() {
        config.edit().putBoolean("enableBluetoothSwitch", true).commit();
        SettingsActivity btOnly = open();
        assertNotNull(pref(btOnly, "bt_category"));
        assertNull(pref(btOnly, "smart_leash_category"));
        // Showing at least one category keeps the activity open.
        assertFalse(btOnly.isFinishing());

        // The Smart Leash flag without the companion shows no Smart Leash category.
        config.edit().putBoolean("enableBluetoothSwitch", false).putBoolean("smartLeashSettingsUI", true).commit();
        SettingsActivity noCompanion = open();
        assertNull(pref(noCompanion, "bt_category"));
        assertNull(pref(noCompanion, "smart_leash_category"));

        installCompanion();
        SettingsActivity leashOnly = open();
        assertNull(pref(leashOnly, "bt_category"));
        assertNotNull(pref(leashOnly, "smart_leash_category"));
        assertFalse(leashOnly.isFinishing());

        config.edit().putBoolean("smartLeashSettingsUI", false).commit();
        // With both flags off there is nothing to show, so the activity finishes itself.
        assertTrue(open().isFinishing());
    }

    @Test
    public void bluetoothSwitchTurnsAdapterOffAndAsksTheSystemToTurnItOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        config.edit().putBoolean("enableBluetoothSwitch", true).commit();
        List<Boolean> toggles = new ArrayList<>();
        // The callback records every Bluetooth toggle that the fragment completes, in order.
        SettingsActivity.SettingsFragment.setCallback(toggles::add);
        SettingsActivity activity = open();
        SwitchPreference bluetoothSwitch = pref(activity, "enableBluetoothSwitch");
        assertTrue(bluetoothSwitch.isChecked());

        bluetoothSwitch.performClick();
        // Switching off acts on the adapter directly.
        assertFalse(adapter.isEnabled());

        ShadowActivity shadowActivity = shadowOf(activity);
        // Switching on does not enable the adapter. It starts ACTION_REQUEST_ENABLE for a result
        // instead.
        bluetoothSwitch.performClick();
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // A refusal reaches the fragment: the switch goes back off.
        shadowActivity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(bluetoothSwitch.isChecked());

        bluetoothSwitch.performClick();
        request = shadowActivity.getNextStartedActivityForResult();
        shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, null);
        // The callback saw the off click and the accepted on request, giving false then true. The
        // cancelled request never reached it.
        assertEquals(Arrays.asList(false, true), toggles);
    }

    @Test
    public void smartLeashSwitchesWriteThroughToConfig() {
        installCompanion();
        config.edit().putBoolean("smartLeashSettingsUI", true).commit();
        SettingsActivity activity = open();

        for (String key : new String[] {"smartLeashState", "smartLeashAudioFeedback", "smartLeashHapticFeedback"}) {
            assertFalse(config.getBoolean(key, false));
            ((SwitchPreference) pref(activity, key)).performClick();
            // Each click writes the new value straight into config, the file the service also
            // holds as smartLeashPrefs.
            assertTrue(key, config.getBoolean(key, false));
        }
    }

    @Test
    public void soundItemOpensRingtonePickerAndStoresPickedTone() {
        installCompanion();
        config.edit().putBoolean("smartLeashSettingsUI", true).commit();
        SettingsActivity activity = open();

        pref(activity, "smartLeashAudioFeedbackSound").performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.getAction());
        // The picker is asked for notification tones only.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The picked URI is stored in its string form under the preference's own key.
        assertEquals(tone.toString(), config.getString("smartLeashAudioFeedbackSound", null));
    }

    @Test
    public void numberPickersKeepTheirRangesAndShowSummaries() {
        installCompanion();
        config.edit().putBoolean("smartLeashSettingsUI", true)
                .putInt("smartLeashAudioFeedbackRepeatCount", 7)
                .putInt("smartLeashAudioFeedbackVolume", 75)
                .putInt("smartLeashHapticFeedbackTime", 1500).commit();
        SettingsActivity activity = open();
        // The summaries take three forms: the value alone, the value followed by " % ", and the
        // value followed by " ms ". The trailing spaces are part of each format.
        assertEquals("7", pref(activity, "smartLeashAudioFeedbackRepeatCount").getSummary().toString());
        assertEquals("75 % ", pref(activity, "smartLeashAudioFeedbackVolume").getSummary().toString());
        assertEquals("1500 ms ", pref(activity, "smartLeashHapticFeedbackTime").getSummary().toString());

        // The repeat count range 0 to 100 and the haptic time range 500 to 1800000 are cancelled,
        // which leaves their values alone. Only the volume, range 1 to 100, is changed from 75 to
        // 30 and confirmed.
        assertPickerRange(activity, "smartLeashAudioFeedbackRepeatCount", 0, 100, 7, null);
        assertPickerRange(activity, "smartLeashHapticFeedbackTime", 500, 1800000, 1500, null);
        assertPickerRange(activity, "smartLeashAudioFeedbackVolume", 1, 100, 75, 30);
        // Only the confirmed dialog wrote to config, and the volume summary follows the new value.
        assertEquals(30, config.getInt("smartLeashAudioFeedbackVolume", 0));
        assertEquals("30 % ", pref(activity, "smartLeashAudioFeedbackVolume").getSummary().toString());
    }

    /** Opens the key's picker, checks its range and value, then sets newValue (OK) or cancels. */
    private void assertPickerRange(SettingsActivity activity, String key, int min, int max, int value, Integer newValue) {
        pref(activity, key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker dialog is found by the fragment tag "NumberPickerPreference".
        NumberPickerPreferenceDialog dialog = (NumberPickerPreferenceDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("NumberPickerPreference");
        assertEquals(key, min, dialog.numberPicker.getMinValue());
        assertEquals(key, max, dialog.numberPicker.getMaxValue());
        assertEquals(key, value, dialog.numberPicker.getValue());
        if (newValue != null) {
            dialog.numberPicker.setValue(newValue);
        }
        ((AlertDialog) dialog.getDialog()).getButton(newValue != null ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the dismissal and the preference change run before the next picker opens or the
        // config is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelFromSmartLeashNotificationStopsFeedbackAndCloses() {
        config.edit().putBoolean("enableBluetoothSwitch", true).commit();
        // Starts a vibration so the cancel path has something to cancel.
        SmartLeash.getInstance().playHapticFeedback();
        SmartLeash.getInstance().showNotification("RS5100 Status", 2);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is the intent that the cancel launch below uses.
        Notification notification = shadowOf(notificationManager).getNotification(30018);
        Intent cancel = shadowOf(notification.contentIntent).getSavedIntent();
        // Cleared here so the assertion below shows that this launch set the flag.
        ToneManager.stopRequested = false;

        // The Bluetooth flag alone would keep a plain launch open. With the notification's intent,
        // the activity takes the cancel path and finishes.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, cancel).setup().get();
        assertTrue(activity.isFinishing());
        // The cancel also removes the Smart Leash notification.
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(ToneManager.stopRequested);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isCancelled());
    }
}
