/*
 * Represents a corded ring scanner as a card-list peripheral. Its name, card status, serial detail
 * and detail-screen extras come from the address-named SharedPreferences file, read on each call,
 * so values stored by other components show up on the next refresh. sendPage pushes a PAGE command
 * onto PeripheralMonitorService's shared pending queue and then broadcasts a processQueue event
 * locally. onResume logs the connection state, refreshes the card text and then notifies the
 * listener. Instances travel as Parcelables, with the Parcel constructor restoring the fields and
 * reopening the preferences file.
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

/**
 * Card-list entry for a corded ring scanner. Card and detail data come from the SharedPreferences
 * file named by address.
 */
public class RS5000Peripheral extends Peripheral implements Parcelable {

    /**
     * Static and shared by all instances; unlike the printer class, it is not part of the parcel.
     */
    public static String logTag = "RS5000Peripheral";

    /**
     * Set only to "RS5000" by the name constructor and returned by getName; it stays null for
     * names that do not match.
     */
    private String model;
    private String address;
    private PeripheralCard card;
    private int slot;
    private Context context;
    SharedPreferences prefs;
    private PeripheralListener listener;
    /**
     * The fallback isConnected returns when the connected key is absent; no method here assigns it
     * after construction.
     */
    private boolean connected = false;

    /**
     * Reads model, address, flag, card and slot in the same order writeToParcel writes them.
     */
    protected RS5000Peripheral(Parcel in) {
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

    public static final Creator<RS5000Peripheral> CREATOR = new Creator<RS5000Peripheral>() {
        @Override
        public RS5000Peripheral createFromParcel(Parcel in) {
            return new RS5000Peripheral(in);
        }

        @Override
        public RS5000Peripheral[] newArray(int size) {
            return new RS5000Peripheral[size];
        }
    };

    public RS5000Peripheral(String name, String address, Context context, int slot) {
        super(name, address, context);
        // Only a name containing lowercase "rs5000" sets model. Otherwise model, and so
        // getName, stays null.
        if (name.contains("rs5000")) {
            model = "RS5000";
        }
        this.address = address;
        this.context = context;
        this.slot = slot;
        // getName can return null here; the fourth argument is the page command label shown on the
        // card.
        card = new PeripheralCard(getName(), "", "", context.getString(R.string.rs5000_page_command_text), PeripheralType.CORDED_RING_SCANNER);
        prefs = context.getSharedPreferences(this.address, Context.MODE_PRIVATE);
    }

    public static boolean isRs5000(String peripheralName) {
        // contains is case-sensitive, so "scanner rs5000" matches but "RS5000" does not, and a
        // null name throws NullPointerException.
        if (peripheralName.contains("rs5000")) {
            PeripheralMonitorService.log(logTag, "Peripheral is an RS5000");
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
        // The toast and log confirm only that the command was queued and the broadcast sent, not
        // that the device acted on it.
        Toast.makeText(context, context.getString(R.string.page_sent_toast_message), Toast.LENGTH_SHORT).show();
        PeripheralMonitorService.log(logTag, context.getString(R.string.page_sent_toast_message));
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
        // Opens the same address-named file as the prefs field, so the result matches reading
        // prefs directly.
        SharedPreferences preferences = context.getSharedPreferences(address, Context.MODE_PRIVATE);
        return preferences.getBoolean(AppConstants.connected, connected);
    }

    @Override
    Class getDetailActivity() {
        return RS5000DetailActivity.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    Bundle getDetailExtras() {
        Bundle extras = new Bundle();
        // Here deviceId carries address, and each stored value defaults to "" when absent.
        extras.putString(AppConstants.deviceId, address);
        extras.putString(AppConstants.deviceName, model);
        extras.putString(AppConstants.manufactureDate, prefs.getString(AppConstants.manufactureDate, ""));
        extras.putString(AppConstants.firmwareVersion, prefs.getString(AppConstants.firmwareVersion, ""));
        extras.putString(AppConstants.deviceClass, prefs.getString(AppConstants.deviceClass, ""));
        extras.putString(AppConstants.serviceDate, prefs.getString(AppConstants.serviceDate, ""));
        extras.putString(AppConstants.serialNumber, prefs.getString(AppConstants.serialNumber, ""));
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
        return model;
    }

    @Override
    String getConnectedDuration() {
        // A missing start time defaults to 0, so hh exceeds 1000 and the result is "", which makes
        // refreshCardText show the connected text instead. Example: diff 3,660,000 ms gives hh 1
        // and 61 minus 60, so mm 1 and "01:01".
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
    public String getDetail() {
        return prefs.getString(AppConstants.serialNumber, null);
    }

    @Override
    int getIconResource() {
        return R.drawable.ic_ring_scanner_wired_zebra;
    }

    @Override
    public String getKey() {
        return address;
    }

    @Override
    void refreshCardText() {
        // An empty duration, either from no stored start time or from more than 1000 hours,
        // selects the generic connected text.
        if (getConnectedDuration().equals("")) {
            card.setStatusText(context.getString(R.string.bluetooth_peripheral_connected_text));
        } else {
            card.setStatusText(getConnectedDuration());
        }
        // With a stored serial the detail becomes the serial label plus the value; with none the
        // detail is cleared, so an old serial never lingers.
        String serial = prefs.getString(AppConstants.serialNumber, null);
        if (serial != null) {
            card.setDetailText(context.getString(R.string.card_detail_serial_number) + ": " + prefs.getString(AppConstants.serialNumber, null));
        } else {
            card.setDetailText("");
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
        PeripheralMonitorService.log(logTag, "Pause received at Peripheral Ring Scanner");
    }

    @Override
    void onStop() {
        PeripheralMonitorService.log(logTag, "Stop received at Peripheral Ring Scanner");
    }

    @Override
    void onResume() {
        PeripheralMonitorService.log(logTag, "Resume received at RS5000 Peripheral (isConnected:" + isConnected() + ")");
        refreshCardText();
        // Runs after refreshCardText so the listener receives the updated card text.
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
