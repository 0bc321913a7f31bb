/*
 * Exercises Smart Leash end to end. A write to the config file reaches the monitor service, which
 * turns the device on or off through a bound BtCspService agent. A proximity broadcast leads to
 * ToneManager playback, vibration and a SmartLeash notification. setUp clears the singletons,
 * registers the tone content provider and a MediaPlayer create listener that collects every
 * player, routes the agent's bind intent to an in-process SmartLeashAgentService and grants the
 * Bluetooth permissions. All of this happens before the monitor service is started, so the service
 * finds them in place. Timed effects such as a tone's end and the vibration's end are advanced
 * with idleFor on the main looper.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeProvider;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;

import androidx.preference.SwitchPreference;

import com.symbol.btcsp.BtCspService;
import com.symbol.btcsp.SmartLeashAgentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmartLeashTest {

    /**
     * The URI the "Chime" tone resolves to in the tone store; the failing-tone test makes this
     * exact URI throw.
     */
    private static final String TONE = "content://media/internal/audio/media/7";
    /**
     * The intent SmartLeash binds to in order to reach the agent; bindAgent routes it to whichever
     * stub a test gives.
     */
    private static final Intent AGENT = new Intent("com.symbol.mxmf.csp.devicecentralmgr.SmartLeashRegisterService")
            .setPackage("com.symbol.mxmf.csp.devicecentralmgr");

    private Application app;
    private SharedPreferences config;
    private AudioManager audio;
    private SmartLeashAgentService agent;
    private ServiceController<PeripheralMonitorService> monitor;
    /**
     * Every MediaPlayer created during a test, in creation order, filled by the create listener.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // App singletons keep the context of an earlier test's application: start them afresh.
        ReflectionHelpers.setStaticField(SmartLeash.class, "instance", null);
        ReflectionHelpers.setStaticField(SmartLeash.class, "notificationManager", null);
        ReflectionHelpers.setStaticField(SmartLeash.class, "channel", null);
        ReflectionHelpers.setStaticField(ToneManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ToneManager.class, "mediaPlayer", null);
        // playCount is static and would otherwise carry over from an earlier test.
        ToneManager.playCount = 0;
        // One tone store with a 1 s "Chime"; players act on a call in a wrong state as a device does.
        Robolectric.setupContentProvider(RemoteConfigTest.ToneStore.class, "media");
        // Every data source reports a 1000 ms duration, so one play of a tone completes after 1 s
        // of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        config = app.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        agent = new SmartLeashAgentService();
        bindAgent(agent);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT);
        monitor = Robolectric.buildService(PeripheralMonitorService.class).create().startCommand(0, 1);
        idle();
    }

    @After
    public void tearDown() {
        // The service is destroyed first, and then its static prefs and session are cleared, so
        // the next test's service sets them up anew.
        monitor.destroy();
        PeripheralMonitorService.smartLeashPrefs = null;
        PeripheralMonitorService.mediaSession = null;
    }

    private void bindAgent(BtCspService.BtCspServiceStub service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(AGENT,
                new ComponentName("com.symbol.mxmf.csp.devicecentralmgr", "SmartLeashRegisterService"), service);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smartLeashStateEnablesAndDisablesTheDeviceThroughTheAgent() {
        // Committing smartLeashState is all it takes; after idle the agent reports the app's
        // package as enabled.
        config.edit().putBoolean("smartLeashState", true).commit();
        idle();
        assertEquals(Boolean.TRUE, agent.isEnabled(app.getPackageName()));

        config.edit().putBoolean("smartLeashState", false).commit();
        idle();
        assertEquals(Boolean.FALSE, agent.isEnabled(app.getPackageName()));

        // The agent's process goes away while Smart Leash is on; off and on again binds it anew.
        config.edit().putBoolean("smartLeashState", true).commit();
        idle();
        // Fetches SmartLeash's private serviceConnection so the agent's process can be made to
        // disconnect.
        ServiceConnection connection = ReflectionHelpers.getField(SmartLeash.getInstance(), "serviceConnection");
        connection.onServiceDisconnected(new ComponentName("com.symbol.mxmf.csp.devicecentralmgr", "SmartLeashRegisterService"));
        config.edit().putBoolean("smartLeashState", false).commit();
        idle();
        config.edit().putBoolean("smartLeashState", true).commit();
        idle();
        // Being enabled again shows that turning off and on rebinds the agent instead of using the
        // lost connection.
        assertEquals(Boolean.TRUE, agent.isEnabled(app.getPackageName()));
    }

    @Test
    public void agentRefusalRevertsTheSwitchWithToast() {
        // This agent answers !enable, so enabling fails while disabling succeeds.
        bindAgent(new BtCspService.BtCspServiceStub() {
            @Override
            public IBinder asBinder() {
                return this;
            }

            @Override
            public boolean setDeviceEnabled(boolean enable, String packageName) {
                return !enable;
            }
        });
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.zebra.bluetooth";
        companion.setLongVersionCode(3003);
        shadowOf(app.getPackageManager()).installPackage(companion);
        config.edit().putBoolean("smartLeashSettingsUI", true).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        SwitchPreference smartLeashSwitch = (SwitchPreference) settings.getPreferenceScreen().findPreference("smartLeashState");

        smartLeashSwitch.performClick();
        idle();
        // The refusal turns both the switch and the stored state back off and shows the failure
        // toast.
        assertFalse(smartLeashSwitch.isChecked());
        assertFalse(config.getBoolean("smartLeashState", true));
        assertEquals("Failed to enable the Smart Leash. Please try again...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void proximityEventPlaysToneVibratesAndShowsNotification() {
        shadowOf(audio).setStreamMaxVolume(10);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        config.edit().putBoolean("smartLeashAudioFeedback", true).putBoolean("smartLeashHapticFeedback", true)
                .putString("smartLeashAudioFeedbackSound", TONE)
                .putInt("smartLeashAudioFeedbackRepeatCount", 2)
                .putInt("smartLeashAudioFeedbackVolume", 50)
                .putInt("smartLeashHapticFeedbackTime", 2000).commit();

        // Type 2 gives feedback; type 1 gives none, as the next test shows.
        app.sendBroadcast(proximityEvent(2));
        idle();
        // The tone's player is picked out as the one whose completion listener is ToneManager
        // itself.
        MediaPlayer tone = players.stream()
                .filter(player -> shadowOf(player).getOnCompletionListener() == ToneManager.getInstance())
                .findFirst().get();
        assertEquals(Uri.parse(TONE), shadowOf(tone).getSourceUri());
        // Volume 50 on a stream with a maximum of 10 sets 5 while the tone plays; the earlier 2
        // comes back at the end.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(PeripheralMonitorService.mediaSession.isActive());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[] {0, 800, 0, 800}, shadowOf(vibrator).getPattern());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(30018));
        // The notification channel takes the configured tone as its sound.
        assertEquals(Uri.parse(TONE), notifications.getNotificationChannel("DeviceCentral-SmartLeash").getSound());

        // Repeat count 2 (tone of 1 s): the first end replays the tone, the second ends it and
        // restores the volume; the vibration stops after its 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 1 s the first play has ended, and the player was started again for the second
        // play.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(tone).getState());
        assertTrue(shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After 2 s the second end releases the player, restores volume 2, cancels the vibration
        // and deactivates the session.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).getState());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertTrue(shadowOf(vibrator).isCancelled());
        assertFalse(PeripheralMonitorService.mediaSession.isActive());
    }

    @Test
    public void proximityFeedbackFollowsItsSwitchesAndTheEventType() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        app.sendBroadcast(proximityEvent(1));
        idle();
        // Type 1 posts no notification.
        assertNull(shadowOf(notifications).getNotification(30018));

        // Feedback switches off: only the notification.
        app.sendBroadcast(proximityEvent(2));
        idle();
        assertNotNull(shadowOf(notifications).getNotification(30018));
        assertFalse(shadowOf(vibrator).isVibrating());
        // No feedback switch is set in this test, so nothing vibrates and the session stays
        // inactive.
        assertFalse(PeripheralMonitorService.mediaSession.isActive());
    }

    private static Intent proximityEvent(int type) {
        return new Intent("com.zebra.bluetooth.bqr.proximity")
                .putExtra("com.zebra.bluetooth.bqr.proximity.extra.type", type)
                .putExtra("com.zebra.bluetooth.bqr.extra.name", "RS5100 Status")
                .putExtra("com.zebra.bluetooth.bqr.extra.mac", "00:11:22:33:44:55");
    }

    @Test
    public void volumeSettingReachesTheMediaSessionAndKeysKeepTheFeedbackLevel() {
        config.edit().putInt("smartLeashAudioFeedbackVolume", 80).commit();
        Object session = PeripheralMonitorService.mediaSession.getMediaSession();
        VolumeProvider provider = ReflectionHelpers.getField(session, "mVolumeProvider");
        // The session's volume provider follows the config's feedback volume of 80.
        assertEquals(80, provider.getCurrentVolume());

        shadowOf(audio).setStreamMaxVolume(10);
        // Playing at 80 with a stream maximum of 10 sets the stream to 8 and activates the
        // session.
        ToneManager.getInstance().playTone("Chime", 0, 80);
        // The stream is pushed to 3 as if it had been changed elsewhere.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        // A volume key while the tone plays goes to the session, which keeps the feedback level.
        ReflectionHelpers.callInstanceMethod(session, "dispatchAdjustVolume",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, null), ClassParameter.from(int.class, 1));
        idle();
        // After a +1 adjustment through the session, the stream returns to the feedback level of
        // 8, not to 4.
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void aToneStartsAtOnceAndANewToneOrAStopEndsItAndRestoresTheVolume() {
        shadowOf(audio).setStreamMaxVolume(10);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        ToneManager tones = ToneManager.getInstance();
        // With repeat count 1 the player starts at once, without any idle.
        tones.playTone("Chime", 1, 50);
        MediaPlayer first = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());

        // A new tone ends the first player and sets its own level: 80% of 10 gives 8.
        tones.playTone("Chime", 1, 80);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        tones.stopTone();
        // Stopping restores 2, the level saved before the first tone, and not the 5 that the first
        // tone set.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertFalse(PeripheralMonitorService.mediaSession.isActive());
    }

    @Test
    public void aToneThatCannotPlayLeavesTheVolumeAndSessionAlone() {
        shadowOf(audio).setStreamMaxVolume(10);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 2, 0);
        // "Bell" has no match in the tone store, so nothing plays and neither the volume nor the
        // session changes.
        ToneManager.getInstance().playTone("Bell", 1, 80);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertFalse(PeripheralMonitorService.mediaSession.isActive());

        // Makes setDataSource throw for the Chime URI, so the tone cannot be prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(TONE)), new IOException("unreadable"));
        ToneManager.getInstance().playTone("Chime", 1, 80);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertFalse(PeripheralMonitorService.mediaSession.isActive());
    }

    @Test
    public void toneVolumeIsClampedAndScaledToTheStream() {
        shadowOf(audio).setStreamMaxVolume(7);
        ToneManager tones = ToneManager.getInstance();
        tones.playTone("Chime", 0, 50);
        // 50% of a maximum of 7 is 3.5, which ends up as 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        tones.playTone("Chime", 0, 150);
        // 150 is clamped to 100, giving the full 7.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        tones.playTone("Chime", 0, -5);
        // -5 is clamped to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
