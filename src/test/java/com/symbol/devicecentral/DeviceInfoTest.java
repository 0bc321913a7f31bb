/*
 * Checks that the serial number and Bluetooth address reach callers through the privileged API
 * helper. With no API bound, the helper reports "unknown" while DeviceInfo falls back to the build
 * serial. Once the helper is initialised and the main looper idled, the helper and DeviceInfo both
 * return the shadowed values.
 */
package com.symbol.devicecentral;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void identifiersComeThroughThePrivilegedApi() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBuild.setSerial("DC123456");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:FF");
        // Clearing the static api puts the helper in its unbound state, whatever an earlier test
        // in the same JVM left there.
        PrivilegedApiHelper.api = null;
        assertEquals("unknown", PrivilegedApiHelper.getSerialNumber());
        // without the privileged API the serial falls back to the build's
        assertEquals("DC123456", DeviceInfo.getSerialNumber());

        // as the Scan & Pair tab starts it
        new PrivilegedApiHelper(RuntimeEnvironment.getApplication()).initialise();
        shadowOf(Looper.getMainLooper()).idle(); // the service hands the API over on the main thread

        assertEquals("DC123456", PrivilegedApiHelper.getSerialNumber());
        assertEquals("AA:BB:CC:DD:EE:FF", PrivilegedApiHelper.getBluetoothAddress());
        assertEquals("DC123456", DeviceInfo.getSerialNumber());
        assertEquals("AA:BB:CC:DD:EE:FF", DeviceInfo.getBluetoothAddress());
        // Releasing and nulling the static keeps the bound API from carrying over into later
        // tests.
        PrivilegedApiHelper.release();
        PrivilegedApiHelper.api = null;
    }
}
