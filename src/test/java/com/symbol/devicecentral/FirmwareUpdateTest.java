/*
 * Drives each firmware update screen end to end. A peripheral is classified by the real monitor
 * service, its detail screen is opened and its firmware row tapped, then the file browser dialog
 * is walked to a file and the confirm dialog is answered. A local-broadcast receiver records every
 * command intent together with a copy of the service's pending queue at that moment, so the tests
 * see what was queued. Setup and teardown reset the shared LocalBroadcastManager singleton, the
 * service's static lists and the profile manager, so no state crosses tests.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The 8 firmware screens, each opened from its detail screen's firmware row with the monitor
 * service running: browse (FileBrowserDialog), pick, confirm, UPDATE_FIRMWARE to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private Application app;
    /**
     * Kept so tests can start the service and teardown can destroy it.
     */
    private ServiceController<PeripheralMonitorService> serviceController;
    private PeripheralMonitorService service;
    /**
     * Set only by tests that start the service, so teardown destroys only a service that was
     * started.
     */
    private boolean started;
    /**
     * Folder under the app's external files directory that holds the fixture firmware files.
     */
    private File firmwareDir;
    /** Command broadcasts with the queue as the service finds it, seen before the service takes it. */
    private final List<Intent> commands = new ArrayList<>();
    /**
     * Parallel to commands: entry i is the queue copy taken when commands[i] arrived, copied so
     * the service consuming the queue later does not change it.
     */
    private final List<List<Map<String, PeripheralMonitorService.ProfileCommand>>> queues = new ArrayList<>();

    @Before
    public void startMonitorService() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // a fresh LocalBroadcastManager, so services of earlier tests do not take the queued commands
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PeripheralMonitorService.connectedPeripherals.clear();
        PeripheralMonitorService.disconnectedPeripherals.clear();
        PeripheralMonitorService.pendingCommands.clear();
        ProfileManager.reset();
        // Registered before the service exists, so this receiver is added for the command action
        // ahead of the service's own.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                commands.add(intent);
                queues.add(new ArrayList<>(PeripheralMonitorService.pendingCommands));
            }
        }, new IntentFilter(PeripheralMonitorService.commandEventAction));
        // Only created here; tests that need onStartCommand call startCommand themselves and set
        // started.
        serviceController = Robolectric.buildService(PeripheralMonitorService.class).create();
        service = serviceController.get();
        // Hands this service's binder to any bindService call for its component, so screens that
        // bind the monitor get this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PeripheralMonitorService.class),
                service.onBind(new Intent(app, PeripheralMonitorService.class)));

        // Fixture tree: a firmware folder with two candidate files and a text file at the top
        // level. FW.DAT, with an upper-case extension, still arms the update in
        // onlyADatFileArmsTheUpdateAndDecliningSendsNothing.
        File files = app.getExternalFilesDir(null);
        firmwareDir = new File(files, "firmware");
        firmwareDir.mkdirs();
        write(new File(firmwareDir, "CAACJS00-001-R01.dat"));
        write(new File(firmwareDir, "FW.DAT"));
        write(new File(files, "readme.txt"));
    }

    @After
    public void stopMonitorService() {
        // A service that was only created, never started, is left alone.
        if (started) {
            serviceController.destroy();
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        PeripheralMonitorService.connectedPeripherals.clear();
        PeripheralMonitorService.disconnectedPeripherals.clear();
        PeripheralMonitorService.pendingCommands.clear();
        ProfileManager.reset();
    }

    @Test
    public void browsePickAndConfirmSendsTheFirmwareProfile() {
        // Starts the service so this test can also check that the queued update reaches the
        // profile manager.
        serviceController.startCommand(0, 1);
        started = true;
        // Attaches a scanner with serial S1, the same serial given to the peripheral below, so the
        // update profile has a matching scanner.
        ProfileManager.attachScanner("S1", null);
        Activity screen = firmwareScreen(peripheral("DS3678 S1", "00:11:22:33:44:01", "S1"));

        // browse opens the app's files folder: parent row, folders, then files
        screen.findViewById(R.id.browse_button).performClick();
        Dialog browser = ShadowDialog.getLatestDialog();
        assertTrue(browser.isShowing());
        assertEquals(app.getExternalFilesDir(null).getPath(), shadowOf(browser).getTitle().toString());
        // The parent row's label carries two trailing spaces and is matched exactly, and folders
        // are listed before files.
        assertEquals(Arrays.asList("..  ", "firmware", "readme.txt"), entries(browser));
        // Picking a folder lists its contents in the same dialog instead of closing it.
        pick(browser, "firmware");
        assertEquals(Arrays.asList("..  ", "CAACJS00-001-R01.dat", "FW.DAT"), entries(browser));
        String firmware = new File(firmwareDir, "CAACJS00-001-R01.dat").getAbsolutePath();
        pick(browser, "CAACJS00-001-R01.dat");
        // Picking a file closes the browser.
        assertFalse(browser.isShowing());

        assertEquals(firmware, ((TextView) screen.findViewById(R.id.FirmwareFileEditText)).getText().toString());
        View update = screen.findViewById(R.id.update_button);
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);

        // Index 0 is this test's only command, because the lists start empty for each test.
        Intent command = commands.get(0);
        assertEquals(AppConstants.processQueue, command.getStringExtra(AppConstants.event));
        assertEquals("S1", command.getStringExtra(AppConstants.serialNumber));
        assertEquals(firmware, command.getStringExtra(AppConstants.firmwareFile));
        // The queue copy shows the device's address mapped to UPDATE_FIRMWARE before the service
        // took it.
        assertEquals(Collections.singletonMap("00:11:22:33:44:01", PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE),
                queues.get(0).get(0));
        assertEquals("Firmware update submitted.", ((TextView) screen.findViewById(R.id.submitted_textview)).getText().toString());
        // After submission the update button is hidden so the same file is not sent twice.
        assertEquals(View.GONE, update.getVisibility());

        // Waits for the profile manager to receive the firmware profile carrying the scanner
        // serial and the chosen file path.
        DetailScreensTest.awaitProfile("rsm_update_scanner_firmware", "<parm name=\"SerialNumber\" value=\"S1\"/>",
                "<parm name=\"DatFile\" value=\"" + firmware + "\"/>");
    }

    @Test
    public void everyFirmwareScreenQueuesTheUpdateForItsDevice() {
        String firmware = new File(firmwareDir, "FW.DAT").getAbsolutePath();
        // Each row gives a device name, its id (an address, or the name itself for the last two),
        // and the screen class its firmware row must open.
        String[][] launchers = {
                {"DS2278 S1", "00:11:22:33:44:02", "DS2278FirmwareUpdateActivity"},
                {"DS8178 S1", "00:11:22:33:44:03", "DS8178FirmwareUpdateActivity"},
                {"LI3678 S1", "00:11:22:33:44:04", "LI3678FirmwareUpdateActivity"},
                {"RS507 S1", "00:11:22:33:44:05", "RS507FirmwareUpdateActivity"},
                {"RS5100 S1", "00:11:22:33:44:06", "RS5100FirmwareUpdateActivity"},
                {"RS6000 S1", "00:11:22:33:44:07", "RS6000FirmwareUpdateActivity"},
                {"rs5000", "rs5000", "RS5000FirmwareUpdateActivity"},
                {"USB_SSI_DS3608", "USB_SSI_DS3608", "RS5000FirmwareUpdateActivity"}};
        // The service is never started in this test; the command broadcasts and the queue copies
        // are still recorded.
        for (String[] launcher : launchers) {
            // Cleared each round so index 0 always belongs to the current screen.
            commands.clear();
            queues.clear();
            // The serial is derived from the id, e.g. "SN-00:11:22:33:44:02", so the expected
            // serial can be rebuilt from the row below.
            Activity screen = firmwareScreen(peripheral(launcher[0], launcher[1], "SN-" + launcher[1]));
            assertEquals(launcher[2], screen.getClass().getSimpleName());

            screen.findViewById(R.id.browse_button).performClick();
            Dialog browser = ShadowDialog.getLatestDialog();
            pick(browser, "firmware");
            pick(browser, "FW.DAT");
            screen.findViewById(R.id.update_button).performClick();
            confirm(DialogInterface.BUTTON_POSITIVE);

            // Exactly one command per screen; a second broadcast would mean a duplicate
            // submission.
            assertEquals(launcher[0], 1, commands.size());
            assertEquals(launcher[0], AppConstants.processQueue, commands.get(0).getStringExtra(AppConstants.event));
            assertEquals(launcher[0], firmware, commands.get(0).getStringExtra(AppConstants.firmwareFile));
            // the wired scanners' screen sends no serial: the update goes to the only scanner
            assertEquals(launcher[0], launcher[2].startsWith("RS5000") ? null : "SN-" + launcher[1],
                    commands.get(0).getStringExtra(AppConstants.serialNumber));
            assertEquals(launcher[0], Collections.singletonMap(launcher[1], PeripheralMonitorService.ProfileCommand.UPDATE_FIRMWARE),
                    queues.get(0).get(0));
            assertEquals(launcher[0], "Firmware update submitted.",
                    ((TextView) screen.findViewById(R.id.submitted_textview)).getText().toString());
        }
    }

    @Test
    public void everyFirmwareScreenKeepsTheChosenFileWhenRecreatedWithTheDialogOpen() {
        String firmware = new File(firmwareDir, "FW.DAT").getAbsolutePath();
        // Every device whose screen should restore the chosen file, given as name and id; the last
        // one's id equals its name.
        String[][] devices = {{"DS2278 S1", "00:11:22:33:44:12"}, {"DS3678 S1", "00:11:22:33:44:13"},
                {"DS8178 S1", "00:11:22:33:44:14"}, {"LI3678 S1", "00:11:22:33:44:15"}, {"RS507 S1", "00:11:22:33:44:16"},
                {"RS5100 S1", "00:11:22:33:44:17"}, {"RS6000 S1", "00:11:22:33:44:18"}, {"rs5000", "rs5000"}};
        for (String[] device : devices) {
            // Only commands is read in this loop, so queues is not cleared.
            commands.clear();
            Activity screen = firmwareScreen(peripheral(device[0], device[1], "SN-" + device[1]));
            screen.findViewById(R.id.browse_button).performClick();
            Dialog browser = ShadowDialog.getLatestDialog();
            pick(browser, "firmware");
            pick(browser, "FW.DAT");
            screen.findViewById(R.id.update_button).performClick();

            // a rotation while the confirm dialog is open: the dialog comes back and sends the chosen file
            screen.recreate();
            // Idling lets the recreated screen finish restoring before the dialog is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(device[0], ShadowAlertDialog.getLatestAlertDialog().isShowing());
            confirm(DialogInterface.BUTTON_POSITIVE);
            // The recreated screen must still hold the file chosen before the rotation, here
            // FW.DAT.
            assertEquals(device[0], firmware, commands.get(0).getStringExtra(AppConstants.firmwareFile));
        }
    }

    @Test
    public void onlyADatFileArmsTheUpdateAndDecliningSendsNothing() {
        Activity screen = firmwareScreen(peripheral("RS6000 S1", "00:11:22:33:44:08", "S8"));
        TextView path = screen.findViewById(R.id.FirmwareFileEditText);
        View update = screen.findViewById(R.id.update_button);

        screen.findViewById(R.id.browse_button).performClick();
        // A file without the firmware extension closes the browser but leaves the path empty and
        // the button hidden.
        pick(ShadowDialog.getLatestDialog(), "readme.txt");
        assertEquals("", path.getText().toString());
        assertEquals(View.GONE, update.getVisibility());

        screen.findViewById(R.id.browse_button).performClick();
        Dialog browser = ShadowDialog.getLatestDialog();
        pick(browser, "firmware");
        pick(browser, "FW.DAT");
        assertEquals(new File(firmwareDir, "FW.DAT").getAbsolutePath(), path.getText().toString());
        assertEquals(View.VISIBLE, update.getVisibility());

        update.performClick();
        // Declining must neither broadcast nor queue anything, and must leave the button armed for
        // another try.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(commands.isEmpty());
        assertFalse(PeripheralMonitorService.pendingCommands.toString().contains("UPDATE_FIRMWARE"));
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals("", ((TextView) screen.findViewById(R.id.submitted_textview)).getText().toString());
    }

    /** Classifies the connected device in the monitor service as its Bluetooth handler does. */
    private Peripheral peripheral(String name, String id, String serial) {
        // The per-device preferences file, named by the id, is cleared and then marked connected
        // with the serial. commit writes it synchronously, before the service classifies the
        // device.
        SharedPreferences.Editor prefs = app.getSharedPreferences(id, Context.MODE_PRIVATE).edit().clear()
                .putBoolean(AppConstants.connected, true).putString(AppConstants.serialNumber, serial);
        prefs.commit();
        service.updateConnectionLists(name, id, true);
        return PeripheralMonitorService.getPeripheral(id);
    }

    /** Opens the peripheral's detail screen as openDetail() does, then taps its firmware row. */
    @SuppressWarnings("unchecked")
    private Activity firmwareScreen(Peripheral peripheral) {
        // openDetail starts the screen through the app, so the intent is taken from the
        // started-activity queue and built by hand.
        peripheral.openDetail();
        Activity detail = build(shadowOf(app).getNextStartedActivity());
        ListView rows = detail.findViewById(R.id.ringScannerDetailView);
        // Every row whose value is "Update firmware" is clicked; there is no early exit.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((DetailItem) rows.getAdapter().getItem(i)).getValue().equals("Update firmware")) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        // Null here means no row matched or the click started nothing, which the assertion reports
        // with the peripheral's name.
        Intent firmware = shadowOf(app).getNextStartedActivity();
        assertTrue("firmware row of " + peripheral.getName(), firmware != null);
        return build(firmware);
    }

    /**
     * Turns a captured start intent into a live activity: it loads the class named by the
     * component, runs setup (create, start, resume) with that intent, and idles the main looper so
     * posted work completes.
     */
    @SuppressWarnings("unchecked")
    private static Activity build(Intent intent) {
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A missing class fails the test rather than being thrown as a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Relies on the browser's layout: the first child of the content view is a container whose
     * second child is the list.
     */
    private static ListView list(Dialog browser) {
        ViewGroup container = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        return (ListView) container.getChildAt(1);
    }

    /**
     * Reads the row labels straight from the adapter, in display order.
     */
    private static List<String> entries(Dialog browser) {
        ListView list = list(browser);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add((String) list.getAdapter().getItem(i));
        }
        return entries;
    }

    /**
     * Finds the row by its exact label, fails with the current listing if it is absent, then
     * clicks it and idles so the dialog's response is applied.
     */
    private static void pick(Dialog browser, String entry) {
        ListView list = list(browser);
        int position = entries(browser).indexOf(entry);
        assertTrue(entry + " in " + entries(browser), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The title check ensures the latest alert is the firmware confirmation and not some other
     * dialog before its button is pressed.
     */
    private static void confirm(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Firmware update", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each fixture file holds a short text; the tests only look at names and paths.
     */
    private static void write(File file) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("firmware");
        }
    }
}
