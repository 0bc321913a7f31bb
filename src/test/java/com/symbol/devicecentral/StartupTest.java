/*
 * Runs two Robolectric checks of start-up code. The first checks that PreferenceInitializer fills
 * the AppConstants.deviceCentralConfig preferences with defaults while keeping keys already set.
 * The second checks that DataWedgeHelper.configureProfile broadcasts a SET_CONFIG whose
 * DeviceCentral profile sends scans to this package through the intent plugin.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/** Start-up pieces (job 21) that MainActivity runs behind the trust check. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Robolectric gives each test a fresh application, so preferences and recorded broadcasts
     * start empty every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void preferenceInitializerWritesDefaultsOnlyWhereMissing() {
        // The initializer must copy this system notification sound into
        // smartLeashAudioFeedbackSound, as the last assertion checks.
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND,
                "content://media/internal/audio/media/7");
        SharedPreferences prefs = app.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        // These two keys are preset so the test can check that existing values survive the
        // initializer.
        prefs.edit().putBoolean("enableBluetoothSwitch", true).putInt("smartLeashAudioFeedbackVolume", 80).commit();

        // The constructor alone does the work; the instance is not kept.
        new PreferenceInitializer(app.getApplicationContext());

        assertTrue(prefs.getBoolean("enableBluetoothSwitch", false));
        assertEquals(80, prefs.getInt("smartLeashAudioFeedbackVolume", 0));
        assertTrue(prefs.getBoolean("allowMultipleDevicePairingOfSameClass", false));
        assertTrue(prefs.getBoolean("enableBTScannerFWUpdateButton", false));
        assertTrue(prefs.getBoolean("smartLeashSettingsUI", false));
        assertFalse(prefs.getBoolean("smartLeashState", true));
        assertFalse(prefs.getBoolean("smartLeashAudioFeedback", true));
        assertFalse(prefs.getBoolean("smartLeashHapticFeedback", true));
        assertEquals(1, prefs.getInt("smartLeashAudioFeedbackRepeatCount", 0));
        assertEquals(5000, prefs.getInt("smartLeashHapticFeedbackTime", 0));
        assertEquals("content://media/internal/audio/media/7", prefs.getString("smartLeashAudioFeedbackSound", null));
    }

    @Test
    public void dataWedgeProfileRoutesScansToTheAppsAction() {
        DataWedgeHelper.configureProfile(app);

        // The shadow records every broadcast sent, in order; only DataWedge API actions carrying
        // SET_CONFIG are kept.
        List<Intent> setConfig = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.symbol.datawedge.api.ACTION".equals(i.getAction())
                        && i.hasExtra("com.symbol.datawedge.api.SET_CONFIG"))
                .collect(Collectors.toList());
        // configureProfile must send exactly two of them; the assertions read the second.
        assertEquals(2, setConfig.size());
        Bundle profile = setConfig.get(1).getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        assertEquals("DeviceCentral", profile.getString("PROFILE_NAME"));
        assertEquals("CREATE_IF_NOT_EXIST", profile.getString("CONFIG_MODE"));
        // getParcelableArray gives Parcelable[], so the first entry is cast to the Bundle that
        // names the app's package.
        Bundle appConfig = (Bundle) profile.getParcelableArray("APP_LIST")[0];
        assertEquals(app.getPackageName(), appConfig.getString("PACKAGE_NAME"));
        Bundle plugin = profile.getBundle("PLUGIN_CONFIG");
        assertEquals("INTENT", plugin.getString("PLUGIN_NAME"));
        Bundle params = plugin.getBundle("PARAM_LIST");
        // Values are compared as strings, so the helper must store them with putString, because
        // getString answers null for a key of another type.
        assertEquals("true", params.getString("intent_output_enabled"));
        assertEquals(app.getString(R.string.activity_intent_filter_action), params.getString("intent_action"));
        assertEquals("2", params.getString("intent_delivery"));
    }
}
