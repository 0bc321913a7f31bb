/*
 * Drives MainActivityHost through the main screen's bottom navigation, options menu, status relay,
 * licence dialog and Bluetooth-off dialogs. Each test gets a freshly launched host after the
 * static peripheral maps, the scan-and-pair fragment's static manager and the SmartLeash singleton
 * are reset. Any step that posts work ends by idling the main looper, so fragment transactions,
 * local broadcasts and dialog clicks have run before the asserts read the result. Started
 * activities are popped from the host shadow's queue, and menu visibility is read by running the
 * host's own menu callbacks on a throwaway menu.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen (job 15) behind the trust check: MainActivity's own navigation, options menu,
 * status relay and licence dialog, run on MainActivityHost.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Replaced in every start(), so no test sees another test's fragments, dialogs or menu state.
     */
    private MainActivityHost host;

    /**
     * Static fields keep their values between tests in one run, so everything the launch reads is
     * cleared first; otherwise the first tab or the options menu could reflect an earlier test's
     * peripherals or leash.
     */
    @Before
    public void start() throws Exception {
        PeripheralMonitorService.connectedPeripherals.clear();
        PeripheralMonitorService.disconnectedPeripherals.clear();
        ScanAndPairFragment.scanAndPairManager = null;
        // The singleton field is private, so it is opened by reflection and set to null with a
        // null receiver, as a static field needs; the next SmartLeash access then starts from
        // nothing.
        java.lang.reflect.Field smartLeash = SmartLeash.class.getDeclaredField("instance");
        smartLeash.setAccessible(true);
        smartLeash.set(null, null);
        // A sticky battery broadcast at level 50 exists before launch, so the battery tab finds
        // one to read whenever it is created.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50));
        host = MainActivityHost.launch();
    }

    /**
     * Selects a tab the way a tap would, then idles so the fragment replacement it triggers has
     * committed before shownTab() looks.
     */
    private void select(int itemId) {
        ((BottomNavigationView) host.findViewById(R.id.navigationView)).setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment now held by frame_layout; null if none has been placed yet.
     */
    private Object shownTab() {
        return host.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    @Test
    public void bottomNavigationReplacesTheFrameWithTheChosenTab() {
        assertTrue(shownTab() instanceof ScanAndPairFragment); // shown once the monitor service is bound
        select(R.id.action_peripheral);
        assertTrue(shownTab() instanceof PeripheralsFragment);
        select(R.id.action_device);
        assertTrue(shownTab() instanceof BatteryInfoFragment);
        select(R.id.action_scan_pair);
        assertTrue(shownTab() instanceof ScanAndPairFragment);
    }

    /**
     * A fresh menu is built and both create and prepare run on each call, so the answer follows
     * the prefs and installed packages at that moment instead of an earlier menu's state.
     */
    private boolean settingsShown() {
        // PopupMenu only supplies an empty Menu tied to the host; with a null anchor it is never
        // shown.
        Menu menu = new PopupMenu(host, null).getMenu();
        host.onCreateOptionsMenu(menu);
        host.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_settings).isVisible();
    }

    @Test
    public void optionsMenuShowsSettingsOnlyUnderTheAdminFlagsAndOpensSettingsAndAbout() {
        // The same prefs file the activity reads its flags from; commit() writes synchronously, so
        // the next settingsShown() sees each change.
        SharedPreferences prefs = host.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);
        assertFalse(settingsShown()); // defaults, no Smart Leash companion
        prefs.edit().putBoolean("enableBluetoothSwitch", true).commit();
        assertTrue(settingsShown());
        prefs.edit().putBoolean("enableBluetoothSwitch", false).commit();
        // With the switch flag back to false, registering this package with the shadow package
        // manager is what makes Settings visible again, until smartLeashSettingsUI is turned off.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.zebra.bluetooth";
        companion.setLongVersionCode(3003);
        shadowOf(host.getPackageManager()).installPackage(companion);
        assertTrue(settingsShown()); // smartLeashSettingsUI defaults to true
        prefs.edit().putBoolean("smartLeashSettingsUI", false).commit();
        assertFalse(settingsShown());

        // Selection is called directly, so the hidden menu item does not stop SettingsActivity
        // from being started.
        assertTrue(host.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        assertEquals(SettingsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Without the write-settings grant, its grant screen opens first.
        ((android.app.AppOpsManager) host.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.getPackageName(),
                android.app.AppOpsManager.MODE_ERRORED);
        // With the op errored, one selection starts two activities: the write-settings grant
        // screen first, then SettingsActivity, which is why the newer SettingsActivity is popped
        // before the grant intent.
        assertTrue(host.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        Intent settings = shadowOf(host).getNextStartedActivity(); // most recent first
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());

        // About opens an AlertDialog whose message is the version line, a blank line, then the
        // about_string resource.
        assertTrue(host.onOptionsItemSelected(new RoboMenuItem(R.id.action_about_us)));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About DeviceCentral", shadowOf(about).getTitle().toString());
        assertEquals("Version:1.0\n\n" + host.getString(R.string.about_string), shadowOf(about).getMessage().toString());
    }

    @Test
    public void statusRelayForwardsConnectedDisconnectedAndRefreshToTheShownTab() {
        // Records each callback with its address in one list, so both the mapping and the delivery
        // order are checked at once.
        List<String> calls = new ArrayList<>();
        // Connected broadcasts must reach onStateRestored, disconnected ones onStateSaved and
        // refresh onStateChanged, as the expected list below spells out.
        host.connectionListener = new StateCallback() {
            @Override public void onStateChanged(Bundle state) { calls.add("refresh"); }
            @Override public void onStateRestored(Bundle state) { calls.add("connected " + state.getString(AppConstants.macAddress)); }
            @Override public void onStateSaved(Bundle state) { calls.add("disconnected " + state.getString(AppConstants.macAddress)); }
        };
        // LocalBroadcastManager hands these to receivers through the main looper, so all three are
        // only delivered at the idle below, in the order sent.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(host);
        lbm.sendBroadcast(new Intent(PeripheralMonitorService.statusEventAction)
                .putExtra(AppConstants.connection, "connected").putExtra(AppConstants.macAddress, "A"));
        lbm.sendBroadcast(new Intent(PeripheralMonitorService.statusEventAction)
                .putExtra(AppConstants.connection, "disconnected").putExtra(AppConstants.macAddress, "B"));
        // A refresh carries only the action extra, with no connection or address.
        lbm.sendBroadcast(new Intent(PeripheralMonitorService.statusEventAction)
                .putExtra(AppConstants.action, AppConstants.refresh));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected A", "disconnected B", "refresh"), calls);

        // Paused, the screen relays nothing.
        host.onPause();
        lbm.sendBroadcast(new Intent(PeripheralMonitorService.statusEventAction).putExtra(AppConstants.action, AppConstants.refresh));
        shadowOf(Looper.getMainLooper()).idle();
        // Still three: the earlier entries stay and the paused screen added none.
        assertEquals(3, calls.size());
    }

    @Test
    public void licenceDialogLinksOpenTheLicensingPages() {
        // The dialog is opened directly, without any licence check; idling lets its show finish
        // before the latest dialog is read.
        host.showLicenseDialog();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(licence.isShowing());
        // Each link starts an ACTION_VIEW intent with its page as the data; getNextStartedActivity
        // pops one intent, so the second read sees only the second click.
        licence.findViewById(R.id.btnLearnMore).performClick();
        Intent learnMore = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, learnMore.getAction());
        assertEquals("https://www.vendor.example/us/en/cpn/mobility-dna-kit.html", learnMore.getDataString());
        licence.findViewById(R.id.txtAcquire).performClick();
        assertEquals("https://techdocs.vendor.example/licensing/process/", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void bluetoothOffDialogs() {
        // The shadow adapter's enabled flag drives checkBluetoothEnabled, and
        // enableBluetoothSwitch picks which of two dialogs it shows.
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        SharedPreferences prefs = host.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE);

        // New connections allowed: an alert that goes once bluetooth is back on.
        prefs.edit().putBoolean("enableBluetoothSwitch", true).commit();
        // Off with the switch allowed: returns false and shows the err_info alert.
        assertFalse(host.checkBluetoothEnabled());
        AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.getString(R.string.err_info), shadowOf(off).getMessage().toString());
        shadowOf(adapter).setEnabled(true);
        // Called again once Bluetooth is on, it returns true and dismisses the alert it showed
        // before.
        assertTrue(host.checkBluetoothEnabled());
        assertFalse(off.isShowing());

        // Otherwise: the exit dialog, whose OK closes the screen.
        shadowOf(adapter).setEnabled(false);
        prefs.edit().putBoolean("enableBluetoothSwitch", false).commit();
        assertFalse(host.checkBluetoothEnabled());
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.getString(R.string.exit_info), shadowOf(exit).getMessage().toString());
        // The positive button finishes the activity; the idle lets the click's posted work run
        // before isFinishing is checked.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }
}
