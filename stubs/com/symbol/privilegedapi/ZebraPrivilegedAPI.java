// Stand-in for the device's privileged identifier service, not the real one. Like the device's
// service once it has connected, it hands the API over after getInstance has returned: the
// callback's onInitialized is posted to the main thread (the app's InitTask waits for it). The
// answers come from the host: the Bluetooth adapter's address and the build's serial. After
// release() the getters throw.
package com.symbol.privilegedapi;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class ZebraPrivilegedAPI {

    private final ZebraPrivilegedCallback callback;
    private volatile boolean released;

    private ZebraPrivilegedAPI(ZebraPrivilegedCallback callback) {
        this.callback = callback;
    }

    public static ZebraPrivilegedAPI getInstance(Context context, ZebraPrivilegedCallback callback) {
        ZebraPrivilegedAPI api = new ZebraPrivilegedAPI(callback);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onInitialized(api));
        }
        return api;
    }

    public String getBluetoothAddress() {
        checkOpen();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getAddress();
    }

    @SuppressWarnings("deprecation")
    public String getDeviceID(DeviceIdentifiers identifier) {
        checkOpen();
        if (identifier == DeviceIdentifiers.SERIAL_NUMBER) {
            String serial = Build.getSerial();
            return serial != null ? serial : Build.SERIAL;
        }
        throw new IllegalArgumentException("Unknown identifier " + identifier);
    }

    public void release() {
        if (!released) {
            released = true;
            if (callback != null) {
                callback.onUninitialized(this);
            }
        }
    }

    private void checkOpen() {
        if (released) {
            throw new IllegalStateException("Privileged API released");
        }
    }
}
