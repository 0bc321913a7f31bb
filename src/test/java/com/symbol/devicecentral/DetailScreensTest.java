/*
 * Opens every detail screen the way the app does, then checks the rows it lists, how it refreshes
 * and when it closes. Each test stores a device's values in a preferences file named by its id and
 * lets the monitor service classify it through updateConnectionLists. It then takes the intent
 * from openDetail() and builds that activity, which binds to the service registered in setup.
 * rows() reads the list back as text; refreshes, status events and Bluetooth broadcasts go through
 * the same service before the list is read again. Static state in the service, profile manager,
 * licence client and main activity is reset around every test.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.licensemanager.tiering.RefusingTieringService;
import com.symbol.emdk.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The 13 detail screens, each opened as the program opens it: a peripheral the monitor service
 * classified (updateConnectionLists), its openDetail() intent, and the screen bound to the
 * running service.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    /**
     * Device names are the model plus " S1", and a model's index in this array gives the last MAC
     * digit.
     */
    private static final String[] FULL_SCANNER = {"DS3678", "DS2278", "DS8178", "LI3678", "RS507", "RS5100", "RS6000"};

    private Application app;
    private ServiceController<PeripheralMonitorService> serviceController;
    private PeripheralMonitorService service;
    private boolean started;
    /**
     * Kept across bond() calls because setBondedDevices replaces the adapter's whole bonded set.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();

    @Before
    public void startMonitorService() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // a fresh LocalBroadcastManager, so services of earlier tests do not take the queued commands
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PeripheralMonitorService.connectedPeripherals.clear();
        PeripheralMonitorService.disconnectedPeripherals.clear();
        PeripheralMonitorService.pendingCommands.clear();
        ProfileManager.reset();
        // The service is only created, not started. Tests that need onStartCommand call
        // startCommand and set started, so that teardown destroys the service.
        serviceController = Robolectric.buildService(PeripheralMonitorService.class).create();
        service = serviceController.get();
        // the refresh timer stops and a tick it already handed to the main thread runs now, with
        // nothing listed, so only the tests' own refreshes reach the screens
        ScheduledExecutorService scheduler = ReflectionHelpers.getField(service, "scheduler");
        scheduler.shutdownNow();
        scheduler.awaitTermination(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // Every bindService call for the monitor service now hands back this service's binder, so
        // the screens see the same peripheral lists the test fills.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PeripheralMonitorService.class),
                service.onBind(new Intent(app, PeripheralMonitorService.class)));
    }

    @After
    public void forgetState() {
        if (started) {
            serviceController.destroy();
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ProfileManager.reset();
        // The licence test leaves the client unlicensed, with a cached instance and appStarted
        // set; these lines restore the defaults for the next test.
        LicenseTieringClient.licensed = true;
        LicenseTieringClient.instance = null;
        MainActivity.appStarted = false;
        PeripheralMonitorService.connectedPeripherals.clear();
        PeripheralMonitorService.disconnectedPeripherals.clear();
        PeripheralMonitorService.pendingCommands.clear();
    }

    @Test
    public void fullScannerScreensShowTheirDetailsAndRebuildOnRefresh() {
        for (String model : FULL_SCANNER) {
            // For DS8178, third in the array, the MAC is 00:11:22:33:44:02.
            String mac = "00:11:22:33:44:0" + Arrays.asList(FULL_SCANNER).indexOf(model);
            // The trailing arguments are pairs of preference key and value, all stored as strings.
            Peripheral scanner = peripheral(model + " S1", mac, true,
                    AppConstants.serialNumber, "S1", AppConstants.firmwareVersion, "PAAC-1",
                    AppConstants.serviceDate, "DDMMMYY", AppConstants.batteryLevelPercent, "85",
                    AppConstants.batteryHealthStatus, "Good");
            ActivityController<? extends Activity> screen = open(scanner);

            List<String> rows = rows(screen.get());
            // The device name "DS3678 S1" shows as "Model: DS3678", without the part after the
            // space.
            assertEquals(model, "Model: " + model, rows.get(0));
            // The stored service date DDMMMYY is shown as N/A, and the battery level gets a %
            // sign.
            assertTrue(model, rows.containsAll(Arrays.asList("MAC address: " + mac, "Serial number: S1",
                    "Firmware version: PAAC-1", "Service date: N/A", "Battery level: 85%",
                    "Battery health: Good", "[Update firmware]")));

            // RS5100 and RS6000 keep the peripheral found at bind, so only a refresh for a device
            // unknown at bind rebuilds them; the others rebuild on each refresh.
            if (!model.startsWith("RS5100") && !model.startsWith("RS6000")) {
                // commit writes the preference at once, so the refresh that follows reads the new
                // firmware version.
                app.getSharedPreferences(mac, Context.MODE_PRIVATE).edit().putString(AppConstants.firmwareVersion, "PAAC-2").commit();
                service.sendRefreshBroadcast();
                shadowOf(Looper.getMainLooper()).idle();
                rows = rows(screen.get());
                assertTrue(model, rows.contains("Firmware version: PAAC-2"));
                // Exactly one button row shows the list was rebuilt, not appended to.
                assertEquals(model, 1, count(rows, "[Update firmware]"));
            }
        }
    }

    @Test
    public void wiredScannerScreensShowDetailsWithoutBattery() {
        // Wired scanners use their name as the id; their battery value is stored but is absent
        // from the expected rows.
        Peripheral rs5000 = peripheral("rs5000", "rs5000", true, AppConstants.serialNumber, "W1",
                AppConstants.firmwareVersion, "NBR-1", AppConstants.batteryLevelPercent, "50");
        Peripheral corded = peripheral("USB_SSI_DS3608", "USB_SSI_DS3608", true, AppConstants.serialNumber, "W2",
                AppConstants.serviceDate, "000000");

        // Exact list equality also fixes the row order, and rs5000 is shown upper-cased as RS5000.
        assertEquals(Arrays.asList("Model: RS5000", "Manufacturer: Vendor", "Device type: Corded ring scanner",
                "Serial number: W1", "Firmware version: NBR-1", "[Update firmware]"), rows(open(rs5000).get()));
        assertEquals(Arrays.asList("Model: DS3608", "Manufacturer: Vendor", "Device type: Corded scanner",
                "Serial number: W2", "Service date: N/A", "[Update firmware]"), rows(open(corded).get()));
    }

    @Test
    public void nameAndAddressScreensShowOnlyNameAndMac() {
        // Bonded before classification so the adapter already knows their names, classes and
        // addresses; the class values go to BluetoothClass unchanged.
        bond("Speaker", "00:AA:BB:CC:DD:01", 0);
        bond("ZQ520", "00:AA:BB:CC:DD:02", 1664);
        bond("Pay", "60:C7:98:00:00:03", 0);
        String[][] devices = {{"Speaker", "00:AA:BB:CC:DD:01", "GenericBTDeviceDetailActivity"},
                {"ZQ520", "00:AA:BB:CC:DD:02", "PrinterDetailActivity"}, {"Pay", "60:C7:98:00:00:03", "PaymentDetailActivity"}};
        for (String[] device : devices) {
            ActivityController<? extends Activity> screen = open(peripheral(device[0], device[1], true));
            // Each bonded device must open its own screen class, named in the third column.
            assertEquals(device[2], screen.get().getClass().getSimpleName());
            List<String> expected = Arrays.asList("Device name: " + device[0], "MAC address: " + device[1]);
            assertEquals(expected, rows(screen.get()));

            // a refresh rebuilds the list instead of adding to it
            service.sendRefreshBroadcast();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected, rows(screen.get()));
        }
    }

    @Test
    public void headsetScreenShowsBatteryOnlyWhileConnected() {
        String mac = "00:11:22:33:44:55";
        ActivityController<? extends Activity> screen = open(peripheral("HS3100 7", mac, true,
                AppConstants.serialNumber, "H1", AppConstants.firmwareVersion, "HF-1", AppConstants.batteryCharge, "80",
                AppConstants.batteryHealthStatus, "Good", AppConstants.batterySerial, "B1"));

        assertEquals(Arrays.asList("Model: HS3100", "Manufacturer: Vendor", "Device type: Bluetooth headset",
                "MAC address: " + mac, "Serial number: H1", "Firmware version: HF-1", "Battery charge: 80%",
                "Battery health: Good", "Battery serial number: B1"), rows(screen.get()));

        // the headset screen re-reads the connection on refresh
        app.getSharedPreferences(mac, Context.MODE_PRIVATE).edit().putBoolean(AppConstants.connected, false).commit();
        // Only the stored connected flag has changed; after the refresh the battery charge row is
        // gone while the serial number stays.
        service.sendRefreshBroadcast();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rows(screen.get()).contains("Battery charge: 80%"));
        assertTrue(rows(screen.get()).contains("Serial number: H1"));
    }

    @Test
    public void firmwareRowNeedsConnectionTheConfigFlagAndOnRingScannersThePrimaryUser() {
        // connected, flag unset: the row shows and opens that model's firmware screen with the device
        ActivityController<? extends Activity> screen = open(peripheral("DS3678 S1", "00:11:22:33:44:01", true,
                AppConstants.serialNumber, "S1", AppConstants.batteryLevelPercent, "85"));
        clickRow(screen.get(), "[Update firmware]");
        // getNextStartedActivity removes the intent, so the next check sees only later starts.
        Intent firmware = shadowOf(app).getNextStartedActivity();
        assertEquals(DS3678FirmwareUpdateActivity.class.getName(), firmware.getComponent().getClassName());
        // The firmware screen receives the MAC and the serial number read from the device's stored
        // values.
        assertEquals("00:11:22:33:44:01", firmware.getStringExtra(AppConstants.macAddress));
        assertEquals("S1", firmware.getStringExtra(AppConstants.serialNumber));

        // wired scanners hand the firmware screen their device id
        clickRow(open(peripheral("rs5000", "rs5000", true)).get(), "[Update firmware]");
        firmware = shadowOf(app).getNextStartedActivity();
        assertEquals(RS5000FirmwareUpdateActivity.class.getName(), firmware.getComponent().getClassName());
        // rs5000 is both name and id, and the wired firmware screen receives it as deviceId.
        assertEquals("rs5000", firmware.getStringExtra(AppConstants.deviceId));

        // not connected: neither the row nor the live battery rows
        List<String> rows = rows(open(peripheral("DS3678 S2", "00:11:22:33:44:02", false,
                AppConstants.batteryLevelPercent, "85")).get());
        assertFalse(rows.contains("[Update firmware]"));
        // A disconnected scanner hides the live battery row even though its level is stored.
        assertFalse(rows.contains("Battery level: 85%"));

        // ring scanner for the primary user: firmware and page rows
        assertTrue(rows(open(peripheral("RS6000 S3", "00:11:22:33:44:03", true)).get())
                .containsAll(Arrays.asList("[Update firmware]", "[Page]")));

        // ring scanner for a secondary user: neither
        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        shadowOf(users).setSupportsMultipleUsers(true);
        // With multiple users supported and this user's serial number set to 10, the screen treats
        // the process as a secondary user.
        shadowOf(users).setSerialNumberForUser(Process.myUserHandle(), 10);
        rows = rows(open(peripheral("RS5100 S4", "00:11:22:33:44:04", true)).get());
        assertFalse(rows.contains("[Update firmware]"));
        assertFalse(rows.contains("[Page]"));

        // the config flag turned off hides the row
        app.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE).edit()
                .putBoolean(AppConstants.enableBtScannerFwUpdateButton, false).commit();
        // The flag stays in shared preferences for the rest of this test, which is why this case
        // runs last.
        assertFalse(rows(open(peripheral("DS3678 S5", "00:11:22:33:44:05", true)).get()).contains("[Update firmware]"));
    }

    @Test
    public void scannerScreensReadTheConnectionAgainOnRefresh() {
        List<String> models = new ArrayList<>(Arrays.asList(FULL_SCANNER));
        models.addAll(Arrays.asList("rs5000", "USB_SSI_DS3608"));
        for (String model : models) {
            // The two wired models come after the seven full scanners, so an index of 7 or more
            // means wired.
            boolean wired = models.indexOf(model) >= FULL_SCANNER.length;
            // Wireless MACs end in the model's index, as 00:11:22:33:AA:03 for LI3678; wired
            // scanners use the model as the id.
            String mac = wired ? model : "00:11:22:33:AA:0" + models.indexOf(model);
            Peripheral scanner = peripheral(wired ? model : model + " S1", mac, false);
            // RS5100 and RS6000 keep a peripheral found at bind, so only one the service did not
            // know then is looked up on refresh; the others are opened while disconnected
            if (model.startsWith("RS5100") || model.startsWith("RS6000")) {
                // Removed so the screen cannot find the device at bind and must look it up on the
                // refresh below.
                PeripheralMonitorService.disconnectedPeripherals.remove(mac);
            }
            ActivityController<? extends Activity> screen = open(scanner);
            assertFalse(model, rows(screen.get()).contains("[Update firmware]"));

            // the scanner connects, then the service refreshes
            app.getSharedPreferences(mac, Context.MODE_PRIVATE).edit().putBoolean(AppConstants.connected, true).commit();
            PeripheralMonitorService.disconnectedPeripherals.remove(mac);
            // The stored flag and the lists change before the refresh, so the refresh finds the
            // device connected.
            PeripheralMonitorService.connectedPeripherals.put(mac, scanner);
            service.sendRefreshBroadcast();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(model, rows(screen.get()).contains("[Update firmware]"));
        }
    }

    @Test
    public void screensStartedWithoutExtrasOpenAndClose() {
        for (Class<? extends Activity> screen : Arrays.asList(DS2278DetailActivity.class, DS3678DetailActivity.class,
                DS8178DetailActivity.class, LI3678DetailActivity.class, RS507DetailActivity.class, RS5100DetailActivity.class,
                RS6000DetailActivity.class, RS5000DetailActivity.class, CordedScannerPeripheralDetailActivity.class)) {
            // Built with a bare intent and taken through every lifecycle step, so a screen given
            // no MAC or id must still open and close without throwing.
            Robolectric.buildActivity(screen, new Intent(app, screen)).setup().pause().stop().destroy();
        }
    }

    @Test
    public void pageRowPagesTheRingScannerThroughTheService() {
        // The page request goes through the running service, so the service is started and marked
        // for teardown.
        serviceController.startCommand(0, 1);
        started = true;
        for (String model : new String[]{"RS6000", "RS5100"}) {
            // Reset for each model, so awaitProfile cannot match the profile sent for the previous
            // one.
            ProfileManager.reset();
            ProfileManager.attachScanner(model + "-SN", null);
            // The MAC ends in characters 2 to 4 of the model: 60 for RS6000 and 51 for RS5100.
            ActivityController<? extends Activity> screen = open(peripheral(model + " 1", "00:11:22:33:55:" + model.substring(2, 4),
                    true, AppConstants.serialNumber, model + "-SN"));

            clickRow(screen.get(), "[Page]");
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("Page sent", ShadowToast.getTextOfLatestToast());
            // The page must reach the profile manager as the rsm_page_scanner profile naming this
            // scanner's serial number.
            awaitProfile("rsm_page_scanner", "<parm name=\"SerialNumber\" value=\"" + model + "-SN\"/>");
        }
    }

    @Test
    public void everyDetailScreenClosesOnDisconnectAndGoesBackOnUp() {
        bond("Speaker", "00:AA:BB:CC:DD:01", 0);
        bond("ZQ520", "00:AA:BB:CC:DD:02", 1664);
        bond("Pay", "60:C7:98:00:00:03", 0);
        // Six named devices plus the seven full scanners give the thirteen screens counted at the
        // end.
        List<String> names = new ArrayList<>(Arrays.asList("HS3100", "rs5000", "USB_SSI_DS3608", "Speaker", "ZQ520", "Pay"));
        names.addAll(Arrays.asList(FULL_SCANNER));
        String[] macs = {"00:11:22:33:66:01", "rs5000", "USB_SSI_DS3608", "00:AA:BB:CC:DD:01", "00:AA:BB:CC:DD:02", "60:C7:98:00:00:03"};
        Set<String> screens = new HashSet<>();
        for (int i = 0; i < names.size(); i++) {
            // Names past the fixed MACs get one built from their index, as 00:11:22:33:77:06 for
            // the first full scanner.
            String mac = i < macs.length ? macs[i] : String.format("00:11:22:33:77:%02d", i);
            Peripheral peripheral = peripheral(names.get(i), mac, true);

            ActivityController<? extends Activity> screen = open(peripheral);
            screens.add(screen.get().getClass().getSimpleName());
            // A connected event leaves the screen open; a disconnected event finishes it.
            status(AppConstants.connection, "connected");
            assertFalse(names.get(i), screen.get().isFinishing());
            status(AppConstants.connection, "disconnected");
            assertTrue(names.get(i), screen.get().isFinishing());

            // A second screen for the same device checks that Up finishes it too.
            screen = open(peripheral);
            shadowOf(screen.get()).clickMenuItem(android.R.id.home);
            assertTrue(names.get(i), screen.get().isFinishing());
        }
        // Thirteen distinct class names show that every detail screen was reached.
        assertEquals(13, screens.size());
    }

    @Test
    public void bluetoothDisconnectSeenByTheServiceClosesTheScreen() {
        serviceController.startCommand(0, 1);
        started = true;
        ProfileManager.attachScanner("S1", null);
        // The disconnect broadcast names this bonded device in its extra.
        BluetoothDevice device = bond("DS8178 S1", "00:11:22:33:88:01", 0);
        ActivityController<? extends Activity> screen = open(peripheral("DS8178 S1", "00:11:22:33:88:01", true));

        // Sent as a system broadcast, so the screen can learn of it only through the started
        // service.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void unlicensedAppClosesTheScreenOnResume() throws InterruptedException {
        ActivityController<? extends Activity> screen = open(peripheral("LI3678 S1", "00:11:22:33:99:01", true));

        // the licence service refuses through the program's own check; appStarted keeps the check
        // on its licence-dialog branch (the other one ends the process)
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.zebra.licensemgrservice",
                "com.zebra.licensemgrservice.TieringMgrService"), new RefusingTieringService());
        // appStarted is set before the check so the refusal takes the dialog branch described
        // above.
        MainActivity.appStarted = true;
        // Clearing the instance and the checked flag makes getInstance build a new client, which
        // then runs a fresh check against the refusing service.
        LicenseTieringClient.instance = null;
        LicenseTieringClient.checked = false;
        LicenseTieringClient.getInstance().bindLicenseService();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits on the client's lock in 100 ms slices, for up to 5 s, until checked is set; the
        // timed wait returns even without a notify.
        synchronized (LicenseTieringClient.lock) {
            long end = System.currentTimeMillis() + 5000;
            while (!LicenseTieringClient.checked && System.currentTimeMillis() < end) {
                LicenseTieringClient.lock.wait(100);
            }
        }
        assertFalse(LicenseTieringClient.isLicensed());
        // The refusal alone does not close the screen; the screen must first come back to the
        // front.
        assertFalse(screen.get().isFinishing());

        // Pausing and resuming makes the screen run its licence check, and it finishes.
        screen.pause().resume();
        assertTrue(screen.get().isFinishing());
    }

    /** Classifies the device in the monitor service as its Bluetooth handler does. */
    private Peripheral peripheral(String name, String id, boolean connected, String... values) {
        // The preferences file is named by the id and cleared first, so values from an earlier
        // call do not survive. Values must come in key and value pairs, because an odd count reads
        // past the end of the array.
        SharedPreferences.Editor prefs = app.getSharedPreferences(id, Context.MODE_PRIVATE).edit().clear()
                .putBoolean(AppConstants.connected, connected);
        for (int i = 0; i < values.length; i += 2) {
            prefs.putString(values[i], values[i + 1]);
        }
        prefs.commit();
        // Classification is left to the service, and this helper returns whatever peripheral the
        // service then holds for the id.
        service.updateConnectionLists(name, id, true);
        return PeripheralMonitorService.getPeripheral(id);
    }

    private BluetoothDevice bond(String name, String mac, int deviceClass) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The class is built by reflection from the raw integer and attached to the shadowed
        // device.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, deviceClass)));
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        return device;
    }

    /** Opens the peripheral's detail screen with the intent its openDetail() starts. */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Peripheral peripheral) {
        // openDetail starts an activity on the application. The recorded intent is then built into
        // the real screen, whose setup runs create, start and resume, and idling lets the work
        // posted during setup finish.
        peripheral.openDetail();
        Intent intent = shadowOf(app).getNextStartedActivity();
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller;
        } catch (ClassNotFoundException e) {
            // An unknown screen class fails the test instead of being skipped.
            throw new AssertionError(e);
        }
    }

    /** The shown rows: "Label: value", or "[text]" for a button row. */
    private static List<String> rows(Activity screen) {
        // Every detail screen lists its rows in a ListView with this id.
        ListView list = screen.findViewById(R.id.ringScannerDetailView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            // A visible second layout marks a button row, whose text is wrapped in brackets.
            if (row.findViewById(R.id.detail_layout2).getVisibility() == View.VISIBLE) {
                rows.add("[" + ((TextView) row.findViewById(R.id.regionDetailText2)).getText() + "]");
            } else {
                rows.add(((TextView) row.findViewById(R.id.regionTitle)).getText() + " "
                        + ((TextView) row.findViewById(R.id.regionDetailText)).getText());
            }
        }
        return rows;
    }

    /** Taps a row the way the user does: the list item, then its button if it has a listener. */
    private static void clickRow(Activity screen, String shown) {
        ListView list = screen.findViewById(R.id.ringScannerDetailView);
        // The first row with this text is used, and a missing row fails the test with the rows
        // shown.
        int position = rows(screen).indexOf(shown);
        assertTrue(shown + " in " + rows(screen), position >= 0);
        View row = list.getAdapter().getView(position, null, list);
        // Both the item click and the button click are sent, so a row that acts either way
        // responds.
        list.performItemClick(row, position, position);
        row.findViewById(R.id.regionDetailText2).performClick();
    }

    private static int count(List<String> rows, String row) {
        int n = 0;
        for (String r : rows) {
            if (r.equals(row)) {
                n++;
            }
        }
        return n;
    }

    /** Sends a status event as the monitor service builds it. */
    private void status(String key, String value) {
        // Sent through the local broadcast manager, then idled so receivers run before the caller
        // checks the screen.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PeripheralMonitorService.statusEventAction).putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the profile manager stand-in has received a profile holding every part. */
    static void awaitProfile(String... parts) {
        // Polls for up to 20 s, idling the main looper and sleeping 50 ms between passes so work
        // from other threads can land. On timeout, the failure lists every profile received.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (String xml : ProfileManager.processedProfiles) {
                boolean all = true;
                for (String part : parts) {
                    // All parts must occur in one profile, not spread across several.
                    all &= xml.contains(part);
                }
                if (all) {
                    return;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no profile with " + Arrays.toString(parts) + " in " + ProfileManager.processedProfiles);
    }
}
