/*
 * Represents a Bluetooth printer as a card-list peripheral. It builds its PeripheralCard once at
 * construction, and reads the connection flag and connection start time from the address-named
 * SharedPreferences file on every call, so card text follows whatever other components store
 * there. Instances travel as Parcelables; the Parcel constructor restores the fields and reopens
 * the preferences file. onResume refreshes the status text and then notifies the listener, and
 * openDetail starts PrinterDetailActivity with name, address and a device-type string. The static
 * isPrinterBonded checks the adapter's bonded devices without needing an instance.
 */
package com.symbol.devicecentral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Card-list entry for a Bluetooth printer. Connection state and start time are read from the
 * SharedPreferences file named by address. Values written there elsewhere show up here on the
 * next read.
 */
public class PrinterPeripheral extends Peripheral implements Parcelable {
    /**
     * Static and non-final, and the Parcel constructor overwrites it with the parcelled value, so
     * unparcelling any instance changes the tag used by every instance.
     */
    public static String logTag = "PrinterPeripheral";

    private String name;
    private String address;
    private PeripheralCard card;
    private int slot;
    private Context context;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private PeripheralListener listener;
    /**
     * Only the fallback for isConnected when the preferences file has no "connected" entry; no
     * method here assigns it after construction.
     */
    private boolean connected = false;

    /**
     * Reads name, address, flag, tag, card and slot in exactly the order writeToParcel writes
     * them; changing one side without the other corrupts every later field.
     */
    protected PrinterPeripheral(Parcel in) {
        super(in);
        name = in.readString();
        address = in.readString();
        connected = in.readByte() != 0;
        logTag = in.readString();
        card = in.readParcelable(getClass().getClassLoader());
        slot = in.readInt();
        // The context is not in the parcel; the application's opens the same prefs file.
        context = App.getAppContext();
        prefs = context.getSharedPreferences(address, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    public static final Creator<PrinterPeripheral> CREATOR = new Creator<PrinterPeripheral>() {
        @Override
        public PrinterPeripheral createFromParcel(Parcel in) {
            return new PrinterPeripheral(in);
        }

        @Override
        public PrinterPeripheral[] newArray(int size) {
            return new PrinterPeripheral[size];
        }
    };

    public PrinterPeripheral(String name, String address, Context context, int slot) {
        super(name, address, context);
        this.name = name;
        this.address = address;
        this.context = context;
        this.slot = slot;
        // getName returns name, so name must be assigned before the card is built here.
        card = new PeripheralCard(getName(), "", "", "", PeripheralType.PRINTER);
        prefs = context.getSharedPreferences(this.address, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * Returns true only when a bonded device's name equals deviceName exactly and its Bluetooth
     * device class is 1664. Devices with a null name are skipped, and any exception thrown inside
     * the loop, such as from getBluetoothClass, is printed and leads to false.
     */
    public static boolean isPrinterBonded(final String deviceName) {
        // find bluetooth devices in bondedDevices
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        try {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null) {
                    if (device.getName().equals(deviceName) &&
                            1664 == device.getBluetoothClass().getDeviceClass()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    void openDetail() {
        // FLAG_ACTIVITY_NEW_TASK is needed because context can be the application context set by
        // the Parcel constructor, and Android requires that flag to start an activity from a
        // non-activity context.
        Intent detailIntent = new Intent(context, getDetailActivity());
        detailIntent.putExtras(getDetailExtras());
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(detailIntent);
    }

    @Override
    void sendPage(Context context) {

    }

    @Override
    public void setListener(PeripheralListener listener) {
        this.listener = listener;
    }

    @Override
    PeripheralCard getCard() {
        return card;
    }

    @Override
    boolean isConnected() {
        // Reads the preferences value on each call, so a flag written elsewhere is seen at once;
        // the connected field only matters when the key is absent.
        return prefs.getBoolean("connected", connected);
    }

    @Override
    Class getDetailActivity() {
        return PrinterDetailActivity.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    Bundle getDetailExtras() {
        // deviceName carries the name (what getName returns), and macAddress the address
        // (what getAddress and getKey return).
        Bundle extras = new Bundle();
        extras.putString(AppConstants.deviceName, name);
        extras.putString(AppConstants.macAddress, address);
        extras.putString(AppConstants.deviceType, context.getString(R.string.device_type_bluetooth_printer));
        return extras;
    }

    @Override
    boolean hasPrimaryAction() {
        return false;
    }

    @Override
    boolean hasFixedAction() {
        return false;
    }

    @Override
    int getIndex() {
        return slot;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    String getConnectedDuration() {
        // A missing start time defaults to 0, so diff becomes the whole epoch time, hh is far
        // above 1000 and the result is "##:##:##". Example: diff 7,500,000 ms gives hh 2 and 125
        // total minutes, minus 120, so mm 5 and "02:05".
        Long connectionTime = prefs.getLong(AppConstants.connectionStartTime, 0);
        Long diff = System.currentTimeMillis() - connectionTime;

        long hh = TimeUnit.MILLISECONDS.toHours(diff);
        long mm = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(hh);

        String formatted;
        // For a non-negative diff mm is the remainder minutes, 0 to 59, so in practice hh alone
        // decides which branch runs.
        if (hh <= 1000 && mm <= 1000) {
            formatted = String.format("%02d:%02d", hh, mm);
        } else {
            formatted = "##:##:##";
        }
        return formatted;
    }

    @Override
    String getDetail() {
        // The card detail here is the stored battery serial, or null when none has been stored.
        return prefs.getString(AppConstants.batterySerial, null);
    }

    @Override
    int getIconResource() {
        return R.drawable.ic_devices_printer;
    }

    @Override
    public String getKey() {
        return address;
    }

    @Override
    void refreshCardText() {
        // The connected text is used only when the duration string is empty; otherwise the
        // formatted duration, including "##:##:##", becomes the status text.
        if (getConnectedDuration().equals("")) {
            card.setStatusText(context.getString(R.string.bluetooth_peripheral_connected_text));
        } else {
            card.setStatusText(getConnectedDuration());
        }
    }

    @Override
    public void notifyListener() {
        if (listener != null) {
            listener.onPeripheralUpdated(this);
        }
    }

    @Override
    void release() {

    }

    @Override
    void onPause() {
        PeripheralMonitorService.log(logTag, "Pause received at Peripheral Printer");
        // release has no body in this class, so a pause only logs.
        release();
    }

    @Override
    void onStop() {
        PeripheralMonitorService.log(logTag, "Stop received at Peripheral Printer");

    }

    @Override
    void onResume() {
        // isConnected reads preferences just for this log line; the card text is refreshed before
        // the listener is called so the listener sees the new status.
        PeripheralMonitorService.log(logTag, "Resume received at Peripheral Printer (isConnected:" + isConnected() + ")");

        refreshCardText();
        if (listener != null) {
            listener.onPeripheralUpdated(this);
        }
    }

    /**
     * Field order here must match the Parcel constructor. card must itself be Parcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeString(logTag);
        // The card is written with flags 0 and read back with this class's class loader in the
        // Parcel constructor.
        dest.writeParcelable(card, 0);
        dest.writeInt(slot);
    }
}
