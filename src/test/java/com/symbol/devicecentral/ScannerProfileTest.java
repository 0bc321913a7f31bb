/*
 * Drives PeripheralMonitorService under Robolectric against ProfileManager's static hooks.
 * attachScanner and detachScanner decide which scanners answer, and processedProfiles records
 * every profile XML the service submits, in order. A command is sent either by a connect broadcast
 * or by pushing a pendingCommands entry and sending a processQueue local broadcast. Results are
 * read back from the per-address SharedPreferences, the Peripheral's card and detail extras, the
 * latest toast and the queue itself. Broadcasts and EMDK callbacks run on the main looper, so most
 * assertions only hold after idle().
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.symbol.emdk.ProfileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The service's EMDK profile queue: scanner status queries and their parsing, paging and the
 * firmware update, answered by the profile manager stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerProfileTest {
    /**
     * Used as the remote device's address, as the connectedPeripherals key and as the name of the
     * SharedPreferences file that the parsed reply is written to.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Application app;
    private BluetoothDevice scanner;
    private ServiceController<PeripheralMonitorService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service keeps static state, such as connectedPeripherals and pendingCommands, that
        // would otherwise carry over from one test to the next; ProfileManager's record is cleared
        // as well.
        PeripheralMonitorServiceTest.resetServiceState(app);
        ProfileManager.reset();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and the device is named before any test starts the service, so
        // the connect broadcast carries a named device.
        shadowOf(adapter).setEnabled(true);
        scanner = adapter.getRemoteDevice(ADDRESS);
        shadowOf(scanner).setName("RS6000 1234");
    }

    @After
    public void tearDown() {
        // Every test starts the service through startService or connectScanner, or builds it
        // directly, so controller is set by the time this runs.
        PeripheralMonitorServiceTest.stopService(controller);
    }

    private static void idle() {
        // Runs every task posted to the main looper, including broadcast delivery and the EMDK
        // open callback; without it the service's queued work has not happened yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PeripheralMonitorService startService() {
        // create() and startCommand(0, 1) run onCreate and onStartCommand; the idle that follows
        // lets EMDK open and the queue be processed.
        controller = Robolectric.buildService(PeripheralMonitorService.class).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    /** Starts the service and connects the RS6000, whose status query then goes out. */
    private Peripheral connectScanner() {
        startService();
        // The ACL connect broadcast makes the service register the peripheral and queue its status
        // query; both happen on the next idle.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, scanner));
        idle();
        return PeripheralMonitorService.connectedPeripherals.get(ADDRESS);
    }

    private static String lastProfile() {
        // Reads the record from its end, so on an empty record get(-1) throws instead of returning
        // null.
        return ProfileManager.processedProfiles.get(ProfileManager.processedProfiles.size() - 1);
    }

    /**
     * The values ProfileManager answers with for the attached scanner, keyed by characteristic
     * path. LinkedHashMap keeps them in insertion order. The MAC is given as space-separated 0x
     * bytes, and the service turns it into colon form.
     */
    private static Map<String, String> scannerValues() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("FirmwareVersion", "PAABLS00-005-R03");
        values.put("ManufactureDate", "2020-01-15");
        values.put("GiftedBatteryInfo/Level_percent", "80");
        values.put("GiftedBatteryInfo/HealthStatus", "2");
        values.put("ScannerBluetoothInfo/MACAddress", "0x00 0x11 0x22 0x33 0x44 0x55");
        return values;
    }

    @Test
    public void statusQueryFillsThePrefsTheCardAndTheDetails() {
        // The serial S123 comes from attachScanner and not from the value map.
        ProfileManager.attachScanner("S123", scannerValues());

        Peripheral peripheral = connectScanner();

        // The status query is the first profile submitted, sent as part of the connect.
        assertTrue(ProfileManager.processedProfiles.get(0).contains("QueryScannerDetails"));
        SharedPreferences prefs = app.getSharedPreferences(ADDRESS, Context.MODE_PRIVATE);
        assertEquals("00:11:22:33:44:55", prefs.getString(AppConstants.macAddress, null));
        // The card's second detail line joins charge and health: level "80" becomes "80% ", and
        // health code "2" maps to health_status_good.
        assertEquals(app.getString(R.string.device_detail_label_battery_charge) + ": 80% "
                        + app.getString(R.string.peripheral_detail_label_battery_health) + ": " + app.getString(R.string.health_status_good),
                peripheral.getCard().getDetail2());
        Bundle extras = peripheral.getDetailExtras();
        assertEquals("PAABLS00-005-R03", extras.getString(AppConstants.firmwareVersion));
        // The serial in the extras is the one passed to attachScanner.
        assertEquals("S123", extras.getString(AppConstants.serialNumber));
        assertEquals("2020-01-15", extras.getString(AppConstants.manufactureDate));
        assertEquals("80", extras.getString(AppConstants.batteryLevelPercent));
        assertEquals(app.getString(R.string.health_status_good), extras.getString(AppConstants.batteryHealthStatus));
    }

    @Test
    public void statusQueryQueuedBeforeEmdkOpensIsSentWhenItOpens() {
        ProfileManager.attachScanner("S123", scannerValues());
        // The scanner is already connected and bonded, so after start the service finds it without
        // any connect broadcast.
        shadowOf(scanner).setConnected(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scanner));

        controller = Robolectric.buildService(PeripheralMonitorService.class).create();
        // the start command as the system delivers it, before the main looper runs EMDK's onOpened
        controller.get().onStartCommand(new Intent(app, PeripheralMonitorService.class), 0, 1);

        // onStartCommand is called directly, before the looper has delivered EMDK's onOpened. The
        // query is therefore held back, delayedQueueFlag is set and nothing is submitted yet.
        assertTrue(controller.get().delayedQueueFlag);
        assertTrue(ProfileManager.processedProfiles.isEmpty());
        // Idling delivers onOpened. It clears the flag and sends the one held query, whose reply
        // puts the serial into the peripheral's detail.
        idle();
        assertFalse(controller.get().delayedQueueFlag);
        assertEquals(1, ProfileManager.processedProfiles.size());
        assertEquals("S123", PeripheralMonitorService.connectedPeripherals.get(ADDRESS).getDetail());
    }

    @Test
    public void pageFromTheCardSendsThePageProfileWithTheSerial() {
        // With null values the scanner answers with no detail values. That is enough for a page or
        // an update, which need only its serial.
        ProfileManager.attachScanner("S123", null);
        Peripheral peripheral = connectScanner();

        peripheral.sendPage(app);
        idle();

        // The page profile carries Action 4 and the serial given to attachScanner.
        assertTrue(lastProfile().contains("<parm name=\"Action\" value=\"4\"/>"));
        assertTrue(lastProfile().contains("<parm name=\"SerialNumber\" value=\"S123\"/>"));
        assertEquals(app.getString(R.string.page_sent_toast_message), ShadowToast.getTextOfLatestToast());
        // Processing a command takes it off pendingCommands.
        assertTrue(PeripheralMonitorService.pendingCommands.isEmpty());
    }

    @Test
    public void pageErrors() {
        ProfileManager.attachScanner("S123", null);
        Peripheral peripheral = connectScanner();
        // Detaching after the connect makes the next page fail with "No connection to the
        // scanner".
        ProfileManager.detachScanner("S123");
        // Counts the profiles sent so far, the connect's query included, so the checks below count
        // only new ones.
        int sent = ProfileManager.processedProfiles.size();

        peripheral.sendPage(app);
        idle();

        // a page is sent once, and "No connection" gives the page-error toast
        assertEquals(sent + 1, ProfileManager.processedProfiles.size());
        // The toast joins three parts: the page-error prefix, the reply's error text followed by a
        // newline, and the try-again message. The count of sent + 1 shows that a failed page is
        // not retried, unlike a status query.
        assertEquals(app.getString(R.string.emdk_page_error_message) + "No connection to the scanner\n"
                + app.getString(R.string.emdk_page_error_try_agian_message), ShadowToast.getTextOfLatestToast());

        // a page for a peripheral the service does not know sends nothing
        HashMap<String, PeripheralMonitorService.ProfileCommand> page = new HashMap<>();
        // This address is not in connectedPeripherals.
        page.put("AA:BB:CC:DD:EE:FF", PeripheralMonitorService.ProfileCommand.PAGE);
        PeripheralMonitorService.pendingCommands.push(page);
        // pendingCommands is static. Pushing an entry and broadcasting processQueue on the local
        // broadcast manager is the way any queued command gets sent.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PeripheralMonitorService.commandEventAction)
                .putExtra(AppConstants.event, AppConstants.processQueue));
        idle();
        assertEquals(sent + 1, ProfileManager.processedProfiles.size());
        // The unknown entry is still removed from the queue, so it cannot hold up later commands.
        assertTrue(PeripheralMonitorService.pendingCommands.isEmpty());
    }

    @Test
    public void firmwareUpdateCommandSendsTheFileToTheNamedScanner() {
        ProfileManager.attachScanner("S123", null);
        connectScanner();
        int sent = ProfileManager.processedProfiles.size();

        // as the firmware screen's confirm button does
        HashMap<String, PeripheralMonitorService.ProfileCommand> update = new HashMap<>();
        update.put(ADDRESS, PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE);
        PeripheralMonitorService.pendingCommands.push(update);
        // The queue entry holds only the address and the command. The serial and the file path
        // travel as extras of the processQueue broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PeripheralMonitorService.commandEventAction)
                .putExtra(AppConstants.event, AppConstants.processQueue)
                .putExtra(AppConstants.serialNumber, "S123")
                .putExtra(AppConstants.firmwareFile, "/sdcard/Download/RS6000.DAT"));
        idle();

        assertEquals(sent + 1, ProfileManager.processedProfiles.size());
        // The update carries Action 2, and its DatFile parm holds the path unchanged.
        assertTrue(lastProfile().contains("<parm name=\"Action\" value=\"2\"/>"));
        assertTrue(lastProfile().contains("<parm name=\"SerialNumber\" value=\"S123\"/>"));
        assertTrue(lastProfile().contains("<parm name=\"DatFile\" value=\"/sdcard/Download/RS6000.DAT\"/>"));
    }

    @Test
    public void failedRequestsAreRetried() {
        // No scanner is attached, so every request here fails.
        PeripheralMonitorService service = startService();

        // no scanner: a status query is sent once and retried 3 times, nothing is stored
        service.queueProfileCommand(ADDRESS, PeripheralMonitorService.ProfileCommand.QUERY_STATUS);
        // queueProfileCommand returns only after all its retries, with no idle needed: one send
        // plus three retries gives 4 profiles.
        assertEquals(4, ProfileManager.processedProfiles.size());
        assertFalse(app.getSharedPreferences(ADDRESS, Context.MODE_PRIVATE).contains(AppConstants.serialNumber));

        // two scanners: the query cannot name one, and is retried the same way
        ProfileManager.attachScanner("S1", null);
        ProfileManager.attachScanner("S2", null);
        service.queueProfileCommand(ADDRESS, PeripheralMonitorService.ProfileCommand.QUERY_STATUS);
        // Another send plus three retries takes the total from 4 to 8.
        assertEquals(8, ProfileManager.processedProfiles.size());
        assertFalse(app.getSharedPreferences(ADDRESS, Context.MODE_PRIVATE).contains(AppConstants.serialNumber));

        // a firmware update that finds no scanner is retried 4 times
        ProfileManager.detachScanner("S1");
        ProfileManager.detachScanner("S2");
        service.queueProfileCommand(ADDRESS, PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE);
        // The update makes one send plus four retries, that is 5 profiles, so 8 + 5 = 13.
        assertEquals(13, ProfileManager.processedProfiles.size());
    }

    /**
     * Wraps the body in an XML declaration and an outer Profile characteristic, the shape of a
     * reply. parseScannerXml then writes what it finds under the SharedPreferences file named by
     * key.
     */
    private void parse(PeripheralMonitorService service, String key, String body) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<?xml version=\"1.0\" encoding=\"UTF-8\"?><characteristic type=\"Profile\">"
                + body + "</characteristic>"));
        service.parseScannerXml(parser, key);
    }

    @Test
    public void parseScannerXmlRules() throws Exception {
        PeripheralMonitorService service = startService();
        // This is the same file that parse writes to through its key argument "K".
        SharedPreferences prefs = app.getSharedPreferences("K", Context.MODE_PRIVATE);

        // parms count only inside a recognised characteristic; MAC bytes become a colon form
        parse(service, "K", "<parm name=\"FirmwareVersion\" value=\"outside\"/>"
                + "<characteristic type=\"RemoteScannerMgr\"><characteristic type=\"QueryScannerDetails\">"
                + "<parm name=\"FirmwareVersion\" value=\"FW1\"/><parm name=\"DeviceClass\" value=\"12\"/></characteristic>"
                + "<characteristic type=\"ScannerBluetoothInfo\"><parm name=\"MACAddress\" value=\"0xAA 0xBB 0x0C\"/></characteristic>"
                + "<characteristic type=\"GiftedBatteryInfo\"><parm name=\"HealthStatus\" value=\"7\"/>"
                + "<parm name=\"Temperature_degreeC\" value=\"31\"/></characteristic></characteristic>");
        // The FirmwareVersion outside any characteristic is ignored; FW1 comes from inside
        // QueryScannerDetails.
        assertEquals("FW1", prefs.getString(AppConstants.firmwareVersion, null));
        assertEquals("12", prefs.getString(AppConstants.deviceClass, null));
        // Each byte loses its 0x prefix and the bytes are joined with colons, so "0xAA 0xBB 0x0C"
        // gives "AA:BB:0C".
        assertEquals("AA:BB:0C", prefs.getString(AppConstants.macAddress, null));
        // Health code "7" maps to health_status_cold.
        assertEquals(app.getString(R.string.health_status_cold), prefs.getString(AppConstants.batteryHealthStatus, null));
        assertEquals("31", prefs.getString(AppConstants.batteryTemperature, null));

        // an unknown health code stores "", a missing one "-"
        parse(service, "K", "<characteristic type=\"GiftedBatteryInfo\"><parm name=\"HealthStatus\" value=\"9\"/></characteristic>");
        // Code "9" has no mapping, so the stored value is the empty string; each parse overwrites
        // the previous value.
        assertEquals("", prefs.getString(AppConstants.batteryHealthStatus, null));
        parse(service, "K", "<characteristic type=\"GiftedBatteryInfo\"><parm name=\"HealthStatus\" value=\"\"/></characteristic>");
        assertEquals("-", prefs.getString(AppConstants.batteryHealthStatus, null));

        // any error in the reply stores nothing of it
        parse(service, "K", "<characteristic type=\"QueryScannerDetails\"><parm name=\"FirmwareVersion\" value=\"FW2\"/>"
                + "<parm value=\"no name\"/></characteristic>");
        // The parm without a name fails the whole parse. FW2 is not stored, and FW1 from the
        // earlier parse remains.
        assertEquals("FW1", prefs.getString(AppConstants.firmwareVersion, null));

        // a permission error is flagged
        assertFalse(service.permissionError);
        parse(service, "K", "<characteristic-error type=\"RemoteScannerMgr\" desc=\"Permission Error\"/>");
        // A characteristic-error whose desc is "Permission Error" sets permissionError, and no
        // serial gets stored.
        assertTrue(service.permissionError);
        assertNull(prefs.getString(AppConstants.serialNumber, null));
    }
}
