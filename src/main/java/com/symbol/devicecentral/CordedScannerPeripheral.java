/*
 * Presents one wired scanner model as a Peripheral card. Construction or unparceling fixes its
 * display name, its connection id and the preferences file named by that id, and the card and
 * detail screen are then filled from entries in that file. isCordedScanner tests a name against
 * the known model ids before one is built. onResume refreshes the card text and then tells the
 * registered listener, and sendPage queues a PAGE command keyed by the connection id and
 * broadcasts a queue event.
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
 * Wired scanner whose state lives in a SharedPreferences file named by its connection identifier.
 * Most methods read that file or the context, so both must have been set, by the public constructor
 * with a known model id or from a parcel.
 */
public class CordedScannerPeripheral extends Peripheral implements Parcelable {

    public static String logTag = "CordedScannerPeripheral";

    private String displayName;
    private PeripheralCard card;
    private boolean connected = false;
    private int index;
    private String connectionId;
    private Context context;
    private PeripheralListener listener;
    SharedPreferences preferences;
    /**
     * Parallel arrays: the id at each index is shown as the name at the same index.
     */
    public static String[] modelIds = { "SERIAL_SSI", "USB_SSI_LI3608", "PLUGABLE_SSI", "PLUGABLE_SSI_RS5000", "USB_SSI_DS3608" };
    public static String[] modelNames = { "Serial SSI", "LI3608", "PLUGABLE SSI", "RS5000", "DS3608" };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Case-sensitive substring test in array order, so "PLUGABLE_SSI_RS5000" already matches
     * "PLUGABLE_SSI" and logs that model's name before the RS5000 entry is reached. A null name
     * throws.
     */
    public static boolean isCordedScanner(String name) {
        for (int i = 0; i < modelIds.length; i++) {
            if (name.contains(modelIds[i])) {
                PeripheralMonitorService.log(logTag, "Peripheral is an " + modelNames[i]);
                return true;
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The parcel constructor reads these values in exactly this order, so any change must be
        // made in both places.
        out.writeString(displayName);
        out.writeParcelable(card, flags);
        out.writeByte((byte) (this.connected ? 1 : 0));
        out.writeInt(index);
        out.writeString(connectionId);
    }

    public static final Parcelable.Creator<CordedScannerPeripheral> CREATOR = new Parcelable.Creator<CordedScannerPeripheral>() {
        public CordedScannerPeripheral createFromParcel(Parcel in) {
            return new CordedScannerPeripheral(in);
        }

        public CordedScannerPeripheral[] newArray(int size) {
            return new CordedScannerPeripheral[size];
        }
    };
    /**
     * Only the written fields come back; context and preferences come from the application, and
     * listener stays null after unparceling.
     */
    protected CordedScannerPeripheral(Parcel in) {
        super(in);
        // same order as writeToParcel
        displayName = in.readString();
        card = in.readParcelable(this.getClass().getClassLoader());
        connected = in.readByte() != 0;
        index = in.readInt();
        connectionId = in.readString();
        context = App.getAppContext();
        // Reopening the file by connectionId after unparceling lets the restored object see the
        // same entries as the object that was written.
        preferences = context.getSharedPreferences(connectionId, Context.MODE_PRIVATE);
    }

    public CordedScannerPeripheral(String modelId, String identifier, Context context, int index) {
        super(modelId, identifier, context);
        // Matching here is exact and case-insensitive, unlike isCordedScanner. With no match,
        // every field set in this loop stays null.
        for (int i = 0; i < modelIds.length; i++) {
            if (modelId.equalsIgnoreCase(modelIds[i])) {
                displayName = modelNames[i];
                this.context = context;
                this.index = index;
                this.connectionId = identifier;
                // getName reads displayName, so displayName must be assigned before the card is
                // built.
                card = new PeripheralCard(this.getName(), "", "", context.getString(R.string.rs5000_page_command_text), PeripheralType.CORDED_RING_SCANNER);
                preferences = context.getSharedPreferences(connectionId, Context.MODE_PRIVATE);
            }
        }
    }

    @Override
    void refreshCardText() {
        // The connected label is shown only when the duration is empty; otherwise the hh:mm
        // duration replaces it.
        if (getConnectedDuration().equals("")){
            card.setStatusText(context.getString(R.string.bluetooth_peripheral_connected_text));
        }else{
            card.setStatusText(getConnectedDuration());
        }
        if (preferences.getString(AppConstants.serialNumber, null) != null) {
            card.setDetailText(context.getString(R.string.card_detail_serial_number) + ": " + preferences.getString(AppConstants.serialNumber, null));
        } else {
            card.setDetailText("");
        }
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
        // Reads the file on each call, so a value written elsewhere is seen at once. The field is
        // only the default for an absent entry, and it is false unless a parcel restored true.
        SharedPreferences settings = context.getSharedPreferences(connectionId, Context.MODE_PRIVATE);
        return settings.getBoolean(AppConstants.connected, connected);
    }

    @Override
    Class getDetailActivity() {
        return CordedScannerPeripheralDetailActivity.class;
    }

    @Override
    Bundle getDetailExtras() {
        Bundle extras = new Bundle();
        extras.putString(AppConstants.deviceId, connectionId);
        extras.putString(AppConstants.deviceName, displayName);
        // Missing entries become empty strings here, whereas getDetail returns null for a missing
        // serial number.
        extras.putString(AppConstants.manufactureDate, preferences.getString(AppConstants.manufactureDate, ""));
        extras.putString(AppConstants.firmwareVersion, preferences.getString(AppConstants.firmwareVersion, ""));
        extras.putString(AppConstants.deviceClass, preferences.getString(AppConstants.deviceClass, ""));
        extras.putString(AppConstants.serviceDate, preferences.getString(AppConstants.serviceDate, ""));
        extras.putString(AppConstants.serialNumber, preferences.getString(AppConstants.serialNumber, ""));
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
        // The index is the notification id passed at construction.
        return this.index;
    }

    @Override
    String getAddress() {
        return connectionId;
    }

    @Override
    String getName() {
        return displayName;
    }

    @Override
    String getConnectedDuration() {
        // A missing start time reads as 0, so diff is the whole epoch time and the hour count far
        // exceeds 1000, which yields an empty string.
        Long connectionStartTime = preferences.getLong(AppConstants.connectionStartTime, 0);
        Long diff = System.currentTimeMillis() - connectionStartTime;
        long diffHours =  TimeUnit.MILLISECONDS.toHours(diff);
        // Minutes are what is left after whole hours: a start 90 minutes ago gives 5,400,000 ms, 1
        // hour and 90 - 60 = 30 minutes, formatted as "01:30".
        long diffMins = TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(diffHours);
        // hh:mm, or empty when the start time is missing or implausible
        if (diffHours <= 1000 && diffMins <= 1000) {
            return String.format("%02d:%02d", diffHours, diffMins);
        }else {
            return "";
        }
    }
    @Override
    String getDetail() {
        return preferences.getString(AppConstants.serialNumber, null);
    }

    @Override
    int getIconResource() {
        return R.drawable.ic_ring_scanner_wired_zebra;
    }

    @Override
    void sendPage(Context context) {
        HashMap<String, PeripheralMonitorService.ProfileCommand> cmd = new HashMap<String, PeripheralMonitorService.ProfileCommand>();
        // The command is pushed before the broadcast goes out, so it is already on the shared
        // queue whenever a receiver handles the process_queue event.
        cmd.put(getKey(), PeripheralMonitorService.ProfileCommand.PAGE);
        PeripheralMonitorService.pendingCommands.push(cmd);
        Intent commandIntent = new Intent(PeripheralMonitorService.commandEventAction);
        commandIntent.putExtra(AppConstants.event, AppConstants.processQueue);
        LocalBroadcastManager.getInstance(context).sendBroadcast(commandIntent);
        // The toast uses the caller's context rather than the stored one.
        Toast.makeText(context, context.getString(R.string.page_sent_toast_message), Toast.LENGTH_SHORT).show();
        PeripheralMonitorService.log(logTag, context.getString(R.string.page_sent_toast_message));
    }

    @Override
    String getKey() {
        return connectionId;
    }

    @Override
    void onStop() {
        PeripheralMonitorService.log(logTag, "Stop received at Peripheral Pluggable Scanner");
    }

    @Override
    void onPause() {
        PeripheralMonitorService.log(logTag, "Pause received at Peripheral Pluggable Scanner");
    }

    @Override
    void onResume() {
        PeripheralMonitorService.log(logTag, "Resume received at Pluggable " + displayName + " Peripheral Scanner (isConnected:" + isConnected() + ")");
        // Card text is refreshed before the listener is told, so the listener reads the current
        // status.
        refreshCardText();
        notifyListener();
    }

    @Override
    void release() {

    }

    @Override
    void openDetail() {
        PeripheralMonitorService.log(logTag, "Showing Detail activity");
        Intent intent = new Intent(context, getDetailActivity());
        intent.putExtras(getDetailExtras());
        // The stored context can be the application context after unparceling, and starting an
        // activity from a non-activity context requires the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    void notifyListener() {
        // listener is null after unparceling until setListener is called, and the update is
        // dropped in the meantime.
        if (listener != null) {
            listener.onPeripheralUpdated(this);
        }
    }

}
