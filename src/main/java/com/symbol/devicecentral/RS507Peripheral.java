/*
 * Represents a Bluetooth ring scanner as a card-list peripheral. Its card status, battery detail
 * line and detail-screen extras, including many battery attributes, are read from the
 * address-named SharedPreferences file on every call, so values other components store appear on
 * the next refresh. sendPage queues a PAGE command keyed by address on PeripheralMonitorService's
 * shared pending queue and then broadcasts processQueue locally. onResume logs the connection
 * state, refreshes the card text, then notifies the listener. Instances travel as Parcelables,
 * with the Parcel constructor restoring the fields and reopening the preferences file.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Card-list entry for a Bluetooth ring scanner. Card and detail data, including the battery
 * attributes passed to the detail screen, come from the SharedPreferences file named by address.
 */
public class RS507Peripheral extends Peripheral implements Parcelable {

    /**
     * Static and shared by all instances; it is not written to the parcel.
     */
    public static String logTag = "RS507Peripheral";

    private String model;
    private String address;
    private PeripheralCard card;
    private int slot;
    private Context context;
    /**
     * Opened on the address-named file by both constructors; every card, detail and duration value
     * is read through it.
     */
    private SharedPreferences prefs;
    private PeripheralListener listener;
    private boolean connected = false;

    /**
     * Reads model, address, flag, card and slot in the same order writeToParcel writes them.
     */
    protected RS507Peripheral(Parcel in) {
        super(in);
        model = in.readString();
        address = in.readString();
        connected = in.readByte() != 0;
        card = in.readParcelable(getClass().getClassLoader());
        slot = in.readInt();
        // The context is not in the parcel; the application's opens the same prefs file.
        context = App.getAppContext();
        prefs = context.getSharedPreferences(address, Context.MODE_PRIVATE);
    }

    public static final Creator<RS507Peripheral> CREATOR = new Creator<RS507Peripheral>() {
        @Override
        public RS507Peripheral createFromParcel(Parcel in) {
            return new RS507Peripheral(in);
        }

        @Override
        public RS507Peripheral[] newArray(int size) {
            return new RS507Peripheral[size];
        }
    };

    public RS507Peripheral(String name, String address, Context context, int slot) {
        super(name, address, context);
        // Logs every name passed in, matching or not, under the "dbg" tag.
        Log.d("dbg", "peripheralName" + name);
        // Only a name containing uppercase "RS507" sets model. Otherwise getName returns null.
        if (name.contains("RS507")) {
            model = "RS507";
        }
        this.address = address;
        this.context = context;
        this.slot = slot;
        // getName can return null here; the fourth argument is the page command label shown on the
        // card.
        card = new PeripheralCard(getName(), "", "", context.getString(R.string.rs507_page_command_text), PeripheralType.BLUETOOTH_RING_SCANNER);
        prefs = context.getSharedPreferences(this.address, Context.MODE_PRIVATE);
    }

    public static boolean isRs507(String peripheralName) {
        // The match is case-sensitive, so "RS507-1234" matches but "rs507" does not, and a null
        // name throws NullPointerException.
        if (peripheralName.contains("RS507")) {
            PeripheralMonitorService.log(logTag, "Peripheral is an RS507");
            return true;
        } else {
            return false;
        }
    }

    @Override
    void openDetail() {
        PeripheralMonitorService.log(logTag, "Showing Detail activity");

        // FLAG_ACTIVITY_NEW_TASK lets the activity start when context is the application context
        // set by the Parcel constructor.
        Intent detailIntent = new Intent(context, getDetailActivity());
        detailIntent.putExtras(getDetailExtras());
        detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(detailIntent);
    }

