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

/**
 * Handheld-scanner peripheral. Its connection flag, start time, battery values and identity values
 * are read from a SharedPreferences file named after its address, so what it shows is whatever was
 * last stored there.
 */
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
        public LI3678Peripheral createFromParcel(Parcel in) {
            return new LI3678Peripheral(in);
        }

        public LI3678Peripheral[] newArray(int size) {
            return new LI3678Peripheral[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: name, address, connected, card,
     * index. Context, prefs and listener are not part of the parcel.
     */
    protected LI3678Peripheral(Parcel in) {
        super(in);
        name = in.readString();
        address = in.readString();
        connected = in.readByte() != 0;
        card = in.readParcelable(getClass().getClassLoader());
        index = in.readInt();
    }

    // The main constructor
    public LI3678Peripheral(String name, String address, Context context, int index) {
        super(name, address, context);

        // Any name containing "LI3678" is shortened to exactly "LI3678". The card title below
        // comes from getName(), so this must run before the card is built.
        if (name.contains("LI3678")) {
            this.name = "LI3678";
        }
        this.address = address;
        this.context = context;
        this.index = index;
        this.card = new PeripheralCard(getName(), "", "", context.getString(R.string.li3678_page_command_text), PeripheralType.HANDHELD_SCANNER);
        // One private preferences file per device address; mode 0 is MODE_PRIVATE.
        prefs = context.getSharedPreferences(this.address, 0);
    }

    /**
     * Case-sensitive substring test. A null name throws NullPointerException.
     */
    public static boolean isLi3678(String deviceName) {
        if (deviceName.contains("LI3678")) {
            PeripheralMonitorService.log(logTag, "Peripheral is an LI3678");
            return true;
        }
        return false;
    }

    @Override
    void openDetail() {
        PeripheralMonitorService.log(logTag, "Showing Detail activity");

        Intent intent = new Intent(context, getDetailActivity());
        intent.putExtras(getDetailExtras());
        // Required because the context may not be an Activity, and starting an activity from a
        // non-Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    void sendPage(Context c) {
        HashMap<String, PeripheralMonitorService.ProfileCommand> address_command_map = new HashMap<>();
        // The queued entry maps this device's key (its address) to PAGE. It is pushed before the
        // broadcast so the queue already holds it when processQueue is handled.
        address_command_map.put(getKey(), PeripheralMonitorService.ProfileCommand.PAGE);
        PeripheralMonitorService.pendingCommands.push(address_command_map);

        Intent intent = new Intent(PeripheralMonitorService.commandEventAction);
        intent.putExtra(DeviceCentralKeys.event, DeviceCentralKeys.processQueue);
        // This is a local broadcast, so only receivers inside this app process see it.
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

    @Override
    boolean isConnected() {
        SharedPreferences preferences = context.getSharedPreferences(address, 0);
        // The stored flag wins. The in-memory field is used only when the key was never written.
        boolean currentConnectionState = preferences.getBoolean(DeviceCentralKeys.connected, connected);
        return currentConnectionState;
    }

    @Override
    Class getDetailActivity() {
        return LI3678DetailActivity.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    Bundle getDetailExtras() {
        Bundle bundle = new Bundle();

        // Every stored value defaults to "", so the detail screen gets empty strings rather than
        // nulls for anything not yet stored.
        bundle.putString(DeviceCentralKeys.deviceName, name);
        bundle.putString(DeviceCentralKeys.manufactureDate, prefs.getString(DeviceCentralKeys.manufactureDate, ""));
        bundle.putString(DeviceCentralKeys.firmwareVersion, prefs.getString(DeviceCentralKeys.firmwareVersion, ""));
        bundle.putString(DeviceCentralKeys.deviceClass, prefs.getString(DeviceCentralKeys.deviceClass, ""));
        bundle.putString(DeviceCentralKeys.serviceDate, prefs.getString(DeviceCentralKeys.serviceDate, ""));
        bundle.putString(DeviceCentralKeys.serialNumber, prefs.getString(DeviceCentralKeys.serialNumber, ""));
        bundle.putString(DeviceCentralKeys.macAddress, address);

        // Battery Information
        bundle.putString(DeviceCentralKeys.batteryPercentChargeMah, prefs.getString(DeviceCentralKeys.batteryPercentChargeMah, ""));
        bundle.putString(DeviceCentralKeys.batteryDecommissionThresholdPercent, prefs.getString(DeviceCentralKeys.batteryDecommissionThresholdPercent, ""));
        bundle.putString(DeviceCentralKeys.batteryVoltageMv, prefs.getString(DeviceCentralKeys.batteryVoltageMv, ""));
        bundle.putString(DeviceCentralKeys.batteryTechnology, prefs.getString(DeviceCentralKeys.batteryTechnology, ""));
        bundle.putString(DeviceCentralKeys.batteryManufactureDate, prefs.getString(DeviceCentralKeys.batteryManufactureDate, ""));
        bundle.putString(DeviceCentralKeys.batteryHealthStatus, prefs.getString(DeviceCentralKeys.batteryHealthStatus, ""));
        bundle.putString(DeviceCentralKeys.batteryHealthPercent, prefs.getString(DeviceCentralKeys.batteryHealthPercent, ""));
        bundle.putString(DeviceCentralKeys.batteryTotalAccumulatedChargeMah, prefs.getString(DeviceCentralKeys.batteryTotalAccumulatedChargeMah, ""));
        bundle.putString(DeviceCentralKeys.batteryLevelPercent, prefs.getString(DeviceCentralKeys.batteryLevelPercent, ""));
        bundle.putString(DeviceCentralKeys.batteryTimeToEmptyMin, prefs.getString(DeviceCentralKeys.batteryTimeToEmptyMin, ""));
        bundle.putString(DeviceCentralKeys.batteryTimeToFullChargeMin, prefs.getString(DeviceCentralKeys.batteryTimeToFullChargeMin, ""));
        bundle.putString(DeviceCentralKeys.batteryModelNumber, prefs.getString(DeviceCentralKeys.batteryModelNumber, ""));
        bundle.putString(DeviceCentralKeys.batteryDesignCapacityMah, prefs.getString(DeviceCentralKeys.batteryDesignCapacityMah, ""));
        bundle.putString(DeviceCentralKeys.batteryTimeUsedSec, prefs.getString(DeviceCentralKeys.batteryTimeUsedSec, ""));
        bundle.putString(DeviceCentralKeys.batteryGiftedBatterySerialNumber, prefs.getString(DeviceCentralKeys.batteryGiftedBatterySerialNumber, ""));
        bundle.putString(DeviceCentralKeys.batteryPresentCapacityMah, prefs.getString(DeviceCentralKeys.batteryPresentCapacityMah, ""));
        bundle.putString(DeviceCentralKeys.batteryInfo, prefs.getString(DeviceCentralKeys.batteryInfo, ""));
        bundle.putString(DeviceCentralKeys.batteryTemperature, prefs.getString(DeviceCentralKeys.batteryTemperature, ""));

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

    @Override
    String getConnectedDuration() {
        // A missing start time defaults to 0, which makes the duration roughly the whole epoch.
        // The hours check below turns that into "".
        Long connectedTime = prefs.getLong(DeviceCentralKeys.connectionStartTime, 0L);
        Long duration = System.currentTimeMillis() - connectedTime;

        // Splits the duration into whole hours and leftover minutes and drops the seconds.
        // Example: 7,530,000 ms is 2 h or 125 min, so minutes = 125 - 120 = 5 and the result is
        // "02:05".
        long diffHours = TimeUnit.MILLISECONDS.toHours(duration);
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(diffHours);
        long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        long diffMilliseconds = TimeUnit.MINUTES.toSeconds(diffMinutes);


        // More than 1000 hours (about 41 days) counts as no usable start time. For "",
        // refreshCardText shows the generic connected text instead.
        if (diffHours > 1000 || diffMinutes > 1000) {
            return "";
        } else {
            String sDuration = String.format("%02d:%02d", diffHours, diffMinutes);
            return sDuration;
        }
    }

    @Override
    String getDetail() {
        // Null until a serial number has been stored for this address.
        String sn = prefs.getString(DeviceCentralKeys.serialNumber, null);
        return sn;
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
        String duration = getConnectedDuration();
        if (duration.equals(""))
            card.setDetail1(context.getString(R.string.bluetooth_peripheral_connected_text));
        else
            card.setDetail1(duration);

        // Detail2 shows charge and health when both are stored, charge alone when only charge is
        // stored, and otherwise keeps its previous text.
        if (prefs.getString(DeviceCentralKeys.batteryLevelPercent, null) != null && prefs.getString(DeviceCentralKeys.batteryHealthStatus, null) != null ) {
            card.setDetail2(context.getString(R.string.device_detail_label_battery_charge) + ": " + prefs.getString(DeviceCentralKeys.batteryLevelPercent, null) + "% " + context.getString(R.string.peripheral_detail_label_battery_health) + ": " + prefs.getString(DeviceCentralKeys.batteryHealthStatus, null));
        } else if (prefs.getString(DeviceCentralKeys.batteryLevelPercent, null) != null) {
            card.setDetail2(context.getString(R.string.device_detail_label_battery_charge) + ": " + prefs.getString(DeviceCentralKeys.batteryLevelPercent, null) + "%");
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

    @Override
    void onResume() {
        PeripheralMonitorService.log(logTag, "Resume received at LI3678 Peripheral (isConnected:" + isConnected() + ")");
        // The card is refreshed before notifying so the listener sees current values.
        refreshCardText();
        notifyListener();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeParcelable(card, 0);
        dest.writeInt(index);
    }
}
