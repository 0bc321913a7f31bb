/*
 * Represents one DS2278 scanner in the peripheral list. It builds the scanner's card, opens its
 * detail screen and queues page commands for the monitor service. Device data is read on demand
 * from a SharedPreferences file named by the device address, so the card and detail screen show
 * whatever is stored there when they are called. Connection flag, connection start time, serial
 * number and battery values all come from that file and are not cached in fields. The object can
 * be passed between components as a Parcelable, and a rebuilt copy reopens the same preferences
 * file through the application context.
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

public class DS2278Peripheral extends Peripheral implements Parcelable {

    public static String TAG = "DS2278Peripheral";

    /**
     * Set to the plain "DS2278" in the constructor, then used as the name, the card title and the
     * deviceName extra.
     */
    private String model;
    /**
     * Used as the preferences file name, as the key of page commands and as the macAddress extra.
     */
    private String address;
    private Context context;

    private PeripheralCard card;
    private int slot;

    /**
     * Fallback for isConnected when the preferences hold no connected flag; it travels through the
     * parcel as one byte.
     */
    private boolean connectedDefault = false;

    /**
     * Opened once per instance from the file named by address; the getters below read it at call
     * time rather than keeping copies.
     */
    private SharedPreferences prefs;

    /**
     * Substring test, so any profile model string that contains "DS2278" anywhere matches; each
     * match is also logged.
     */
    public static boolean isMatchingModel(String profileModel) {
        boolean matches = false;

        if (profileModel.contains("DS2278")) {
            PeripheralMonitorService.log(TAG, "Peripheral is an DS2278");
            matches = true;
        }

        return matches;
    }

    public DS2278Peripheral(String model, String address, Context context, int slot){
        super(model, address, context);

        if (model.contains("DS2278")){
            this.model = "DS2278";
        }

        this.address = address;
        this.context = context;
        this.slot = slot;

        // The card starts with empty status and detail text, which refreshCardText fills in later.
        // getName is called after the model field is set above, so the title is the normalised
        // model.
        card = new PeripheralCard(getName(), "",
                "",
                context.getString(R.string.ds3678_page_command_text),
                PeripheralType.HANDHELD_SCANNER);

        // Same file name that isConnected and the parcel constructor open, so all of them see the
        // same stored values.
        prefs = context.getSharedPreferences(this.address, Context.MODE_PRIVATE);
    }

    @Override
    void openDetail() {
        PeripheralMonitorService.log(TAG, "Showing Detail activity");
        // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity (a copy built
        // from a parcel holds the application context), and Android refuses to start an activity
        // from a non-Activity context without it. The extras are a snapshot of the preferences at
        // this moment.
        Intent intent = new Intent(context, getDetailActivity());
        intent.putExtras(getDetailExtras());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    void sendPage(Context context) {

        // queue a page command and ask the monitor service to process the queue
        HashMap<String, PeripheralMonitorService.ProfileCommand> page = new HashMap<>();
        // One entry keyed by getKey, the address, so the service can tell which device the page is
        // for.
        page.put(getKey(), PeripheralMonitorService.ProfileCommand.PAGE);
        // The command goes on the shared queue before the broadcast, because the broadcast carries
        // no command, only the processQueue event.
        PeripheralMonitorService.pendingCommands.push(page);

        Intent commandIntent = new Intent(PeripheralMonitorService.commandEventAction);
        commandIntent.putExtra(AppConstants.event, AppConstants.processQueue);

        LocalBroadcastManager.getInstance(context).sendBroadcast(commandIntent);

        Toast.makeText(context, context.getString(R.string.page_sent_toast_message), Toast.LENGTH_SHORT).show();
        PeripheralMonitorService.log(TAG, context.getString(R.string.page_sent_toast_message));
    }

    private PeripheralListener listener;
    @Override
    void setListener(PeripheralListener l) {
        listener = l;
    }

    @Override
    PeripheralCard getCard() {
        return card;
    }

    @Override
    boolean isConnected() {
        // Read on every call, so the result follows the latest stored flag; false comes back when
        // the key was never written.
        SharedPreferences prefs = context.getSharedPreferences(address, Context.MODE_PRIVATE);
        return prefs.getBoolean(AppConstants.connected, connectedDefault);
    }

    @Override
    Class getDetailActivity() {
        return DS2278DetailActivity.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    Bundle getDetailExtras() {
        // Each string extra defaults to "" when its key is missing, so the detail screen gets
        // empty text rather than null for data not yet stored. deviceName and macAddress come from
        // fields, not from the preferences.
        Bundle extras = new Bundle();

        extras.putString(AppConstants.deviceName, model);

        extras.putString(AppConstants.manufactureDate, prefs.getString(AppConstants.manufactureDate, ""));
        extras.putString(AppConstants.firmwareVersion, prefs.getString(AppConstants.firmwareVersion, ""));
        extras.putString(AppConstants.deviceClass,prefs.getString(AppConstants.deviceClass,""));
        extras.putString(AppConstants.serviceDate,prefs.getString(AppConstants.serviceDate,""));
        extras.putString(AppConstants.serialNumber,prefs.getString(AppConstants.serialNumber,""));
        extras.putString(AppConstants.macAddress, address);

        /*Battery attributes*/
        extras.putString(AppConstants.batteryPercentChargeMah,prefs.getString(AppConstants.batteryPercentChargeMah,""));

        extras.putString(AppConstants.batteryDecommissionThresholdPercent,prefs.getString(AppConstants.batteryDecommissionThresholdPercent,""));

        extras.putString(AppConstants.batteryVoltageMv,prefs.getString(AppConstants.batteryVoltageMv,""));
        extras.putString(AppConstants.batteryTechnology,prefs.getString(AppConstants.batteryTechnology,""));
        extras.putString(AppConstants.batteryManufactureDate,prefs.getString(AppConstants.batteryManufactureDate,""));
        extras.putString(AppConstants.batteryHealthStatus,prefs.getString(AppConstants.batteryHealthStatus,""));
        extras.putString(AppConstants.batteryHealthPercent,prefs.getString(AppConstants.batteryHealthPercent,""));
        extras.putString(AppConstants.batteryTotalAccumulatedChargeMah,prefs.getString(AppConstants.batteryTotalAccumulatedChargeMah,""));
        extras.putString(AppConstants.batteryLevelPercent,prefs.getString(AppConstants.batteryLevelPercent,""));
        extras.putString(AppConstants.batteryTimeToEmptyMin,prefs.getString(AppConstants.batteryTimeToEmptyMin,""));
        extras.putString(AppConstants.batteryTimeToFullChargeMin,prefs.getString(AppConstants.batteryTimeToFullChargeMin,""));
        extras.putString(AppConstants.batteryModelNumber,prefs.getString(AppConstants.batteryModelNumber,""));
        extras.putString(AppConstants.batteryDesignCapacityMah,prefs.getString(AppConstants.batteryDesignCapacityMah,"" ));
        extras.putString(AppConstants.batteryTimeUsedSec,prefs.getString(AppConstants.batteryTimeUsedSec,""));
        extras.putString(AppConstants.batteryGiftedBatterySerialNumber,prefs.getString(AppConstants.batteryGiftedBatterySerialNumber,""));
        extras.putString(AppConstants.batteryPresentCapacityMah,prefs.getString(AppConstants.batteryPresentCapacityMah,""));
        extras.putString(AppConstants.batteryInfo,prefs.getString(AppConstants.batteryInfo,""));
        extras.putString(AppConstants.batteryTemperature,prefs.getString(AppConstants.batteryTemperature,""));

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
    String getAddress() {
        return address;
    }

    @Override
    String getName() {
        return model;
    }

    @Override
    String getConnectedDuration() {
        Long start = prefs.getLong(AppConstants.connectionStartTime, 0);
        Long now = System.currentTimeMillis();

        // With no saved start time, start is 0 and diff is the whole current epoch time in
        // milliseconds, far beyond 1000 hours, so the check below leaves the string empty.
        Long diff = now - start;
        long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
        // Minutes are what remains after whole hours. Example: diff of 5,430,000 ms gives 1 hour
        // and 90 total minutes, 90 minus 60 is 30, formatted as "01:30".
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(diffHours);

        String duration = "";

        // implausible durations (e.g. no saved start time) give an empty string
        if (diffHours <= 1000 && diffMinutes <= 1000){
            duration = String.format("%02d:%02d", diffHours, diffMinutes);
        }

        return duration;
    }

    @Override
    String getDetail() {
        // Returns null, not "", when no serial number has been stored.
        return prefs.getString(AppConstants.serialNumber, null);
    }

    @Override
    int getIconResource() {
        return R.drawable.ic_ring_scanner_wireless_zebra;
    }

    @Override
    String getKey() {
        return address;
    }

    @Override
    void refreshCardText() {
        // show the connected duration, or the plain connected text when there is none
        String duration = getConnectedDuration();
        if (duration.equals("")){
            card.setStatusText(context.getString(R.string.bluetooth_peripheral_connected_text));
        }
        else{
            card.setStatusText(duration);
        }
        /*battery report*/


        if((prefs.getString(AppConstants.batteryLevelPercent, null)==null) || prefs.getString(AppConstants.batteryHealthStatus, null) == null){

            // Reached when the level or the health status is missing: with the level alone the
            // card shows only the charge, and with no level the detail text is left as it was.
            if (prefs.getString(AppConstants.batteryLevelPercent, null) != null) {
                card.setDetailText(context.getString(R.string.device_detail_label_battery_charge) + ": " + prefs.getString(AppConstants.batteryLevelPercent, null)+"% ");
            }
        }
        else{
            // Both values stored: for a level of "80" and a status of "Good" the text is the
            // charge label, ": 80% ", the health label, then ": Good".
            card.setDetailText( context.getString(R.string.device_detail_label_battery_charge) + ": " + prefs.getString(AppConstants.batteryLevelPercent, null) + "% " + context.getString(R.string.peripheral_detail_label_battery_health) + ": " + prefs.getString(AppConstants.batteryHealthStatus, null));
        }



    }

    @Override
    void notifyListener() {
        // Does nothing until setListener has been called.
        if (listener != null){
            listener.onPeripheralUpdated(this);
        }
    }

    @Override
    void release() {

    }

    @Override
    void onPause() {
        PeripheralMonitorService.log(TAG, "Pause received at Peripheral Scanner");
    }

    @Override
    void onStop() {
        PeripheralMonitorService.log(TAG, "Stop received at Peripheral Scanner");
    }

    @Override
    void onResume() {
        PeripheralMonitorService.log(TAG, "Resume received at DS2278 Peripheral (isConnected:" + isConnected() + ")");
        // The card text is refreshed before the listener is told, so onPeripheralUpdated sees the
        // current duration and battery text.
        refreshCardText();
        notifyListener();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the parcel constructor exactly: model, address,
        // the flag as a byte, card, slot.
        dest.writeString(model);
        dest.writeString(address);
        dest.writeByte((byte) (connectedDefault ? 1 : 0));
        dest.writeParcelable(card, 0);
        dest.writeInt(slot);
    }

    protected DS2278Peripheral(Parcel parcelIn) {
        // context and prefs are not in the parcel: the application context opens the same prefs
        // file. listener stays null on an instance built from a parcel.
        super(parcelIn);
        model = parcelIn.readString();
        address = parcelIn.readString();
        connectedDefault = parcelIn.readByte() != 0;
        // This class's loader is passed so the PeripheralCard class can be found when the card is
        // unparcelled.
        card = parcelIn.readParcelable(getClass().getClassLoader());
        slot = parcelIn.readInt();
        context = App.getAppContext();
        // Opened only after address is read, since the file name is the address.
        prefs = context.getSharedPreferences(address, Context.MODE_PRIVATE);
    }

    /**
     * Android finds this static CREATOR field by name to rebuild instances from a parcel; newArray
     * only allocates the array.
     */
    public static final Creator<DS2278Peripheral> CREATOR = new Creator<DS2278Peripheral>() {
        @Override
        public DS2278Peripheral createFromParcel(Parcel in) {
            return new DS2278Peripheral(in);
        }

        @Override
        public DS2278Peripheral[] newArray(int size) {
            return new DS2278Peripheral[size];
        }
    };
}
