/*
 * The test launches MainActivityHost on the Scan & Pair tab and pairs devices three ways: by a
 * typed MAC, by a scanned barcode delivered as a broadcast, and by the unpair button on a card. It
 * checks bond states, snackbars, alerts, the progress dialog and the paired list. The list follows
 * the system's bonded set and bond-state broadcast, so systemBonded updates the adapter shadow and
 * sends the broadcast after each bond. Static fields on PeripheralMonitorService and
 * ScanAndPairFragment outlive a test, so reset clears them before every launch. The last tests
 * cover the same-class pairing preference and the MAC syntax rule in MediaFileUtils.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.symbol.emdk.scanandpair.ScanAndPairResults;
import com.symbol.emdk.scanandpair.StatusData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Scan & Pair tab (job 11), hosted behind the trust check by MainActivityHost. The stand-in
 * scan-and-pair manager bonds through Robolectric's adapter; the system's bond-state broadcast,
 * which Robolectric does not send, is sent by the test as the system would after a bond.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanAndPairFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        PeripheralMonitorService.connectedPeripherals.clear();
        PeripheralMonitorService.disconnectedPeripherals.clear();
        PeripheralMonitorService.emdkManager = null;
        ScanAndPairFragment.emdkManager = null;
        ScanAndPairFragment.scanAndPairManager = null;
        // autoUnpair goes back to true before each test, so a test that changes it cannot affect
        // the next one.
        ScanAndPairFragment.autoUnpair = true;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A remote device of the given name that Robolectric lets bond (bonded already if asked). */
    private static BluetoothDevice device(String mac, String name, boolean bonded) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // setCreatedBond(true) lets createBond succeed on this shadow device, whereas a device
        // fetched without it, like the refusing one below, stays at BOND_NONE.
        shadowOf(device).setCreatedBond(true);
        if (bonded) shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** What the system does once a bond ends: the bonded list and the bond-state broadcast. */
    private void systemBonded(BluetoothDevice device, BluetoothDevice... alsoBonded) {
        // setBondedDevices replaces the whole set, so devices that are already bonded must be
        // included or they would seem to vanish.
        java.util.Set<BluetoothDevice> set = new java.util.HashSet<>(java.util.Arrays.asList(alsoBonded));
        set.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(set);
        // The broadcast is sent after the bonded set is updated, so a receiver that rereads the
        // set sees the new device.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
    }

    private static ScanAndPairFragment shownFragment(MainActivityHost host) {
        return (ScanAndPairFragment) host.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private static String cardTitle(MainActivityHost host, int position) {
        ListView list = host.findViewById(R.id.paired_peripherals_list);
        // Passing no recycled view makes the adapter build the card from its current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.peripheralTitle))
                .getText().toString();
    }

    @Test
    public void typedMacPairsAndThePairedListShowsTheNewCard() {
        MainActivityHost host = MainActivityHost.launch();
        BluetoothDevice ring = device("00:11:22:33:44:55", "RS5100 ring", false);
        assertTrue(shownFragment(host) instanceof ScanAndPairFragment);

        EditText input = host.findViewById(R.id.input_mac_friendly);
        input.performClick();
        input.setText("00:11:22:33:44:55");
        host.findViewById(R.id.only_pair).performClick();
        idle();
        // After idling, the typed MAC is bonded and the result appears as a snackbar rather than
        // an alert, which is why the text view id comes from the Material library.
        assertEquals(BluetoothDevice.BOND_BONDED, ring.getBondState());
        TextView status = host.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Bluetooth device paired", status.getText().toString());

        // The paired list gains the card only after the system's broadcast, and its title keeps
        // only the first word of the device name.
        systemBonded(ring);
        ListView list = host.findViewById(R.id.paired_peripherals_list);
        assertEquals(1, list.getAdapter().getCount());
        // For example, the name "RS5100 ring" shows as "RS5100".
        assertEquals("RS5100", cardTitle(host, 0));
    }

    @Test
    public void invalidMacAndFailedBondShowTheirAlerts() {
        MainActivityHost host = MainActivityHost.launch();
        EditText input = host.findViewById(R.id.input_mac_friendly);
        input.performClick();
        // Five groups fail the MAC check, so the alert shows before any bond is tried, and its
        // positive button dismisses it.
        input.setText("00:11:22:33:44");
        host.findViewById(R.id.only_pair).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("ERROR: MAC Address is not valid,  Please enter valid MAC address",
                shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A device that refuses to bond: the stand-in reports ERROR and the fragment alerts it.
        BluetoothDevice refusing = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        // Advancing the clock one second stops the second click from being dropped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // past the click debounce
        input.performClick();
        input.setText("00:11:22:33:44:77");
        host.findViewById(R.id.only_pair).performClick();
        idle();
        // This device never got setCreatedBond, so the bond fails and the fragment alerts the
        // ERROR.
        assertEquals(BluetoothDevice.BOND_NONE, refusing.getBondState());
        assertEquals("Device Central", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The message is a newline followed by the state and result names.
        assertEquals("\nERROR: FAILURE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void errorStatusOnTheSdkThreadIsAlerted() throws Exception {
        MainActivityHost host = MainActivityHost.launch();
        // Reflection builds the status object that the SDK would normally hand over, using the
        // declared constructor made accessible.
        java.lang.reflect.Constructor<StatusData> status = StatusData.class.getDeclaredConstructor(
                StatusData.ScanAndPairStates.class, ScanAndPairResults.class);
        status.setAccessible(true);
        StatusData error = status.newInstance(StatusData.ScanAndPairStates.ERROR, ScanAndPairResults.FAILURE);
        // A one-element array lets the lambda pass a Throwable back to the test thread.
        Throwable[] thrown = {null};
        // The device's SDK reports status on its own thread.
        Thread sdk = new Thread(() -> {
            try {
                // onStatus runs off the main thread, and anything it throws is kept so the test
                // can show nothing was thrown.
                shownFragment(host).onStatus(error);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        sdk.start();
        sdk.join();
        // The alert appears only after joining the thread and then idling the main looper, so the
        // fragment shows it from the main thread.
        idle();
        // A null here means onStatus returned normally on the foreign thread.
        assertNull(thrown[0]);
        assertEquals("\nERROR: FAILURE", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void scannedBarcodePairsTheScannedMac() {
        MainActivityHost host = MainActivityHost.launch();
        BluetoothDevice ring = device("00:11:22:33:44:AA", "RS5100 ring", false);

        host.findViewById(R.id.scanandpair).performClick();
        // The scan button sends a soft scan trigger, found among all the broadcasts the
        // application sent by that extra.
        Intent trigger = shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .filter(i -> i.hasExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER")).findFirst().get();
        assertEquals("com.symbol.datawedge.api.ACTION", trigger.getAction());
        assertEquals("TOGGLE_SCANNING", trigger.getStringExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER"));

        // DataWedge delivers the scan with the action and data key the profile sets up.
        app.sendBroadcast(new Intent(app.getString(R.string.activity_intent_filter_action))
                .putExtra(app.getString(R.string.datawedge_intent_key_data), "0011223344AA"));
        // The scanned data has no colons, a form isMacAddress accepts, and after idling the
        // matching device is bonded.
        idle();
        assertEquals(BluetoothDevice.BOND_BONDED, ring.getBondState());
        // The progress shown while pairing is gone once the stand-in reports PAIRED.
        android.app.ProgressDialog progress = (android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog
                .getShownDialogs().stream().filter(d -> d instanceof android.app.ProgressDialog).findFirst().get();
        // The progress dialog is found among all dialogs ever shown, including dismissed ones, so
        // the test can check both its message and that it was dismissed.
        assertEquals("Pairing the Bluetooth device...", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
    }

    @Test
    public void cardUnpairButtonUnpairsAfterTheConfirm() {
        BluetoothDevice ring = device("00:11:22:33:44:55", "RS5100 ring", true);
        MainActivityHost host = MainActivityHost.launch(ring);
        ListView list = host.findViewById(R.id.paired_peripherals_list);
        assertEquals("RS5100", cardTitle(host, 0));
        // The same card view serves both clicks, so its button still works after the first dialog
        // closes.
        android.view.View card = list.getAdapter().getView(0, null, list);

        card.findViewById(R.id.unpair_button).performClick();
        // The negative button cancels the confirm, and the bond is left in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(BluetoothDevice.BOND_BONDED, ring.getBondState());

        card.findViewById(R.id.unpair_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm names the card's shortened title.
        assertEquals("Are you sure unpair device RS5100 ?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Only the positive button removes the bond.
        assertEquals(BluetoothDevice.BOND_NONE, ring.getBondState());

        // The system's bond-state broadcast makes the service forget it, and the list follows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new java.util.HashSet<>());
        // The bonded set is emptied first, then the broadcast reports BOND_NONE, after which the
        // list has no cards.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ring)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        idle();
        assertEquals(0, ((ListView) host.findViewById(R.id.paired_peripherals_list)).getAdapter().getCount());
    }

    /** Pairs a second RS5100 by typing its MAC while an older RS5100 and a headset are paired. */
    private BluetoothDevice[] pairSecondRingScanner() {
        // The older and newer devices share the first word of their names, while the headset's
        // differs.
        BluetoothDevice older = device("00:11:22:33:44:01", "RS5100 old", true);
        BluetoothDevice headset = device("00:11:22:33:44:02", "HS3100 headset", true);
        BluetoothDevice newer = device("00:11:22:33:44:03", "RS5100 new", false);
        // The newer device is not passed to launch, so only the older two are known as bonded at
        // start.
        MainActivityHost host = MainActivityHost.launch(older, headset);
        EditText input = host.findViewById(R.id.input_mac_friendly);
        input.performClick();
        input.setText("00:11:22:33:44:03");
        host.findViewById(R.id.only_pair).performClick();
        idle();
        // The newer device is reported bonded together with the older two, since setBondedDevices
        // replaces the whole set.
        systemBonded(newer, older, headset);
        return new BluetoothDevice[]{older, headset, newer};
    }

    @Test
    public void withoutMultiplePairingOfAClassPairingASecondUnpairsTheOlder() {
        // The preference is written before launch under its literal key, so pairing reads it as
        // off.
        app.getSharedPreferences(AppConstants.deviceCentralConfig, Context.MODE_PRIVATE).edit()
                .putBoolean("allowMultipleDevicePairingOfSameClass", false).commit();
        BluetoothDevice[] d = pairSecondRingScanner();
        // With the preference off, the older device of the same class is unbonded, while the
        // headset, whose first name word differs, keeps its bond.
        assertEquals(BluetoothDevice.BOND_NONE, d[0].getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, d[1].getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, d[2].getBondState());
    }

    @Test
    public void withMultiplePairingAllowedByDefaultTheOlderStaysPaired() {
        // No preference is written here, so the default allows several devices of one class to
        // stay paired.
        BluetoothDevice[] d = pairSecondRingScanner();
        assertEquals(BluetoothDevice.BOND_BONDED, d[0].getBondState());
        assertEquals(BluetoothDevice.BOND_BONDED, d[2].getBondState());
    }

    @Test
    public void macValidationRule() {
        // Accepted forms are six colon-separated hex pairs, or twelve hex digits with no
        // separators, in either letter case.
        assertTrue(MediaFileUtils.isMacAddress("00:11:22:33:44:55"));
        assertTrue(MediaFileUtils.isMacAddress("001122334455"));
        assertTrue(MediaFileUtils.isMacAddress("aa:BB:cc:DD:ee:FF"));
        assertFalse(MediaFileUtils.isMacAddress(null));
        assertFalse(MediaFileUtils.isMacAddress(""));
        // Rejected inputs include dashes, five or seven groups, a non-hex digit, a leading space,
        // null and the empty string.
        assertFalse(MediaFileUtils.isMacAddress("00-11-22-33-44-55"));
        assertFalse(MediaFileUtils.isMacAddress("00:11:22:33:44"));
        assertFalse(MediaFileUtils.isMacAddress("00:11:22:33:44:55:66"));
        assertFalse(MediaFileUtils.isMacAddress("00:11:22:33:44:5G"));
        assertFalse(MediaFileUtils.isMacAddress(" 00:11:22:33:44:55"));
    }
}
