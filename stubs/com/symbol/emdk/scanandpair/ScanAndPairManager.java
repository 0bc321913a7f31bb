// Stand-in for the device scanner SDK's (EMDK) scan-and-pair manager, not the real one. It does
// not scan: scanAndPair bonds config.bluetoothInfo.macAddress (with or without colons, as the SDK
// takes it) through the host's Bluetooth adapter and scanAndUnpair removes that bond. Both return
// at once and report their states to the status listeners on the main Looper (pair: DISCOVERING,
// then PAIRED or ERROR; unpair: UNPAIRED or ERROR). Under Robolectric idle the main looper to
// deliver them.
package com.symbol.emdk.scanandpair;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScanAndPairManager {

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    public ScanAndPairConfig config = new ScanAndPairConfig();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();

    public ScanAndPairManager(Context context) {
        this.context = context;
    }

    public void addStatusListener(StatusListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Called when the EMDK manager releases this feature: no more reports. */
    public void release() {
        listeners.clear();
    }

    /**
     * The pin argument is never used here, and config.alwaysScan, notificationType and scanInfo
     * are never read, whereas the SDK pairs with the given pin and acts on those settings.
     */
    public ScanAndPairResults scanAndPair(String pin) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final String mac = normalise(config.bluetoothInfo.macAddress);
        ScanAndPairResults refused = refusal(adapter, mac);
        if (refused != null) {
            return refused;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                report(StatusData.ScanAndPairStates.DISCOVERING, ScanAndPairResults.SUCCESS);
                try {
                    final BluetoothDevice device = adapter.getRemoteDevice(mac);
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        report(StatusData.ScanAndPairStates.PAIRED, ScanAndPairResults.SUCCESS);
                    } else if (!device.createBond()) {
                        report(StatusData.ScanAndPairStates.ERROR, ScanAndPairResults.FAILURE);
                    } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        report(StatusData.ScanAndPairStates.PAIRED, ScanAndPairResults.SUCCESS);
                    } else {
                        // Bonding goes on: wait for the adapter to say how it ended.
                        context.registerReceiver(new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context ctx, Intent intent) {
                                BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                                if (changed == null || !mac.equalsIgnoreCase(changed.getAddress()) || state == BluetoothDevice.BOND_BONDING) {
                                    return;
                                }
                                ctx.unregisterReceiver(this);
                                if (state == BluetoothDevice.BOND_BONDED) {
                                    report(StatusData.ScanAndPairStates.PAIRED, ScanAndPairResults.SUCCESS);
                                } else {
                                    report(StatusData.ScanAndPairStates.ERROR, ScanAndPairResults.FAILURE);
                                }
                            }
                        }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                    }
                } catch (Exception e) {
                    report(StatusData.ScanAndPairStates.ERROR, ScanAndPairResults.FAILURE);
                }
            }
        });
        return ScanAndPairResults.SUCCESS;
    }

    public ScanAndPairResults scanAndUnpair() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final String mac = normalise(config.bluetoothInfo.macAddress);
        ScanAndPairResults refused = refusal(adapter, mac);
        if (refused != null) {
            return refused;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean removed;
                try {
                    BluetoothDevice device = adapter.getRemoteDevice(mac);
                    // removeBond is hidden from apps; the SDK reaches it with the device's privileges.
                    removed = (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(device);
                } catch (Exception e) {
                    removed = false;
                }
                if (removed) {
                    report(StatusData.ScanAndPairStates.UNPAIRED, ScanAndPairResults.SUCCESS);
                } else {
                    report(StatusData.ScanAndPairStates.ERROR, ScanAndPairResults.FAILURE);
                }
            }
        });
        return ScanAndPairResults.SUCCESS;
    }

    /** Why nothing can be paired or unpaired: Bluetooth off, or no valid MAC; null when both are fine. */
    private static ScanAndPairResults refusal(BluetoothAdapter adapter, String mac) {
        if (adapter == null || !adapter.isEnabled()) {
            return ScanAndPairResults.BLUETOOTH_NOT_ENABLED;
        }
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return ScanAndPairResults.FAILURE;
        }
        return null;
    }

    /** Upper case with colons, as the SDK bonds it: "0011223344aa" gives "00:11:22:33:44:AA". */
    private static String normalise(String macAddress) {
        if (macAddress == null) {
            return null;
        }
        String mac = macAddress.trim().toUpperCase();
        return mac.matches("[0-9A-F]{12}") ? mac.replaceAll("(..)(?!$)", "$1:") : mac;
    }

    private void report(StatusData.ScanAndPairStates state, ScanAndPairResults result) {
        StatusData statusData = new StatusData(state, result);
        for (StatusListener listener : listeners) {
            listener.onStatus(statusData);
        }
    }
}
