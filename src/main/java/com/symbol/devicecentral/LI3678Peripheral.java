/*
 * Represents a handheld scanner peripheral whose data is read from a private SharedPreferences
 * file named after its Bluetooth address: connection state, start time, serial and battery values.
 * It uses those values to build its status card, the detail activity's extras and the
 * connected-time text. It pages the device by pushing a command onto the monitor service's shared
 * queue. As a Parcelable it can travel inside Intents. A Context cannot be parcelled, so a
 * restored copy takes the application context and reopens the same preferences file.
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

public class LI3678Peripheral extends Peripheral implements Parcelable {

    public static String logTag = "LI3678Peripheral";
    private String name;
    private String address;
    private boolean connected = false;
    private Context context;
    private int index;
    private PeripheralCard card;
    private PeripheralListener listener;
    private SharedPreferences prefs;

    // Necessary for enabling Parcelable
    public static final Parcelable.Creator<LI3678Peripheral> CREATOR = new Parcelable.Creator() {
        // Delegates to the Parcel constructor, which must read fields in exactly the order
        // writeToParcel writes them.
        public LI3678Peripheral createFromParcel(Parcel in) {
            return new LI3678Peripheral(in);
        }

        public LI3678Peripheral[] newArray(int size) {
            return new LI3678Peripheral[size];
        }
    };

    /**
     * Reads name, address, connected flag, card and index in writeToParcel's order; reordering
     * either side shifts every later field.
     */
    protected LI3678Peripheral(Parcel in) {
        super(in);
        name = in.readString();
        address = in.readString();
        connected = in.readByte() != 0;
        card = in.readParcelable(getClass().getClassLoader());
        index = in.readInt();
        // The context is not in the parcel; the application's opens the same prefs file.
        context = App.getAppContext();
        prefs = context.getSharedPreferences(address, Context.MODE_PRIVATE);
    }

    // The main constructor
    public LI3678Peripheral(String name, String address, Context context, int index) {
        super(name, address, context);

        // Any name containing LI3678 is shortened to exactly LI3678, so the card title built below
        // from getName shows only the model.
        if (name.contains("LI3678")) {
            this.name = "LI3678";
        }
        this.address = address;
        this.context = context;
        this.index = index;
        this.card = new PeripheralCard(getName(), "", "", context.getString(R.string.li3678_page_command_text), PeripheralType.HANDHELD_SCANNER);
        // One private preferences file per device address.
        prefs = context.getSharedPreferences(this.address, Context.MODE_PRIVATE);
    }

    /**
     * This is a substring test, so a Bluetooth name that contains LI3678 anywhere matches; a null
     * deviceName throws NullPointerException.
     */
    public static boolean isLi3678(String deviceName) {
        if (deviceName.contains("LI3678")) {
            PeripheralMonitorService.log(logTag, "Peripheral is an LI3678");
            return true;
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the stored context may be the application
     * context, and a non-Activity context can only start an activity in a new task.
     */
    @Override
    void openDetail() {
        PeripheralMonitorService.log(logTag, "Showing Detail activity");

        Intent intent = new Intent(context, getDetailActivity());
        intent.putExtras(getDetailExtras());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The command map holds one entry: this peripheral's address mapped to PAGE. It is pushed onto
     * the shared pendingCommands queue before the local broadcast, so whatever handles the
     * processQueue event finds it waiting. The toast and log report the page as sent without
     * waiting for delivery.
     */
    @Override
    void sendPage(Context c) {
        HashMap<String, PeripheralMonitorService.ProfileCommand> address_command_map = new HashMap<>();
        address_command_map.put(getKey(), PeripheralMonitorService.ProfileCommand.PAGE);
        PeripheralMonitorService.pendingCommands.push(address_command_map);

        Intent intent = new Intent(PeripheralMonitorService.commandEventAction);
        intent.putExtra(AppConstants.event, AppConstants.processQueue);
        LocalBroadcastManager.getInstance(c).sendBroadcast(intent);

        String msg = c.getString(R.string.page_sent_toast_message);
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
        PeripheralMonitorService.log(logTag, msg);
    }

    @Override
    void setListener(PeripheralListener listener) {
        this.listener = listener;
    }

    @Override
    PeripheralCard getCard() {
        return card;
    }

    /**
     * The value stored under AppConstants.connected wins, and the connected field is only the
     * default when that key is missing. The preferences file is looked up again on each call
     * instead of using prefs.
     */
    @Override
    boolean isConnected() {
        SharedPreferences preferences = context.getSharedPreferences(address, Context.MODE_PRIVATE);
        return preferences.getBoolean(AppConstants.connected, connected);
    }

    @Override
    Class getDetailActivity() {
        return LI3678DetailActivity.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every device and battery value is copied as a string from the preferences file with an
     * empty-string default, so the detail screen receives every key even before any data has been
     * stored. Only the MAC address comes from the field.
     */
    @Override
    Bundle getDetailExtras() {
        Bundle bundle = new Bundle();

        bundle.putString(AppConstants.deviceName, name);
        bundle.putString(AppConstants.manufactureDate, prefs.getString(AppConstants.manufactureDate, ""));
        bundle.putString(AppConstants.firmwareVersion, prefs.getString(AppConstants.firmwareVersion, ""));
        bundle.putString(AppConstants.deviceClass, prefs.getString(AppConstants.deviceClass, ""));
        bundle.putString(AppConstants.serviceDate, prefs.getString(AppConstants.serviceDate, ""));
        bundle.putString(AppConstants.serialNumber, prefs.getString(AppConstants.serialNumber, ""));
        bundle.putString(AppConstants.macAddress, address);

        // Battery Information
        bundle.putString(AppConstants.batteryPercentChargeMah, prefs.getString(AppConstants.batteryPercentChargeMah, ""));
        bundle.putString(AppConstants.batteryDecommissionThresholdPercent, prefs.getString(AppConstants.batteryDecommissionThresholdPercent, ""));
        bundle.putString(AppConstants.batteryVoltageMv, prefs.getString(AppConstants.batteryVoltageMv, ""));
        bundle.putString(AppConstants.batteryTechnology, prefs.getString(AppConstants.batteryTechnology, ""));
        bundle.putString(AppConstants.batteryManufactureDate, prefs.getString(AppConstants.batteryManufactureDate, ""));
        bundle.putString(AppConstants.batteryHealthStatus, prefs.getString(AppConstants.batteryHealthStatus, ""));
        bundle.putString(AppConstants.batteryHealthPercent, prefs.getString(AppConstants.batteryHealthPercent, ""));
        bundle.putString(AppConstants.batteryTotalAccumulatedChargeMah, prefs.getString(AppConstants.batteryTotalAccumulatedChargeMah, ""));
        bundle.putString(AppConstants.batteryLevelPercent, prefs.getString(AppConstants.batteryLevelPercent, ""));
        bundle.putString(AppConstants.batteryTimeToEmptyMin, prefs.getString(AppConstants.batteryTimeToEmptyMin, ""));
        bundle.putString(AppConstants.batteryTimeToFullChargeMin, prefs.getString(AppConstants.batteryTimeToFullChargeMin, ""));
        bundle.putString(AppConstants.batteryModelNumber, prefs.getString(AppConstants.batteryModelNumber, ""));
        bundle.putString(AppConstants.batteryDesignCapacityMah, prefs.getString(AppConstants.batteryDesignCapacityMah, ""));
        bundle.putString(AppConstants.batteryTimeUsedSec, prefs.getString(AppConstants.batteryTimeUsedSec, ""));
        bundle.putString(AppConstants.batteryGiftedBatterySerialNumber, prefs.getString(AppConstants.batteryGiftedBatterySerialNumber, ""));
        bundle.putString(AppConstants.batteryPresentCapacityMah, prefs.getString(AppConstants.batteryPresentCapacityMah, ""));
        bundle.putString(AppConstants.batteryInfo, prefs.getString(AppConstants.batteryInfo, ""));
        bundle.putString(AppConstants.batteryTemperature, prefs.getString(AppConstants.batteryTemperature, ""));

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
    String getAddress() {
        return address;
    }

    @Override
    String getName() {
        return name;
    }

    /**
     * Returns the elapsed time since the stored connection start as hours and leftover minutes.
     * For a duration of 3,780,000 ms, hours is 1 and minutes is 63 - 60 = 3, giving "01:03". A
     * missing start time defaults to 0, so the span covers the whole epoch, passes 1000 hours and
     * returns an empty string.
     */
    @Override
    String getConnectedDuration() {
        Long connectedTime = prefs.getLong(AppConstants.connectionStartTime, 0L);
        Long duration = System.currentTimeMillis() - connectedTime;

        long diffHours = TimeUnit.MILLISECONDS.toHours(duration);
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(diffHours);


        if (diffHours > 1000 || diffMinutes > 1000) {
            return "";
        } else {
            return String.format("%02d:%02d", diffHours, diffMinutes);
        }
    }

    /**
     * Returns the stored serial number, or null when none has been saved.
     */
    @Override
    String getDetail() {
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

    /**
     * An empty duration shows the generic connected text instead of a time. The detail text needs
     * a battery level. With level 80 and a health value it reads the charge label, "80% ", then
     * the health label and value. With only the level it reads the charge label and "80%". With no
     * level the previous detail text is left as it was.
     */
    @Override
    void refreshCardText() {
        String duration = getConnectedDuration();
        if (duration.equals(""))
            card.setStatusText(context.getString(R.string.bluetooth_peripheral_connected_text));
        else
            card.setStatusText(duration);

        if (prefs.getString(AppConstants.batteryLevelPercent, null) != null && prefs.getString(AppConstants.batteryHealthStatus, null) != null ) {
            card.setDetailText(context.getString(R.string.device_detail_label_battery_charge) + ": " + prefs.getString(AppConstants.batteryLevelPercent, null) + "% " + context.getString(R.string.peripheral_detail_label_battery_health) + ": " + prefs.getString(AppConstants.batteryHealthStatus, null));
        } else if (prefs.getString(AppConstants.batteryLevelPercent, null) != null) {
            card.setDetailText(context.getString(R.string.device_detail_label_battery_charge) + ": " + prefs.getString(AppConstants.batteryLevelPercent, null) + "%");
        } else
            return;
    }

    @Override
    void notifyListener() {
        if (listener != null) {
            listener.onPeripheralUpdated(this);
        }
    }

    @Override
    void release() {

    }

    @Override
    void onPause() {
        PeripheralMonitorService.log(logTag, "Pause received at Peripheral Scanner");
    }

    @Override
    void onStop() {
        PeripheralMonitorService.log(logTag, "Stop received at Peripheral Scanner");
    }

    /**
     * isConnected is evaluated for the log line, and the card text is refreshed before listeners
     * are notified, so they see the updated text.
     */
    @Override
    void onResume() {
        PeripheralMonitorService.log(logTag, "Resume received at LI3678 Peripheral (isConnected:" + isConnected() + ")");
        refreshCardText();
        notifyListener();
    }

    /**
     * The order here fixes the Parcel constructor's read order; context, listener and prefs are
     * not written and are rebuilt on restore.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeParcelable(card, 0);
        dest.writeInt(index);
    }
}
