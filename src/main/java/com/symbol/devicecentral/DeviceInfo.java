/*
 * Static helpers report the device's model, OS release, build display string, serial number and
 * Bluetooth address. The serial and Bluetooth lookups follow the same two steps: ask
 * PrivilegedApiHelper first, log any exception it throws, then call a public-API fallback when the
 * result is unusable. Neither lookup throws to the caller; a failure ends as an empty string or a
 * fallback value.
 */
package com.symbol.devicecentral;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import java.lang.reflect.Field;

public class DeviceInfo {
    private final static String logTag = DeviceInfo.class.getSimpleName();

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSerialNumber() {
        String serial = "";
        try {
            serial = PrivilegedApiHelper.getSerialNumber();
        } catch (Exception e) {
            PeripheralMonitorService.log(logTag, "retrieve Device serial number - " + e.getMessage());
        }
        // A privileged result that is null, empty or "unknown" in any casing triggers the
        // fallback, so an "UNKNOWN" reply still gets a second try.
        if ((serial == null) || serial.isEmpty() || serial.equalsIgnoreCase("unknown")) {
            serial = getSerialFallback();
        }
        return serial;
    }

    /**
     * Build.getSerial throws SecurityException when the app lacks the permission the platform
     * requires. That case and any other exception leave the result as an empty string, while a
     * null serial becomes "unknown".
     */
    protected static String getSerialFallback() {
        String serial = "";
        try {
            String buildSerial = Build.getSerial();
            serial = buildSerial != null ? buildSerial : "unknown";
        } catch (SecurityException se) {
            PeripheralMonitorService.log(logTag, "Error in retrieve Device serial number - " + se.getMessage());
        } catch (Exception e) {
            PeripheralMonitorService.log(logTag, "Generic Error in retrieve Device serial number - " + e.getMessage());
        }
        return serial;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getBuildDisplay() {
        return Build.DISPLAY;
    }

    public static String getBluetoothAddress() {
        String addr = "";
        try {
            addr = PrivilegedApiHelper.getBluetoothAddress();
        } catch (Exception e) {
            PeripheralMonitorService.log(logTag, "Error in bluetooth address " + e.getMessage());
        }
        // Only null or empty triggers the fallback; any other string from the helper is returned
        // as is.
        if ((addr == null || addr.isEmpty())) {
            addr = getBluetoothAddressFallback();
        }
        return addr;
    }

    // Reads the address through the adapter's hidden Bluetooth manager service
    protected static String getBluetoothAddressFallback() {
        String addr = "";
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                Field mServiceField = adapter.getClass().getDeclaredField("mService");
                if (mServiceField != null) {
                    mServiceField.setAccessible(true);
                    Object btManagerService = mServiceField.get(adapter);
                    if (btManagerService != null) {
                        addr = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
                    }
                }
            }
            // A null from getAddress becomes an empty string, and an exception leaves the initial
            // empty string, so this method never returns null.
            if (addr == null) {
                addr = "";
            }
        } catch (Exception e) {
            PeripheralMonitorService.log(logTag, "Error in bluetooth mac address " + e.getMessage());
        }
        return addr;
    }
}
