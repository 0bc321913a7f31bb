/*
 * Builds PeripheralMonitorService with Robolectric's ServiceController and feeds it the broadcasts
 * it listens for: ACL connect and disconnect, bond and class changes, adapter state, scanner
 * status and enumeration results, and vendor headset events. The results are read from the static
 * connectedPeripherals and disconnectedPeripherals maps, per-address SharedPreferences, posted
 * notifications and the local status broadcasts. Every test starts from resetServiceState plus a
 * LocalBroadcastManager listener that records each status intent in order, and teardown destroys
 * the service and drops that manager so its receivers do not reach the next test. Devices come
 * from the shadow adapter, and bonding is modelled by one shared set pushed to setBondedDevices.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Boot start, the monitor service's start and binding, and its Bluetooth, DataWedge and headset
 * events. Tests begin behind the trust check: OnBootReceiver.onReceive ends the process here.
 */
@RunWith(RobolectricTestRunner.class)
public class PeripheralMonitorServiceTest {
    /**
     * The action the service's headset receiver is registered for; sendHeadsetEvent builds every
     * headset intent around it.
     */
    private static final String HEADSET_EVENT = "android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT";

    private Application app;
    private BluetoothAdapter adapter;
    /**
     * Grows across device() calls, so each setBondedDevices call republishes every device bonded
     * so far, not only the newest.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    /**
     * Every status intent the service sent locally during this test, oldest first.
     */
    private final List<Intent> statusEvents = new ArrayList<>();
    /**
     * Left null by tests that never start the service; a test that destroys the service itself
     * nulls it so teardown does not destroy it twice.
     */
    private ServiceController<PeripheralMonitorService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resetServiceState(app);
        LicenseTieringClient.licensed = true;
        ScanAndPairFragment.autoUnpair = true;
        ProfileManager.reset();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Registered on the current manager, which stopService discards, so this listener lives
        // for one test only.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statusEvents.add(intent);
            }
        }, new IntentFilter(PeripheralMonitorService.statusEventAction));
    }

    @After
    public void tearDown() {
        stopService(controller);
        LicenseTieringClient.licensed = true;
    }

    /** Destroys the service and drops its LocalBroadcastManager. */
    static void stopService(ServiceController<PeripheralMonitorService> controller) {
        if (controller != null) {
            controller.destroy();
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Grants Bluetooth, runs AsyncTasks on the calling thread and forgets earlier tests' peripherals, queue and EMDK. */
    static void resetServiceState(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT);
        // ProfileCommandTask runs on the calling thread, its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These maps and the command queue are static and outlive a destroyed service, so they are
        // cleared; notifier and emdkManager are nulled so each start has to set them again.
        PeripheralMonitorService.connectedPeripherals.clear();
        PeripheralMonitorService.disconnectedPeripherals.clear();
        PeripheralMonitorService.pendingCommands.clear();
        PeripheralMonitorService.notifier = null;
        PeripheralMonitorService.emdkManager = null;
    }

    /**
     * Start id 1 with no flags; the idle lets work the service posts during create and start
     * finish before the caller looks.
     */
    private PeripheralMonitorService startService() {
        controller = Robolectric.buildService(PeripheralMonitorService.class).create().startCommand(0, 1);
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unbonded devices only get a name. Whether an unbonded device is listed on connect depends on
     * its type: the unbonded RS6000 below is listed, while an unbonded RS507 or an unknown name is
     * not.
     */
    private BluetoothDevice device(String address, String name, boolean isBonded) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        if (isBonded) {
            bonded.add(device);
            shadowOf(adapter).setBondedDevices(bonded);
        }
        return device;
    }

    /**
     * Broadcasts sent on the application are delivered through the main looper, so each send idles
     * before returning.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private void send(String action, BluetoothDevice device) {
        send(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private NotificationManager notifications() {
        return (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Throws if no status was sent; callers use it only after an event that announces.
     */
    private Intent lastStatus() {
        return statusEvents.get(statusEvents.size() - 1);
    }

    @Test
    public void bootStartStartsTheMonitorServiceInTheForeground() {
        // The shadow ActivityManager lists no running services yet, so the check is false.
        assertFalse(OnBootReceiver.isServiceRunning(app, PeripheralMonitorService.class.getName()));

        // Here the start is only recorded, not run, so the service is built by hand from the
        // recorded intent.
        OnBootReceiver.startMonitorService(app);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PeripheralMonitorService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(PeripheralMonitorService.class, started).create().startCommand(0, 1);
        // Foreground id 1 shows the start command put the service in the foreground, as a boot
        // start needs.
        assertEquals(1, shadowOf(controller.get()).getLastForegroundNotificationId());
        // Once the shadow ActivityManager lists one running entry with the started component,
        // isServiceRunning reports true.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        assertTrue(OnBootReceiver.isServiceRunning(app, PeripheralMonitorService.class.getName()));
    }

    @Test
    public void serviceStartsBindsOpensEmdkAndRegistersItsReceivers() {
        PeripheralMonitorService service = startService();

        // The binder hands back the very service instance, which is how bound clients reach it.
        PeripheralMonitorService.LocalBinder binder = (PeripheralMonitorService.LocalBinder) service.onBind(new Intent(app, PeripheralMonitorService.class));
        assertSame(service, binder.getService());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(PeripheralMonitorService.emdkManager);
        assertNotNull(service.profileManager);
        // Each action must have at least one receiver on the application after start; the assert
        // message names any that is missing.
        for (String action : new String[]{BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothAdapter.ACTION_STATE_CHANGED,
                HEADSET_EVENT, "com.symbol.datawedge.api.NOTIFICATION_ACTION", "com.symbol.datawedge.api.RESULT_ACTION",
                "com.zebra.bluetooth.bqr.proximity", Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_FOREGROUND}) {
            assertTrue(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
        // Scans every broadcast the app sent for the registration extra addressed to the scanner
        // service's package; |= keeps the flag true once any match is found.
        boolean registeredWithDataWedge = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            registeredWithDataWedge |= sent.hasExtra("com.symbol.datawedge.api.REGISTER_FOR_NOTIFICATION")
                    && "com.symbol.datawedge".equals(sent.getPackage());
        }
        assertTrue(registeredWithDataWedge);
    }

    @Test
    public void repeatedStartsKeepOneProximityReceiverAndDestroyAfterABackgroundSwitchStopsTheTimer() {
        PeripheralMonitorService service = startService();
        // A second start command must not register the proximity receiver again, so exactly one
        // remains.
        controller.startCommand(0, 2);
        idle();
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.zebra.bluetooth.bqr.proximity")).size());

        send(new Intent(Intent.ACTION_USER_BACKGROUND));
        // The private scheduler is read before destroy so the same executor can be checked once
        // the service is gone.
        ScheduledExecutorService scheduler = ReflectionHelpers.getField(service, "scheduler");
        ServiceController<PeripheralMonitorService> started = controller;
        // Nulled so tearDown does not destroy the service a second time.
        controller = null;
        started.destroy();

        assertTrue(scheduler.isShutdown());
    }

    @Test
    public void refreshTickRunsOnTheMainThreadWhereTheReceiversChangeTheLists() throws InterruptedException {
        // Synchronized because the notifier may be called from any thread, and which thread it is
        // is what the test checks.
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        // Records the calling thread instead of posting a notification.
        PeripheralMonitorService.notifier = new PeripheralNotifier(app) {
            @Override
            public void showNotification(Peripheral peripheral, boolean isNew) {
                threads.add(Thread.currentThread());
            }
        };
        // Seeded before start so the first refresh tick has a connected peripheral to notify
        // about.
        PeripheralMonitorService.connectedPeripherals.put("00:00:00:00:00:0B", new GenericBtPeripheral("Speaker", "00:00:00:00:00:0B", app, 101));
        startService();
        // The tick runs on a timer, so the test polls up to 100 times at 50 ms, about 5 s, idling
        // each round so a tick posted to the main looper can run.
        for (int i = 0; i < 100 && threads.isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        // A busy machine may let more than one tick in before the test looks; each must be on the main thread.
        assertFalse(threads.isEmpty());
        // Iterates a copy because a late tick may still append to the list.
        for (Thread thread : new ArrayList<>(threads)) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void aNewDeviceAfterARestartGetsAnIdNoStoredDeviceHolds() {
        ProfileManager.attachScanner("S1", null);
        // The counter starts at 200 while address :01 is stored with 201. Reconnecting :01 keeps
        // its stored 201; the next id after 200 would be 201, already held, so the expected 202
        // for :02 shows new ids skip any stored id.
        ReflectionHelpers.setStaticField(PeripheralMonitorService.class, "rs6000NotificationId", 200);
        app.getSharedPreferences("NOTIFICATION_PREF", Context.MODE_PRIVATE).edit().putInt("00:00:00:00:00:01", 201).commit();
        startService();

        send(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:00:00:00:00:01", "RS6000 A", true));
        send(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:00:00:00:00:02", "RS6000 B", true));

        assertEquals(201, PeripheralMonitorService.connectedPeripherals.get("00:00:00:00:00:01").getIndex());
        assertEquals(202, PeripheralMonitorService.connectedPeripherals.get("00:00:00:00:00:02").getIndex());
    }

    @Test
    public void bluetoothConnectAndDisconnectMoveThePeripheralAndAnnounceIt() {
        ProfileManager.attachScanner("S1", null);
        startService();
        String address = "00:11:22:33:44:55";
        BluetoothDevice scanner = device(address, "RS6000 1234", false);
        // Per-device state lives in a prefs file named after the address.
        SharedPreferences prefs = app.getSharedPreferences(address, Context.MODE_PRIVATE);

        send(BluetoothDevice.ACTION_ACL_CONNECTED, scanner);

        Peripheral peripheral = PeripheralMonitorService.connectedPeripherals.get(address);
        assertTrue(peripheral instanceof RS6000RingScannerPeripheral);
        assertTrue(prefs.getBoolean(AppConstants.connected, false));
        assertTrue(prefs.getLong(AppConstants.connectionStartTime, 0) > 0);
        // The connect status is the first event this test records, carrying the connection and the
        // address.
        assertEquals("connected", statusEvents.get(0).getStringExtra(AppConstants.connection));
        assertEquals(address, statusEvents.get(0).getStringExtra(AppConstants.macAddress));
        // 30017 is the id the peripheral notification is posted under; the same id is checked for
        // removal after disconnect.
        assertNotNull(shadowOf(notifications()).getNotification(30017));

        // Disconnect moves the same object into disconnectedPeripherals, clears connected and
        // resets the start time to 0.
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, scanner);

        assertSame(peripheral, PeripheralMonitorService.disconnectedPeripherals.get(address));
        assertFalse(PeripheralMonitorService.connectedPeripherals.containsKey(address));
        assertFalse(prefs.getBoolean(AppConstants.connected, true));
        assertEquals(0, prefs.getLong(AppConstants.connectionStartTime, -1));
        assertEquals("disconnected", lastStatus().getStringExtra(AppConstants.connection));
        assertNull(shadowOf(notifications()).getNotification(30017));
    }

    @Test
    public void noPeripheralNotificationWhileUnlicensed() {
        ProfileManager.attachScanner("S1", null);
        startService();
        // Turned off after start: the service runs and still lists the connected peripheral, but
        // posts no notification for it.
        LicenseTieringClient.licensed = false;

        send(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:55", "RS6000 1234", false));

        assertTrue(PeripheralMonitorService.connectedPeripherals.containsKey("00:11:22:33:44:55"));
        assertNull(shadowOf(notifications()).getNotification(30017));
    }

    @Test
    public void connectingDevicesAreSortedIntoTheirTypes() {
        ProfileManager.attachScanner("S1", null);
        startService();
        // BluetoothClass has no public constructor, so reflection builds one from this raw value
        // and the printer is expected to be typed from it.
        BluetoothDevice printer = device("00:00:00:00:00:09", "ZQ520", true);
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 1664)));
        // Rows are address, name and expected peripheral class; every row is bonded.
        Object[][] expected = {
                {"00:00:00:00:00:01", "RS6000 A", RS6000RingScannerPeripheral.class},
                {"00:00:00:00:00:02", "RS5100 B", RS5100RingScannerPeripheral.class},
                {"00:00:00:00:00:03", "RS507 C", RS507Peripheral.class},
                {"00:00:00:00:00:04", "LI3678 D", LI3678Peripheral.class},
                {"00:00:00:00:00:05", "DS3678 E", DS3678Peripheral.class},
                {"00:00:00:00:00:06", "DS2278 F", DS2278Peripheral.class},
                {"00:00:00:00:00:07", "DS8178 G", DS8178Peripheral.class},
                {"00:00:00:00:00:08", "HS3100 H", Hs3100Peripheral.class},
                {"00:00:00:00:00:09", "ZQ520", PrinterPeripheral.class},
                {"60:C7:98:00:00:0A", "Card reader", PaymentPeripheral.class},
                {"00:00:00:00:00:0B", "Speaker", GenericBtPeripheral.class},
        };
        for (Object[] row : expected) {
            send(BluetoothDevice.ACTION_ACL_CONNECTED, device((String) row[0], (String) row[1], true));
        }
        // Unbonded and with an unrecognised name, so it must not be listed.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:00:00:00:00:0C", "Stranger", false));

        for (Object[] row : expected) {
            // The name is the assert message, so a failure names the misclassified device.
            assertEquals((String) row[1], row[2], PeripheralMonitorService.connectedPeripherals.get(row[0]).getClass());
        }
        assertNull(PeripheralMonitorService.getPeripheral("00:00:00:00:00:0C"));
    }

    @Test
    public void bondAndClassChangedEventsUpdateTheLists() {
        ProfileManager.attachScanner("S1", null);
        startService();
        String address = "00:00:00:00:00:03";
        BluetoothDevice ring = device(address, "RS507 C", false);

        // An unbonded RS507 connecting is not listed; it appears only after the bond completes.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, ring);
        assertNull(PeripheralMonitorService.getPeripheral(address));

        // The device joins the bonded set before the bond broadcast, as the system would order
        // them.
        bonded.add(ring);
        shadowOf(adapter).setBondedDevices(bonded);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, ring)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        // BOND_BONDED lists it as connected and sends a refresh status rather than a connected
        // one.
        assertTrue(PeripheralMonitorService.connectedPeripherals.get(address) instanceof RS507Peripheral);
        assertEquals(PeripheralMonitorService.statusEventAction, lastStatus().getAction());
        assertEquals(AppConstants.refresh, lastStatus().getStringExtra(AppConstants.action));

        // BOND_NONE removes it from both maps and deletes its connected pref.
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, ring)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        assertNull(PeripheralMonitorService.getPeripheral(address));
        assertFalse(app.getSharedPreferences(address, Context.MODE_PRIVATE).contains(AppConstants.connected));

        BluetoothDevice printer = device("00:00:00:00:00:09", "ZQ520", true);
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 1664)));
        // A class change on a bonded printer that never connected lists it as disconnected, with
        // the type its class gives.
        send(BluetoothDevice.ACTION_CLASS_CHANGED, printer);
        assertTrue(PeripheralMonitorService.disconnectedPeripherals.get("00:00:00:00:00:09") instanceof PrinterPeripheral);
    }

    @Test
    public void adapterOffEmptiesTheListsAndOnReloadsTheBondedDevices() {
        ProfileManager.attachScanner("S1", null);
        // One bonded device is marked connected before start and the other is only bonded, so
        // start sorts them into the two maps.
        shadowOf(device("00:00:00:00:00:01", "RS6000 A", true)).setConnected(true);
        device("00:00:00:00:00:0B", "Speaker", true);
        startService();
        assertTrue(PeripheralMonitorService.connectedPeripherals.get("00:00:00:00:00:01") instanceof RS6000RingScannerPeripheral);
        assertTrue(PeripheralMonitorService.disconnectedPeripherals.get("00:00:00:00:00:0B") instanceof GenericBtPeripheral);

        // STATE_OFF empties both maps, removes stored connection state and sends a refresh.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));

        assertTrue(PeripheralMonitorService.connectedPeripherals.isEmpty());
        assertTrue(PeripheralMonitorService.disconnectedPeripherals.isEmpty());
        assertFalse(app.getSharedPreferences("00:00:00:00:00:01", Context.MODE_PRIVATE).contains(AppConstants.connected));
        assertEquals(AppConstants.refresh, lastStatus().getStringExtra(AppConstants.action));

        // STATE_ON reloads the bonded devices and rebuilds the same split as at start.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

        assertTrue(PeripheralMonitorService.connectedPeripherals.get("00:00:00:00:00:01") instanceof RS6000RingScannerPeripheral);
        assertTrue(PeripheralMonitorService.disconnectedPeripherals.get("00:00:00:00:00:0B") instanceof GenericBtPeripheral);
    }

    /**
     * One scanner entry with the keys an enumeration result carries: name, connection state, index
     * and identifier.
     */
    private static Bundle scanner(String name, boolean connected, int index, String identifier) {
        Bundle scanner = new Bundle();
        scanner.putString("SCANNER_NAME", name);
        scanner.putBoolean("SCANNER_CONNECTION_STATE", connected);
        scanner.putInt("SCANNER_INDEX", index);
        scanner.putString("SCANNER_IDENTIFIER", identifier);
        return scanner;
    }

    /**
     * Wraps the entries as the ArrayList<Bundle> extra of a result intent, the form in which the
     * service reads an enumeration reply.
     */
    private void sendEnumeration(Bundle... scanners) {
        ArrayList<Bundle> list = new ArrayList<>();
        Collections.addAll(list, scanners);
        send(new Intent("com.symbol.datawedge.api.RESULT_ACTION")
                .putParcelableArrayListExtra("com.symbol.datawedge.api.RESULT_ENUMERATE_SCANNERS", list));
    }

    @Test
    public void wiredScannersReportedByDataWedgeAreListed() {
        ProfileManager.attachScanner("S1", null);
        startService();
        Bundle status = new Bundle();
        status.putString("NOTIFICATION_TYPE", "SCANNER_STATUS");
        status.putString("STATUS", "CONNECTED");

        // A scanner status notification makes the service request an enumeration; the newest
        // broadcast the app sent must be that request, addressed to the scanner service's package.
        send(new Intent("com.symbol.datawedge.api.NOTIFICATION_ACTION").putExtra("com.symbol.datawedge.api.NOTIFICATION", status));

        Intent enumerate = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertTrue(enumerate.hasExtra("com.symbol.datawedge.api.ENUMERATE_SCANNERS"));
        assertEquals("com.symbol.datawedge", enumerate.getPackage());

        // Three connected entries; each identifier becomes its map key, and the internal camera
        // must not be listed.
        sendEnumeration(scanner("RS5000", true, 2, "PLUGABLE_SSI_RS5000"), scanner("DS3608", true, 3, "USB_SSI_DS3608"),
                scanner("Camera", true, 0, "INTERNAL_CAMERA"));

        Peripheral rs5000 = PeripheralMonitorService.connectedPeripherals.get("PLUGABLE_SSI_RS5000");
        assertTrue(rs5000 instanceof CordedScannerPeripheral);
        assertEquals("RS5000", rs5000.getName());
        assertEquals("DS3608", PeripheralMonitorService.connectedPeripherals.get("USB_SSI_DS3608").getName());
        assertNull(PeripheralMonitorService.getPeripheral("INTERNAL_CAMERA"));
        // The first recorded event is the first scanner's connected status, since nothing was
        // announced earlier in this test.
        assertEquals("connected", statusEvents.get(0).getStringExtra(AppConstants.connection));

        // A later enumeration reporting RS5000 as not connected removes it and announces a
        // disconnect keyed by its identifier.
        sendEnumeration(scanner("RS5000", false, 2, "PLUGABLE_SSI_RS5000"));

        assertFalse(PeripheralMonitorService.connectedPeripherals.containsKey("PLUGABLE_SSI_RS5000"));
        assertEquals("disconnected", lastStatus().getStringExtra(AppConstants.connection));
        assertEquals("PLUGABLE_SSI_RS5000", lastStatus().getStringExtra(AppConstants.macAddress));
    }

    /**
     * Vendor events carry the company-id category and an Object[] payload whose first element
     * names the event and whose rest are its values.
     */
    private void sendHeadsetEvent(BluetoothDevice headset, Object... args) {
        Intent event = new Intent(HEADSET_EVENT);
        event.addCategory("android.bluetooth.headset.intent.category.companyid.224");
        event.putExtra(BluetoothDevice.EXTRA_DEVICE, headset);
        event.putExtra("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS", args);
        send(event);
    }

    @Test
    public void headsetVendorEventsFillTheHeadsetCardAndDetails() {
        startService();
        String address = "00:00:00:00:00:08";
        BluetoothDevice headset = device(address, "HS3100 H", true);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, headset);

        // The capability event supplies the firmware and serial checked below.
        sendHeadsetEvent(headset, "XHSTCAP", "HSFW-1.2", "3", "HS-SN-1");
        // The health event carries 90, the battery serial and an int manufacture date, which comes
        // back as the string 20190101.
        sendHeadsetEvent(headset, "XHSTBATSOH", 90, "BAT-1", 20190101);
        sendHeadsetEvent(headset, "XHSTBATSOC", 75, "BAT-1");

        Peripheral peripheral = PeripheralMonitorService.connectedPeripherals.get(address);
        peripheral.refreshCardText();
        assertEquals(app.getString(R.string.device_detail_label_battery_charge) + ": 75% "
                        + app.getString(R.string.peripheral_detail_label_battery_health) + ": " + app.getString(R.string.hs3100_health_status_good),
                peripheral.getCard().getDetail2());
        Bundle extras = peripheral.getDetailExtras();
        assertEquals("HSFW-1.2", extras.getString(AppConstants.firmwareVersion));
        assertEquals("HS-SN-1", extras.getString(AppConstants.serialNumber));
        assertEquals("75", extras.getString(AppConstants.batteryCharge));
        assertEquals("BAT-1", extras.getString(AppConstants.batterySerial));
        assertEquals("20190101", extras.getString(AppConstants.batteryManufactureDate));
        assertEquals(app.getString(R.string.hs3100_health_status_good), extras.getString(AppConstants.batteryHealth));

        // A second health event with 80 and no date flips health to replace, so 90 maps to good
        // and 80 to replace.
        sendHeadsetEvent(headset, "XHSTBATSOH", 80, "BAT-1");
        assertEquals(app.getString(R.string.hs3100_health_status_replace), peripheral.getDetailExtras().getString(AppConstants.batteryHealth));
    }

    @Test
    public void headsetConnectedBeforeTheServiceStartsIsListedAsConnected() {
        BluetoothDevice device = device("00:00:00:00:00:08", "HS3100 H", true);
        // BluetoothHeadset has no public constructor, so a shadow instance is created and
        // installed as the adapter's headset proxy.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        // No ACL broadcast is sent: the connected state must come from the proxy's connected list
        // read during start.
        startService();

        assertTrue(PeripheralMonitorService.connectedPeripherals.get("00:00:00:00:00:08") instanceof Hs3100Peripheral);
        assertTrue(app.getSharedPreferences("00:00:00:00:00:08", Context.MODE_PRIVATE).getBoolean(AppConstants.connected, false));
    }

    @Test
    public void headsetWhoseProxyListsAnUnnamedDeviceIsListed() {
        BluetoothDevice device = device("00:00:00:00:00:08", "HS3100 H", true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The proxy reports a different, unnamed device; the later ACL connect for the named
        // headset must still list it.
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:00:00:00:00:09"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        startService();

        send(BluetoothDevice.ACTION_ACL_CONNECTED, device);
        assertTrue(PeripheralMonitorService.connectedPeripherals.get("00:00:00:00:00:08") instanceof Hs3100Peripheral);
    }

    @Test
    public void peripheralsRebuiltFromAParcelReadTheirPrefs() {
        // Prefs files named after each address are written first, so the copies read as connected
        // and the RS5000 gets serial S9.
        app.getSharedPreferences("PRN-1", Context.MODE_PRIVATE).edit().putBoolean(AppConstants.connected, true).commit();
        app.getSharedPreferences("PLUGABLE_SSI_RS5000", Context.MODE_PRIVATE).edit()
                .putBoolean(AppConstants.connected, true).putString(AppConstants.serialNumber, "S9").commit();
        for (Peripheral original : new Peripheral[] {new PrinterPeripheral("Printer", "PRN-1", app, 1),
                new RS5000Peripheral("rs5000", "PLUGABLE_SSI_RS5000", app, 2)}) {
            Parcel parcel = Parcel.obtain();
            // writeParcelable records the concrete class, so readParcelable rebuilds the same
            // subclass through this test's class loader.
            parcel.writeParcelable(original, 0);
            parcel.setDataPosition(0);
            Peripheral copy = parcel.readParcelable(getClass().getClassLoader());

            // True only because the address's prefs say connected; the copy takes nothing else
            // from the original.
            assertTrue(copy.isConnected());
            Bundle extras = original.getDetailExtras();
            // Every detail key of the original must have the same value in the copy.
            for (String key : extras.keySet()) {
                assertEquals(extras.get(key), copy.getDetailExtras().get(key));
            }
        }
    }
}
