/*
 * Represents one Bluetooth ring scanner whose name contains RS5100 as a card in the peripheral
 * list. Connection, battery and identity values are not kept in the object. They are read from a
 * SharedPreferences file named after the device id, which this class only reads. refreshCardText
 * turns those values into the card's status and detail text, and onResume refreshes the card and
 * then notifies the listener. Paging goes through PeripheralMonitorService: the page command is
 * pushed onto the service's shared queue, then a broadcast asks the service to process it.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class RS5100RingScannerPeripheral extends Peripheral implements Parcelable {

    /**
     * Either the context given to the public constructor or, after unparcelling, the application
     * context; it is used for strings, prefs and starting the detail activity.
     */
    private Context context;
    /**
     * Serves as both key and address of the peripheral, and also names its SharedPreferences file.
     */
    private String deviceId;
    /**
     * Set to "RS5100" only when the given name contains that text; otherwise it stays null and
     * getName returns null.
     */
    private String modelName;
    /**
     * Default for isConnected when the prefs file has no connected key; it is false unless a
     * parcel carried true.
     */
    private boolean connected = false;
    private int index;

    private PeripheralCard commandCard;
    SharedPreferences prefs;
    /**
     * Optional; notifyListener does nothing while it is null.
     */
    private PeripheralListener listener;

    public static String TAG = "RS5100Peripheral";

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Context and prefs are not
     * parcelled; the application context opens the same prefs file.
     */
    protected RS5100RingScannerPeripheral(Parcel in) {
        super(in);
        modelName = in.readString();
        deviceId = in.readString();
        connected = in.readByte() != 0;
        commandCard = in.readParcelable(getClass().getClassLoader());
        index = in.readInt();
        context = App.getAppContext();
        prefs = context.getSharedPreferences(deviceId, Context.MODE_PRIVATE);
    }

    /**
     * Android's Parcelable machinery looks up this field to rebuild instances and typed arrays
     * from a Parcel.
     */
    public static final Creator<RS5100RingScannerPeripheral> CREATOR = new Creator<RS5100RingScannerPeripheral>() {
        @Override
        public RS5100RingScannerPeripheral createFromParcel(Parcel in) {
            return new RS5100RingScannerPeripheral(in);
        }

        @Override
        public RS5100RingScannerPeripheral[] newArray(int size) {
            return new RS5100RingScannerPeripheral[size];
        }
    };

    /**
     * modelName is assigned before the card is built because the card title comes from getName,
     * which returns modelName.
     */
    public RS5100RingScannerPeripheral(String name, String id, Context context, int index){
        super(name, id, context);
        if (name.contains("RS5100")) modelName = "RS5100";
        deviceId = id;
        this.context = context;
        this.index = index;
        this.commandCard = new PeripheralCard(getName(), "", "", context.getString(R.string.rs6000_page_command_text), PeripheralType.BLUETOOTH_RING_SCANNER);

        this.prefs = context.getSharedPreferences(deviceId, Context.MODE_PRIVATE);

    }

    @Override
    public void setListener(PeripheralListener listener) {
        this.listener = listener;
    }

    /**
     * Matches RS5100 anywhere in the name, case-sensitively; a null name throws
     * NullPointerException. Only a match is logged.
     */
    public static boolean isRs5100Peripheral(String name){
        if(name.contains("RS5100")){
            PeripheralMonitorService.log(TAG, "Peripheral is an RS5100");
            return true;
        } else {
            return false;
        }
    }

    /**
     * The one-entry map ties the PAGE command to this device's key so the service knows which
     * peripheral to page. The command is pushed before the broadcast, so the queue already holds
     * it when the processQueue event arrives.
     */
    @Override
    void sendPage(Context context) {

        HashMap<String, PeripheralMonitorService.ProfileCommand> command = new HashMap<String, PeripheralMonitorService.ProfileCommand>();
        command.put(getKey(),PeripheralMonitorService.ProfileCommand.PAGE);
        PeripheralMonitorService.pendingCommands.push(command);
        Intent commandEvent = new Intent(PeripheralMonitorService.commandEventAction);
        commandEvent.putExtra(AppConstants.event, AppConstants.processQueue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(commandEvent);
        Toast.makeText(context,  context.getString(R.string.page_sent_toast_message), Toast.LENGTH_SHORT).show();
        PeripheralMonitorService.log(TAG, context.getString(R.string.page_sent_toast_message));
    }

    @Override
    void release(){

    }

    @Override
    Class getDetailActivity() {
        return RS5100DetailActivity.class;
    }

    /**
     * Splits the time since the stored connection start into whole hours and leftover minutes. For
     * example, a 9,000,000 ms difference gives 2 hours and 150 - 120 = 30 minutes, formatted as
     * 02:30. With no stored start time the default 0 makes the difference the whole time since the
     * epoch, so hours exceed 1000 and an empty string is returned.
     */
    @Override
    String getConnectedDuration() {
        Long startTime = prefs.getLong(AppConstants.connectionStartTime, 0);
        Long diff = (System.currentTimeMillis() - startTime);
        Long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
        Long diffMins = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(diffHours);
        String results = "";
        // For a non-negative difference the minutes stay between 0 and 59, so in practice only the
        // hours test trips; the empty result tells refreshCardText to show the generic connected
        // text.
        if(diffHours > 1000 || diffMins > 1000){

        } else {
            results = String.format("%02d:%02d",diffHours, diffMins);
        }
        return results;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    void onPause() {
        PeripheralMonitorService.log(TAG, "Pause received at Peripheral Ring Scanner");
    }

    @Override
    void onStop() {
        PeripheralMonitorService.log(TAG, "Stop received at Peripheral Ring Scanner");
    }

    @Override
    void onResume() {
        PeripheralMonitorService.log(TAG, "Resume received at RS5100 Peripheral (isConnected:" + isConnected() + ")");
        // The card is refreshed before notifying so the listener sees the updated status and
        // battery text.
        refreshCardText();
        notifyListener();
    }

    @Override
    boolean isConnected() {
        // Looks up the prefs file by deviceId on each call; a stored connected flag overrides the
        // field, which only serves as the default.
        SharedPreferences prefs = context.getSharedPreferences(deviceId, Context.MODE_PRIVATE);
        return  prefs.getBoolean(AppConstants.connected, connected);
    }

    @Override
    PeripheralCard getCard() {
        return commandCard;
    }

    /**
     * Status text is the HH:MM duration or, when that is empty, the generic connected string.
     * Detail text shows charge and health when both are stored, charge alone when only charge is
     * stored, and stays unchanged when no charge is stored.
     */
    @Override
    void refreshCardText() {
        String msg;
        String duration = getConnectedDuration();
        if (duration.equals("")) {
            msg = context.getString(R.string.bluetooth_peripheral_connected_text);
        } else {
            msg = getConnectedDuration();
        }
        commandCard.setStatusText(msg);
        if ((prefs.getString(AppConstants.batteryLevelPercent, null) != null)
                && (prefs.getString(AppConstants.batteryHealthStatus, null) != null)){
           commandCard.setDetailText(context.getString(R.string.device_detail_label_battery_charge) + ": "
                    + prefs.getString(AppConstants.batteryLevelPercent, null) + "% "
                    + context.getString(R.string.peripheral_detail_label_battery_health) + ": " +
                    prefs.getString(AppConstants.batteryHealthStatus, null));
        } else if(prefs.getString(AppConstants.batteryLevelPercent, null) != null) {
            commandCard.setDetailText(context.getString(R.string.device_detail_label_battery_charge) + ": "
            + prefs.getString(AppConstants.batteryLevelPercent, null) + "%");
        }
    }

    @Override
    public void notifyListener() {
        if (listener != null) listener.onPeripheralUpdated(this);
    }

    @Override
    public String getName() { return modelName; }

    @Override
    public String getAddress() {
        return deviceId;
    }

    /**
     * Same value as getAddress; it keys the pending command in sendPage.
     */
    @Override
    public String getKey() {
        return deviceId;
    }

    @Override
    int getIconResource() { return R.drawable.ic_ring_scanner_wireless_zebra; }

    /**
     * Returns the notification id given at construction.
     */
    @Override
    int getIndex() { return  index; }

    @Override
    boolean hasFixedAction() { return false; }

    @Override
    boolean hasPrimaryAction() {
        if(MediaFileUtils.isPrimaryUser(context)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any field added here needs a read at the same position in the Parcel constructor. The
     * listener is not written, so an unparcelled copy has none until setListener is called.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(modelName);
        dest.writeString(deviceId);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeParcelable(commandCard, 0);
        dest.writeInt(index);
    }

    @Override
    Bundle getDetailExtras() {
        Bundle extras = new Bundle();
        extras.putString(AppConstants.deviceName, modelName);
        extras.putString(AppConstants.manufactureDate, prefs.getString(AppConstants.manufactureDate, ""));
        extras.putString(AppConstants.firmwareVersion, prefs.getString(AppConstants.firmwareVersion, ""));
        extras.putString(AppConstants.deviceClass, prefs.getString(AppConstants.deviceClass, ""));
        extras.putString(AppConstants.serviceDate, prefs.getString(AppConstants.serviceDate, ""));
        extras.putString(AppConstants.serialNumber, prefs.getString(AppConstants.serialNumber, ""));
        extras.putString(AppConstants.macAddress, deviceId);
        extras.putString(AppConstants.batteryPercentChargeMah, prefs.getString(AppConstants.batteryPercentChargeMah, ""));
        extras.putString(AppConstants.batteryDecommissionThresholdPercent, prefs.getString(AppConstants.batteryDecommissionThresholdPercent, ""));
        extras.putString(AppConstants.batteryVoltageMv, prefs.getString(AppConstants.batteryVoltageMv, ""));
        extras.putString(AppConstants.batteryTechnology, prefs.getString(AppConstants.batteryTechnology, ""));
        extras.putString(AppConstants.batteryManufactureDate, prefs.getString(AppConstants.batteryManufactureDate, ""));
        extras.putString(AppConstants.batteryHealthStatus, prefs.getString(AppConstants.batteryHealthStatus, ""));
        extras.putString(AppConstants.batteryHealthPercent, prefs.getString(AppConstants.batteryHealthPercent, ""));
        extras.putString(AppConstants.batteryTotalAccumulatedChargeMah, prefs.getString(AppConstants.batteryTotalAccumulatedChargeMah, ""));
        extras.putString(AppConstants.batteryLevelPercent, prefs.getString(AppConstants.batteryLevelPercent, ""));
        extras.putString(AppConstants.batteryTimeToEmptyMin, prefs.getString(AppConstants.batteryTimeToEmptyMin, ""));
        extras.putString(AppConstants.batteryTimeToFullChargeMin, prefs.getString(AppConstants.batteryTimeToFullChargeMin, ""));
        extras.putString(AppConstants.batteryModelNumber, prefs.getString(AppConstants.batteryModelNumber, ""));
        extras.putString(AppConstants.batteryDesignCapacityMah, prefs.getString(AppConstants.batteryDesignCapacityMah, ""));
        extras.putString(AppConstants.batteryTimeUsedSec, prefs.getString(AppConstants.batteryTimeUsedSec, ""));
        extras.putString(AppConstants.batteryGiftedBatterySerialNumber, prefs.getString(AppConstants.batteryGiftedBatterySerialNumber, ""));
        extras.putString(AppConstants.batteryPresentCapacityMah, prefs.getString(AppConstants.batteryPresentCapacityMah, ""));
        extras.putString(AppConstants.batteryInfo, prefs.getString(AppConstants.batteryInfo, ""));
        extras.putString(AppConstants.batteryTemperature,prefs.getString(AppConstants.batteryTemperature, ""));
        return extras;
    }

    @Override
    public String getDetail() {
        return prefs.getString(AppConstants.serialNumber, null);
    }

    @Override
    void openDetail() {
        PeripheralMonitorService.log(TAG, "Showing Detail activity");
        Intent detailIntent = new Intent(context, getDetailActivity());
        detailIntent.putExtras(getDetailExtras());
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(detailIntent);
    }
}
