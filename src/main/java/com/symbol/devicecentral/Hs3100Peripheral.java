/*
 * Models an HS3100 headset as a Peripheral card entry, with a live link to the Bluetooth headset
 * profile on top of state kept in a SharedPreferences file named after the MAC address. The
 * constructor asks for the HEADSET profile proxy. When the proxy arrives, serviceListener stores
 * it and a snapshot of connected devices, and sends the XHSTCAP vendor AT command through
 * sendAtCommand if any device is connected. refreshCardText builds the status from the connection
 * duration and the detail from stored battery charge and health, and re-sends XHSTCAP while no
 * firmware version is stored.
 */
package com.symbol.devicecentral;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class Hs3100Peripheral extends Peripheral implements Parcelable {

    /**
     * Initialized before the constructor body runs, which needs it for getProfileProxy.
     */
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A snapshot taken once when the proxy connects; it is null before that and is not refreshed
     * later in this class.
     */
    List<BluetoothDevice> connectedDevices ;

    private String name;
    private String address;
    private Context context;
    private PeripheralListener listener;
    private PeripheralCard info;
    private int index;
    /**
     * Set only by serviceListener; it is null before the proxy arrives and after the service
     * disconnects.
     */
    private BluetoothHeadset headset;
    private boolean connected = false;
    public static String TAG = "HS3100Peripheral";

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    public Hs3100Peripheral(String name, String address, Context context, int index)
    {
        super(name,address,context);
        // Any name containing "HS3100" is shortened to exactly that, so "HS3100 12345" becomes
        // "HS3100"; the check is case-sensitive.
        if(name.contains("HS3100")){
            this.name = "HS3100";
        }else {
            this.name = name;
        }
        this.address = address;
        this.context = context;
        this.index = index;
        // Built after the name is normalized, so the card shows the short name.
        this.info = new PeripheralCard(getName(),"","","",PeripheralType.HEADSET);

        prefs = context.getSharedPreferences(this.address, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Asynchronous: the proxy arrives later through serviceListener, so sendAtCommand cannot
        // be used until then.
        bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
    }

    @Override
    void openDetail() {
        Intent intent = new Intent(context, getDetailActivity());
        intent.putExtras(getDetailExtras());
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

    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                headset = (BluetoothHeadset) proxy;
                connectedDevices = headset.getConnectedDevices();
                // Headset details are requested as soon as the proxy arrives. sendAtCommand picks
                // out the HS3100 itself, so other connected headsets are passed over.
                if(connectedDevices.size()!=0){
                    sendAtCommand("XHSTCAP");
                }
            }
        }
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                // Only the proxy is cleared, and connectedDevices keeps its last snapshot.
                headset = null;
            }
        }
    };



    /**
     * Requires the proxy to be connected. Sends the command with the "+ANDROID" vendor code to the
     * first connected device whose name contains "HS3100"; a device whose name is not known yet is
     * skipped. Returns the headset call's result, or
     * false when no such device exists or the call throws IllegalArgumentException.
     */
    public boolean sendAtCommand(String command){
        //TODO -- consider handling multiple connected HS3100 devices (only 1 is handled currently)
        for(BluetoothDevice device:connectedDevices){
            String deviceName = device.getName();
            if(deviceName != null && deviceName.contains("HS3100")) {
                try {
                    PeripheralMonitorService.log(TAG, "Sending AT Command: " + command );
                    // The result reports whether the headset stack sent the code, not whether the
                    // device answered.
                    return headset.sendVendorSpecificResultCode(device, "+ANDROID", command);
                } catch (IllegalArgumentException e) {
                    //Bluetooth Headset profile failure
                    PeripheralMonitorService.log(TAG, context.getString(R.string.failed_to_send_at_command_message));
                }
                // Reached only after a failure; the loop stops at the first matching device
                // instead of trying another HS3100.
                break;
            }
        }
        return false;
    }

    /**
     * Substring match that is case-sensitive: "hs3100" does not match, nor does a name not known
     * yet (null).
     */
    public static boolean isHs3100Name(String name)
    {
        if(name != null && name.contains("HS3100")){
            PeripheralMonitorService.log(TAG, "Peripheral is an HS3100" );
            return true;
        }
        return false;
    }

    @Override
    boolean isConnected() {
        // The stored value wins, and the field only supplies the default.
        return prefs.getBoolean("connected", this.connected);
    }


    @Override
    Class getDetailActivity() {
        return HS3100DetailActivity.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every stored value defaults to "", so a field the device has not reported yet shows empty on
     * the detail screen. Battery health is read from the batteryHealthStatus preference but passed
     * under the batteryHealth key.
     */
    @Override
    Bundle getDetailExtras() {
        Bundle bundle = new Bundle();
        bundle.putString(AppConstants.deviceName, this.name);
        bundle.putString(AppConstants.macAddress, this.address);
        bundle.putString(AppConstants.batteryCharge, prefs.getString(AppConstants.batteryCharge,""));
        bundle.putString(AppConstants.batterySerial, prefs.getString(AppConstants.batterySerial,""));
        bundle.putString(AppConstants.batteryManufactureDate, prefs.getString(AppConstants.batteryManufactureDate,""));
        bundle.putString(AppConstants.batteryHealth, prefs.getString(AppConstants.batteryHealthStatus,""));
        bundle.putString(AppConstants.batteryManufactureDate, prefs.getString(AppConstants.batteryManufactureDate,""));

        bundle.putString(AppConstants.deviceType, context.getString(R.string.device_type_bluetooth_headset));
        bundle.putString(AppConstants.manufacturer, context.getString(R.string.device_manufacture_name));
        bundle.putString(AppConstants.model, "HS3100");
        bundle.putString(AppConstants.serialNumber, prefs.getString(AppConstants.serialNumber,""));
        bundle.putString(AppConstants.firmwareVersion, prefs.getString(AppConstants.firmwareVersion,""));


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

        // Same calculation as the generic peripheral: a missing start time of 0 gives the
        // placeholder, and 5,400,000 ms gives "01:30".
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
        return R.drawable.ic_headset_zebra;
    }

    @Override
    public String getKey() {
        return address;
    }

    @Override
    void refreshCardText() {

        if(getConnectedDuration().equals("")){
            info.setStatusText(context.getString(R.string.bluetooth_peripheral_connected_text));
        }else {
            info.setStatusText(getConnectedDuration());
        }
        // Both charge and health must be stored before any detail shows. With charge "85" the text
        // reads "<charge label>: 85% <health label>: <health>"; otherwise the detail is cleared.
        if(prefs.getString(AppConstants.batteryCharge,null)!=null && prefs.getString(AppConstants.batteryHealthStatus,null)!=null) {
            String chargeLabel = context.getString(R.string.device_detail_label_battery_charge);
            String healthLabel = context.getString(R.string.peripheral_detail_label_battery_health);

            info.setDetailText(chargeLabel
                    + ": " + prefs.getString(AppConstants.batteryCharge, null) + "% " + healthLabel + ": " + prefs.getString(AppConstants.batteryHealthStatus, null));
        }else {
            info.setDetailText("");
        }

        try {
            // An empty firmware version means the headset details have not come back yet, so
            // XHSTCAP is sent again on each refresh until the version is stored. Nothing is sent
            // before the proxy has set connectedDevices.
            if (prefs.getString(AppConstants.firmwareVersion, "").equals("") == true) {
                if (connectedDevices != null) {
                    if(connectedDevices.size()!=0) {
                        sendAtCommand("XHSTCAP");
                        PeripheralMonitorService.log(TAG, "Firmware Version not populated, sending Headset Detail Request (XHSTCAP)");
                    }else{
                        PeripheralMonitorService.log(TAG, "Unable to send (XHSTCAP) Headset device list empty");
                    }
                }
            }

        }catch(Exception e){
            Log.e(TAG,e.getMessage());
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
        PeripheralMonitorService.log(TAG, "Pause received at Peripheral Headset");

        // Release any resources.
        this.release();
    }

    @Override
    void onStop() {
        PeripheralMonitorService.log(TAG, "Stop received at Peripheral Headset");

    }

    @Override
    void onResume() {
        // Refreshing before notifying means the listener sees the updated status and battery text.
        PeripheralMonitorService.log(TAG, "Resume received at Peripheral Headset (isConnected:"+isConnected()+")");

        // Update Progress of Battery
        refreshCardText();

        // Update UI
        if(listener!=null)
            listener.onPeripheralUpdated(this);

    }

    /**
     * A restored copy never requests the headset proxy, so headset and connectedDevices stay null
     * and its refreshCardText skips the XHSTCAP request.
     */
    protected Hs3100Peripheral(Parcel in) {
        super(in);
        name = in.readString();
        address = in.readString();
        connected = in.readByte() != 0;
        // TAG is static, so reading it here replaces the tag for every instance.
        TAG = in.readString();
        info = in.readParcelable(getClass().getClassLoader());
        index = in.readInt();
        // The context is not in the parcel; the application's opens the same prefs file.
        context = App.getAppContext();
        prefs = context.getSharedPreferences(address, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }


    public static final Parcelable.Creator<Hs3100Peripheral> CREATOR = new Parcelable.Creator<Hs3100Peripheral>() {
        @Override
        public Hs3100Peripheral createFromParcel(Parcel in) {
            return new Hs3100Peripheral(in);
        }

        @Override
        public Hs3100Peripheral[] newArray(int size) {
            return new Hs3100Peripheral[size];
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
