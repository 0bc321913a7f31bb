/*
 * Checks that the device tab fills its read-only fields from Build values and from the sticky
 * ACTION_BATTERY_CHANGED extras. The serial is set and the battery broadcast sent before the host
 * launches, because the tab reads both when its view is created; the tab is then selected and the
 * looper idled so the fragment exists before its EditTexts are read.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** My Device tab (job 14): the device's identity and the battery details of the battery broadcast. */
@RunWith(RobolectricTestRunner.class)
public class MyDeviceTabTest {

    /**
     * Reads an EditText from the host's current view tree; an id that is not in the shown layout
     * throws a NullPointerException rather than failing an assert.
     */
    private static String text(MainActivityHost host, int id) {
        return ((EditText) host.findViewById(id)).getText().toString();
    }

    @Test
    public void myDeviceTabShowsDeviceAndBatteryDetails() {
        ShadowBuild.setSerial("S19283");
        // The system keeps the last battery broadcast sticky; the tab reads it when created.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra("partnumber", "BT-000314")
                .putExtra("serialnumber", "T1234").putExtra("mfd", "2023-04-05"));
        MainActivityHost host = MainActivityHost.launch();

        ((BottomNavigationView) host.findViewById(R.id.navigationView)).setSelectedItemId(R.id.action_device);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof BatteryInfoFragment);
        assertEquals(Build.MODEL, text(host, R.id.deviceModelEditText));
        assertEquals("S19283", text(host, R.id.deviceSNEditText));
        assertEquals(Build.VERSION.RELEASE, text(host, R.id.deviceOSEditText));
        assertEquals(Build.DISPLAY, text(host, R.id.deviceBuildEditText));
        // Level 87 is shown as 87.0, so the tab renders the level as a floating-point value, not
        // as the raw int extra.
        assertEquals("87.0", text(host, R.id.batteryLevelEditText));
        assertEquals("BT-000314", text(host, R.id.batteryPNEditText));
        assertEquals("T1234", text(host, R.id.batterySNEditText));
        assertEquals("2023-04-05", text(host, R.id.batteryMFDEditText));
    }
}