    @Override
    void sendPage(Context context) {
        // The command is keyed by getKey(), which is address. It is queued before the broadcast,
        // so the queue already holds it when processQueue is handled.
        HashMap<String, PeripheralMonitorService.ProfileCommand> cmd = new HashMap<String, PeripheralMonitorService.ProfileCommand>();
        cmd.put(getKey(), PeripheralMonitorService.ProfileCommand.PAGE);
        PeripheralMonitorService.pendingCommands.push(cmd);
        Intent eventService = new Intent(PeripheralMonitorService.commandEventAction);
        eventService.putExtra(AppConstants.event, AppConstants.processQueue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(eventService);
        // The toast and log confirm only that the command was queued and broadcast, not that the
        // scanner acted on it.
        Toast.makeText(context, context.getString(R.string.page_sent_toast_message), Toast.LENGTH_SHORT).show();
        PeripheralMonitorService.log(logTag, context.getString(R.string.page_sent_toast_message));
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
        // Opens the same address-named file as prefs; the connected field is returned only when
        // the key is missing.
        SharedPreferences preferences = context.getSharedPreferences(address, Context.MODE_PRIVATE);
        return preferences.getBoolean(AppConstants.connected, connected);
    }

    @Override
    Class getDetailActivity() {
        return RS507DetailActivity.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    Bundle getDetailExtras() {
        // Every stored value defaults to "" when absent. deviceName can be null when model was
        // never set, and macAddress carries address.
        Bundle extras = new Bundle();
        extras.putString(AppConstants.deviceName, model);
        extras.putString(AppConstants.manufactureDate, prefs.getString(AppConstants.manufactureDate, ""));
        extras.putString(AppConstants.firmwareVersion, prefs.getString(AppConstants.firmwareVersion, ""));
        extras.putString(AppConstants.deviceClass, prefs.getString(AppConstants.deviceClass, ""));
        extras.putString(AppConstants.serviceDate, prefs.getString(AppConstants.serviceDate, ""));
        extras.putString(AppConstants.serialNumber, prefs.getString(AppConstants.serialNumber, ""));
        extras.putString(AppConstants.macAddress, address);

        // Peripheral battery attributes
        extras.putString(AppConstants.batteryPercentChargeMah, prefs.getString(AppConstants.batteryPercentChargeMah, ""));
        // Each battery value is read with getString, so whatever stores these keys must store
        // strings; SharedPreferences throws ClassCastException when a key holds another type.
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
        extras.putString(AppConstants.batteryTemperature, prefs.getString(AppConstants.batteryTemperature, ""));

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
        // A missing start time defaults to 0, so hh exceeds 1000 and "" is returned, which
        // refreshCardText turns into the connected text. Example: diff 5,400,000 ms gives hh 1 and
        // 90 minus 60, so mm 30 and "01:30".
        Long connectionTime = prefs.getLong(AppConstants.connectionStartTime, 0);
        Long diff = System.currentTimeMillis() - connectionTime;

        long hh = TimeUnit.MILLISECONDS.toHours(diff);
        long mm = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(hh);

        String formatted;
        if (hh <= 1000 && mm <= 1000) {
            formatted = String.format("%02d:%02d", hh, mm);
        } else {
            formatted = "";
        }
        return formatted;
    }

    @Override
    String getDetail() {
        // The card detail for this peripheral is the stored serial number, null when absent.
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
        // An empty duration, from no stored start time or more than 1000 hours, selects the
        // generic connected text.
        if (getConnectedDuration().equals("")) {
            card.setStatusText(context.getString(R.string.bluetooth_peripheral_connected_text));
        } else {
            card.setStatusText(getConnectedDuration());
        }
        // The battery line is set only when a level is stored. With level "80" and a health status
        // it reads charge label, "80% ", health label and status; without health it ends at "80%".
        // With no level the previous detail text stays as it was.
        if (prefs.getString(AppConstants.batteryLevelPercent, null) != null) {
            if (prefs.getString(AppConstants.batteryHealthStatus, null) != null) {
                card.setDetailText(context.getString(R.string.device_detail_label_battery_charge) + ": " +
                        prefs.getString(AppConstants.batteryLevelPercent, null) + "% " +
                        context.getString(R.string.peripheral_detail_label_battery_health) + ": " +
                        prefs.getString(AppConstants.batteryHealthStatus, null));
            } else {
                card.setDetailText(context.getString(R.string.device_detail_label_battery_charge) + ": " +
                        prefs.getString(AppConstants.batteryLevelPercent, null) + "%");
            }
        }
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
        PeripheralMonitorService.log(logTag, "Pause received at Peripheral Ring Scanner");
    }

    @Override
    void onStop() {
        PeripheralMonitorService.log(logTag, "Stop received at Peripheral Ring Scanner");
    }

    @Override
    void onResume() {
        PeripheralMonitorService.log(logTag, "Resume received at RS507 Peripheral (isConnected:" + isConnected() + ")");
        refreshCardText();
        // Runs after refreshCardText so the listener receives the updated status and battery text.
        notifyListener();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must stay in step with the Parcel constructor; card must itself be
        // Parcelable.
        dest.writeString(model);
        dest.writeString(address);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeParcelable(card, 0);
        dest.writeInt(slot);
    }
}
