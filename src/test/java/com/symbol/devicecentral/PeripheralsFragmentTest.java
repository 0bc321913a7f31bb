/*
 * The test launches the main activity host with two bonded devices and broadcasts an ACL connect
 * for the first one only. It then switches the bottom navigation to the peripherals tab and checks
 * the cards the list adapter builds. Static peripheral collections and the scan-and-pair manager
 * are reset before every launch, so each test starts from the same service state. The helpers read
 * cards by asking the adapter for a fresh view, and they read icons through the Robolectric shadow
 * of each drawable. A second test shows that a disconnect broadcast replaces the adapter instead
 * of updating it.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Peripherals tab (job 13): connected then disconnected cards, a tap opens the detail screen. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralsFragmentTest {

    private BluetoothDevice ring;
    private MainActivityHost host;

    @Before
    public void start() {
        // These collections are static, so they would otherwise carry devices from an earlier test
        // into the two-card count.
        PeripheralMonitorService.connectedPeripherals.clear();
        PeripheralMonitorService.disconnectedPeripherals.clear();
        // Nulling the static manager keeps a manager left by another test class out of this
        // launch.
        ScanAndPairFragment.scanAndPairManager = null;
        ring = device("00:11:22:33:44:01", "RS5100 ring");
        BluetoothDevice headset = device("00:11:22:33:44:02", "HS3100 headset");
        // Both devices are bonded before launch, but only the ring later gets a connect broadcast,
        // so the list holds one connected card and one disconnected card.
        host = MainActivityHost.launch(ring, headset);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED); // the system reports the ring scanner connected
        ((BottomNavigationView) host.findViewById(R.id.navigationView)).setSelectedItemId(R.id.action_peripheral);
        // Idling the main looper runs the navigation's fragment transaction before the tests read
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothDevice device(String mac, String name) {
        // The shadow lets the test set a name and bond state that a real adapter would only learn
        // from the radio.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    private void acl(String action) {
        // Every ACL broadcast names the ring as EXTRA_DEVICE, and idling afterwards lets the
        // receivers run before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, ring));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View card(int position) {
        ListView list = host.findViewById(R.id.peripherals_list);
        // Passing no recycled view makes the adapter build the card from its current data, even if
        // the card is not on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static int dot(View card) {
        // Returns the resource id the status dot's drawable was created from, so assertions can
        // compare it with ic_green or ic_red.
        return shadowOf(((ImageView) card.findViewById(R.id.peripheralConnectionIconView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void connectedAndDisconnectedCardsAndATapOpensTheDetailScreen() {
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof PeripheralsFragment);
        assertEquals(2, ((ListView) host.findViewById(R.id.peripherals_list)).getAdapter().getCount());
        View connected = card(0);
        // The title holds only the first word of the name set in start.
        assertEquals("RS5100", text(connected, R.id.peripheralTitle));
        assertEquals("00:00", text(connected, R.id.peripheralDetail1));
        assertEquals(R.drawable.ic_green, dot(connected));
        assertEquals(R.drawable.ic_ring_scanner_wireless_zebra,
                shadowOf(((ImageView) connected.findViewById(R.id.peripheralIconView)).getDrawable()).getCreatedFromResId());
        View disconnected = card(1);
        assertEquals("Disconnected", text(disconnected, R.id.peripheralDetail2));
        assertEquals(R.drawable.ic_red, dot(disconnected));

        // The click goes to the description text, not the whole card, and the started intent is
        // read back from the application shadow without being launched.
        connected.findViewById(R.id.peripheralDescriptionText).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RS5100DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen gets the ring's MAC and its shortened title as extras.
        assertEquals("00:11:22:33:44:01", detail.getStringExtra(AppConstants.macAddress));
        assertEquals("RS5100", detail.getStringExtra(AppConstants.deviceName));
    }

    @Test
    public void statusBroadcastRebuildsTheList() {
        // The adapter instance is kept so the test can show the list gets a new adapter, not a
        // mutated one.
        ListAdapter before = ((ListView) host.findViewById(R.id.peripherals_list)).getAdapter();
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED); // the service relays it as a status broadcast
        ListAdapter after = ((ListView) host.findViewById(R.id.peripherals_list)).getAdapter();
        assertNotSame(before, after);
        assertEquals(2, after.getCount());
        // After the disconnect both cards show red, and the ring stays at position 0.
        assertEquals(R.drawable.ic_red, dot(card(0)));
        assertEquals(R.drawable.ic_red, dot(card(1)));
    }
}
