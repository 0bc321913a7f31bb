/*
 * The test drives the binder returned by DeviceCentralClientCspService.onBind with hand-built
 * parcels, the way a management agent would, and checks what lands in the deviceCentralConfig
 * shared preferences. Setup installs a settings package and the agent package with the same
 * signature under fixed uids, then sets the calling uid and pid to the agent's, so every test
 * starts as the accepted caller. Individual tests then change the installed packages or the
 * calling identity to show refusals. The tests cover on/off switches, the inverted pairing flag,
 * numeric ranges with defaults for unparsable text, tone lookup through a content provider, and
 * unknown names.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private static final String AGENT = "com.symbol.mxmf.csp.devicecentralmgr";
    /**
     * The same signature is given to the settings package and the agent, and the refusal tests
     * install packages with a different one.
     */
    private static final Signature PLATFORM = new Signature("0102030405");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SharedPreferences config;
    private ShadowPackageManager packages;
    private IBinder binder;

    /** The device's media store, holding one notification tone, "Chime" (id 7). */
    public static class ToneStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Any query under /internal/audio/media gets one row whose _id column is 7 and whose other
         * requested columns are "Chime"; the selection is ignored. Other paths get an empty cursor
         * with the same columns. The projection must be non-null, because its length sizes the
         * row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/internal/audio/media")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The cast keeps _id an Integer, while the ternary's other branch is a String.
                    row[i] = "_id".equals(projection[i]) ? (Object) 7 : "Chime";
                }
                cursor.addRow(row);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        config = app.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        packages = shadowOf(app.getPackageManager());
        // Settings is installed with PLATFORM so that the agent's signature has something to
        // match.
        install("com.android.settings", 1000, PLATFORM);
        install(AGENT, 10123, PLATFORM);
        // Only the binder of the Robolectric-built service is kept, so every call goes through
        // transact and the interface stub.
        binder = Robolectric.buildService(DeviceCentralClientCspService.class).create().get().onBind(new Intent());
        // This makes the agent the caller; its pid 4321 is reused later to show that a matching
        // pid alone is refused.
        callFrom(10123, 4321);
    }

    private void install(String packageName, int uid, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        packages.installPackage(info);
        // Mapping the uid to the package means a lookup of the calling uid yields this package
        // name.
        packages.setNameForUid(uid, packageName);
    }

    private static void callFrom(int uid, int pid) {
        ShadowBinder.setCallingUid(uid);
        ShadowBinder.setCallingPid(pid);
    }

    /** The management agent's binder call setDcConfig(name, value). */
    private void setDcConfig(String name, String value) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must match the interface descriptor the stub checks, or the call never
            // reaches setDcConfig.
            data.writeInterfaceToken("com.symbol.devicecentral.IDeviceCentralClientCspService");
            data.writeString(name);
            data.writeString(value);
            // FIRST_CALL_TRANSACTION selects setDcConfig as the interface's first method.
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows any exception the service wrote into the reply, such as the
            // IllegalArgumentException expected for an unknown name.
            reply.readException();
        } finally {
            // Both parcels are returned to their pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Test
    public void authorisedAgentWritesSettingsToConfig() throws Exception {
        setDcConfig("FWUPDATEBUTTON", "1");
        setDcConfig("SMARTLEASHSETTINGSUI", "1");
        assertTrue(config.getBoolean(AppConstants.enableBtScannerFwUpdateButton, false));
        assertTrue(config.getBoolean("smartLeashSettingsUI", false));
    }

    @Test
    public void switchesTakeOneAndTwoAndPairingControlIsInverted() throws Exception {
        setDcConfig("BLUETOOTHONOFFCONTROL", "1");
        assertTrue(config.getBoolean("enableBluetoothSwitch", false));
        setDcConfig("BLUETOOTHONOFFCONTROL", "0");
        // Sending "0" leaves the switch on from the earlier "1", because only "1" and "2" change
        // it, with "2" turning it off.
        assertTrue(config.getBoolean("enableBluetoothSwitch", false));
        setDcConfig("BLUETOOTHONOFFCONTROL", "2");
        assertFalse(config.getBoolean("enableBluetoothSwitch", true));

        setDcConfig("BLUETOOTHPAIRINGCONTROL", "1");
        // Pairing control is inverted: "1" stores false and "2" stores true.
        assertFalse(config.getBoolean(AppConstants.allowMultiplePairingOfSameClass, true));
        setDcConfig("BLUETOOTHPAIRINGCONTROL", "2");
        assertTrue(config.getBoolean(AppConstants.allowMultiplePairingOfSameClass, false));

        // VERSION is accepted but adds no key, which the test shows by comparing the entry count
        // before and after.
        int stored = config.getAll().size();
        setDcConfig("VERSION", "1");
        assertEquals(stored, config.getAll().size());
    }

    @Test
    public void numbersKeepTheirRangesAndFallBackOnText() throws Exception {
        setDcConfig("SMARTLEASHHAPTICFEEDBACKTIME", "1500");
        // The value 400 is refused and 1500 stays, so the haptic time has a lower bound above 400;
        // unparsable text then stores 5000.
        setDcConfig("SMARTLEASHHAPTICFEEDBACKTIME", "400");
        assertEquals(1500, config.getInt("smartLeashHapticFeedbackTime", 0));
        setDcConfig("SMARTLEASHHAPTICFEEDBACKTIME", "abc");
        assertEquals(5000, config.getInt("smartLeashHapticFeedbackTime", 0));

        setDcConfig("SMARTLEASHAUDIOFEEDBACKREPEATCOUNT", "0");
        // The value 0 is kept and 101 is refused, so 101 lies outside the repeat-count range;
        // unparsable text stores 1.
        setDcConfig("SMARTLEASHAUDIOFEEDBACKREPEATCOUNT", "101");
        assertEquals(0, config.getInt("smartLeashAudioFeedbackRepeatCount", -1));
        setDcConfig("SMARTLEASHAUDIOFEEDBACKREPEATCOUNT", "x");
        assertEquals(1, config.getInt("smartLeashAudioFeedbackRepeatCount", -1));

        setDcConfig("SMARTLEASHAUDIOFEEDBACKVOLUME", "100");
        // The value 0 is refused after 100 is kept, and unparsable text stores 50.
        setDcConfig("SMARTLEASHAUDIOFEEDBACKVOLUME", "0");
        assertEquals(100, config.getInt("smartLeashAudioFeedbackVolume", -1));
        setDcConfig("SMARTLEASHAUDIOFEEDBACKVOLUME", "loud");
        assertEquals(50, config.getInt("smartLeashAudioFeedbackVolume", -1));
    }

    @Test
    public void soundIsStoredFromToneTitleOnly() throws Exception {
        // Registering ToneStore under the media authority lets the service's title lookup find
        // Chime at id 7.
        Robolectric.setupContentProvider(ToneStore.class, "media");
        setDcConfig("SMARTLEASHAUDIOFEEDBACKSOUND", "Chime");
        // The stored value is the content URI of the matching row, not the title itself.
        assertEquals("content://media/internal/audio/media/7", config.getString("smartLeashAudioFeedbackSound", null));

        // commit clears the file synchronously, so the later contains check sees only the writes
        // below.
        config.edit().clear().commit();
        // ToneStore answers every query with its Chime row, so refusing "Gong" shows the service
        // compares the title itself.
        setDcConfig("SMARTLEASHAUDIOFEEDBACKSOUND", "Gong");
        File notAudio = folder.newFile("tone.txt");
        // Three bytes make an existing file that is not audio, and its path is refused just like
        // the empty string.
        Files.write(notAudio.toPath(), new byte[] {1, 2, 3});
        setDcConfig("SMARTLEASHAUDIOFEEDBACKSOUND", notAudio.getAbsolutePath());
        setDcConfig("SMARTLEASHAUDIOFEEDBACKSOUND", "");
        assertFalse(config.contains("smartLeashAudioFeedbackSound"));
    }

    @Test
    public void otherCallersAndUnknownNamesChangeNothing() throws Exception {
        // This package has the platform signature but a different uid and name, and it is still
        // refused.
        install("com.example.other", 10200, PLATFORM);
        callFrom(10200, 5000);
        setDcConfig("BLUETOOTHONOFFCONTROL", "1");

        // The agent's package signed unlike the platform settings app.
        packages.removePackage(AGENT);
        // The agent's name with a different signature is refused as well; both attempts together
        // leave the file empty.
        install(AGENT, 10123, new Signature("0a0b0c"));
        callFrom(10123, 5001);
        setDcConfig("BLUETOOTHONOFFCONTROL", "1");
        assertTrue(config.getAll().isEmpty());

        packages.removePackage(AGENT);
        install(AGENT, 10123, PLATFORM);
        // Names are matched case-sensitively, so the camel-case preference key counts as an
        // unknown name and the call throws.
        assertThrows(IllegalArgumentException.class, () -> setDcConfig("bluetoothOnOffControl", "1"));
        assertTrue(config.getAll().isEmpty());
    }

    @Test
    public void anotherAppGivenTheAgentsPidIsRefused() throws Exception {
        setDcConfig("BLUETOOTHONOFFCONTROL", "1");
        // The agent's process has died and another app's process got its pid.
        install("com.example.other", 10200, new Signature("0a0b0c"));
        // The pid is the same as the agent's from setUp but the uid differs, and the value stays
        // true from the first call, so the pid alone does not admit a caller.
        callFrom(10200, 4321);
        setDcConfig("BLUETOOTHONOFFCONTROL", "2");
        assertTrue(config.getBoolean("enableBluetoothSwitch", false));
    }
}
