/*
 * Represents a paired Bluetooth device with no device-specific features as a Peripheral card
 * entry. Connection state, connection start time and serial come from a SharedPreferences file
 * named after the device's MAC address, which this class only reads. onResume refreshes the card's
 * status text with the connected duration and then notifies the listener. openDetail starts
 * GenericBTDeviceDetailActivity with the name, address and type. The Parcel constructor reads
 * fields in the order writeToParcel writes them and rebuilds the context and preferences from the
 * application.
 */
package com.symbol.devicecentral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class GenericBtPeripheral extends Peripheral implements Parcelable {

    private String name;
    private String address;
    private Context context;
    private PeripheralListener listener;
    private PeripheralCard info;
    private int index;
    /**
     * Fallback for isConnected when the preference file has no "connected" key; in this class it
     * changes only when restored from a Parcel.
     */
    private boolean connected = false;
    /**
     * Static, yet written to and read from the parcel, so restoring any instance replaces the tag
     * shared by all instances.
     */
    public static String TAG = "GenericBTPeripheral";

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public GenericBtPeripheral(String name, String address, Context context, int index)
    {
        super(name,address,context);
        this.name = name;
        this.address = address;
        this.context = context;
        this.index = index;
        this.info = new PeripheralCard(getName(),"","","",PeripheralType.GENERIC);
        // One file per address, so every instance for the same device sees the same stored state.
        prefs = context.getSharedPreferences(this.address, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    @Override
    void openDetail() {
        Intent intent = new Intent(context, getDetailActivity());
        intent.putExtras(getDetailExtras());
        // Needed because the context may be the application rather than an activity, and starting
        // an activity from a non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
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
        return info;
    }

    @Override
    boolean isConnected() {
        // The stored value wins, and the field only supplies the default.
        return prefs.getBoolean("connected", this.connected);
    }


    @Override
    Class getDetailActivity() {
        return GenericBTDeviceDetailActivity.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    Bundle getDetailExtras() {
        Bundle bundle = new Bundle();
        bundle.putString(AppConstants.deviceName, this.name);
        bundle.putString(AppConstants.macAddress, this.address);

        bundle.putString(AppConstants.deviceType, context.getString(R.string.device_type_bluetooth_devices));
        return bundle;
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
        return index;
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

        // A missing start time defaults to 0, so the difference is the whole epoch time and the
        // hour limit returns the placeholder. Otherwise the result is hours plus the leftover
        // minutes: 5,400,000 ms gives 1 hour and 90 − 60 = 30 minutes, shown as "01:30".
        Long startTime = prefs.getLong(AppConstants.connectionStartTime,0);
        Long diff = System.currentTimeMillis() - startTime;
        long hours = TimeUnit.MILLISECONDS.toHours(diff);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(hours);
        if(hours > 1000 || minutes > 1000){
            return "##:##:##";
        }else {
            return String.format("%02d:%02d", hours, minutes);
        }
    }

    @Override
    String getDetail() {
        return prefs.getString(AppConstants.batterySerial,null);
    }

    @Override
    int getIconResource() {
        return R.drawable.ic_devices_bluetooth;
    }

    /**
     * Compares exact, case-sensitive bonded device names. Devices whose name is not known yet are
     * skipped, and an exception while looping is printed and treated as no match.
     */
    public static boolean isPairedWithName(String name)
    {
        // Check whether a bonded device has this name
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        try {
            for (BluetoothDevice device : pairedDevices)
            {
                if(device.getName()!=null) {
                    if (device.getName().equals(name))
                        return true;
                }
            }
        }catch(Exception e){

            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getKey() {
        return address;
    }

    /**
     * Only the status text is set for generic devices; the detail text is left as it was.
     */
    @Override
    void refreshCardText() {

        if(getConnectedDuration().equals("")){
            info.setStatusText(context.getString(R.string.bluetooth_peripheral_connected_text));
        }else {
            info.setStatusText(getConnectedDuration());
        }
    }

    @Override
    public void notifyListener() {
        if(listener!=null)
            listener.onPeripheralUpdated(this);
    }

    @Override
    void release() {

    }

    @Override
    void onPause() {
        PeripheralMonitorService.log(TAG, "Pause received at Peripheral Other BT device");

        // Release any resources.
        this.release();
    }

    @Override
    void onStop() {
        PeripheralMonitorService.log(TAG, "Stop received at Peripheral Other BT device");

    }

    @Override
    void onResume() {
        // Refreshing before notifying means the listener sees the updated status text.
        PeripheralMonitorService.log(TAG, "Resume received at Peripheral Other BT device (isConnected:"+isConnected()+")");

        // Update card text
        refreshCardText();


        // Update UI
        if(listener!=null)
            listener.onPeripheralUpdated(this);

    }

    protected GenericBtPeripheral(Parcel in) {
        // After the base class's share, fields are read in exactly the order writeToParcel writes
        // them: name, address, connected flag, tag, card, index.
        super(in);
        name = in.readString();
        address = in.readString();
        connected = in.readByte() != 0;
        TAG = in.readString();
        // The class loader lets the parcel find PeripheralCard's creator.
        info = in.readParcelable(getClass().getClassLoader());
        index = in.readInt();
        // The context is not in the parcel; the application's opens the same prefs file.
        context = App.getAppContext();
        prefs = context.getSharedPreferences(address, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }


    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<GenericBtPeripheral> CREATOR = new Parcelable.Creator<GenericBtPeripheral>() {
        @Override
        public GenericBtPeripheral createFromParcel(Parcel in) {
            return new GenericBtPeripheral(in);
        }

        @Override
        public GenericBtPeripheral[] newArray(int size) {
            return new GenericBtPeripheral[size];
        }
    };

    /**
     * Write order must stay in step with the Parcel constructor's read order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeString(TAG);
        dest.writeParcelable(info, 0);
        dest.writeInt(index);
    }
}
