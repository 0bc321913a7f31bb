/*
 * Represents a payment peripheral that is recognised by its Bluetooth address prefix. Like the
 * scanner class, it reads connection state and start time from a private SharedPreferences file
 * named after the address. Its detail extras carry only the name and address, and paging does
 * nothing. As a Parcelable the parcel also carries the static logTag, and a restored copy reopens
 * its preferences through the application context.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

public class PaymentPeripheral extends Peripheral implements Parcelable {

    public static String logTag = "PaymentPeripheral";
    private PeripheralCard card;
    private int index;
    private String name;
    private String address;
    private boolean connected = false;
    private Context context;
    private PeripheralListener listener;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    // Necessary for enabling Parcelable
    public static final Parcelable.Creator<PaymentPeripheral> CREATOR = new Parcelable.Creator() {
        public PaymentPeripheral createFromParcel(Parcel in) {
            return new PaymentPeripheral(in);
        }

        public PaymentPeripheral[] newArray(int size) {
            return new PaymentPeripheral[size];
        }
    };

    /**
     * Reads name, address, connected flag, logTag, card and index in writeToParcel's order.
     * Reading logTag reassigns the static field that every instance shares.
     */
    protected PaymentPeripheral(Parcel in) {
        super(in);
        name = in.readString();
        address = in.readString();
        connected = in.readByte() != 0;
        logTag = in.readString();
        card = in.readParcelable(getClass().getClassLoader());
        index = in.readInt();
        // The context is not in the parcel; the application's opens the same prefs file.
        context = App.getAppContext();
        prefs = context.getSharedPreferences(address, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Unlike the scanner class, the name is stored unchanged and the card gets no command text.
     */
    public PaymentPeripheral(String name, String address, Context context, int index) {
        super(name, address, context);
        this.name = name;
        this.address = address;
        this.context = context;
        this.index = index;
        this.card = new PeripheralCard(getName(), "", "", "", PeripheralType.PAYMENT);
        prefs = context.getSharedPreferences(this.address, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Case-insensitive prefix test on both the colon-separated and the bare hex form, so
     * "60:c7:98:aa:bb:cc" and "60C798AABBCC" both match. A null address throws
     * NullPointerException.
     */
    public static boolean isPaymentAddress(String address) {
        return address.toUpperCase().startsWith("60:C7:98") || address.toUpperCase().startsWith("60C798");
    }

    @Override
    void openDetail() {
        Intent intent = new Intent(context, getDetailActivity());
        intent.putExtras(getDetailExtras());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    void sendPage(Context c) {
    }

    @Override
    public void setListener(PeripheralListener listener) {
        this.listener = listener;
    }

    @Override
    PeripheralCard getCard() {
        return card;
    }

    /**
     * Reads the literal key "connected"; the field is only the default when that key is absent.
     */
    @Override
    boolean isConnected() {
        return prefs.getBoolean("connected", connected);
    }

    @Override
    Class getDetailActivity() {
        return PaymentDetailActivity.class;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    Bundle getDetailExtras() {
        Bundle bundle = new Bundle();

        bundle.putString(AppConstants.deviceName, name);
        bundle.putString(AppConstants.macAddress, address);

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

    /**
     * Uses the same arithmetic as the scanner class: 7,500,000 ms gives 2 hours and 125 - 120 = 5
     * minutes, so "02:05". A missing start time gives a span over 1000 hours and returns the
     * placeholder "##:##:##" rather than an empty string.
     */
    @Override
    String getConnectedDuration() {
        Long connectedTime = prefs.getLong(AppConstants.connectionStartTime, 0L);
        Long duration = System.currentTimeMillis() - connectedTime;
        long diffHours = TimeUnit.MILLISECONDS.toHours(duration);
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(diffHours);

        if (diffHours > 1000 || diffMinutes > 1000) {
            return "##:##:##";
        } else {
            return String.format("%02d:%02d", diffHours, diffMinutes);
        }
    }

    /**
     * Returns the value stored under batterySerial, or null when none is saved.
     */
    @Override
    String getDetail() {
        return prefs.getString(AppConstants.batterySerial, null);
    }

    @Override
    int getIconResource() {
        return R.drawable.ic_devices_payment;
    }

    @Override
    public String getKey() {
        return address;
    }

    /**
     * getConnectedDuration returns either a formatted time or the placeholder and never an empty
     * string, so the status shows one of those two. The duration is computed a second time for the
     * text.
     */
    @Override
    void refreshCardText() {
        String duration = getConnectedDuration();
        if (duration.equals(""))
            card.setStatusText(context.getString(R.string.bluetooth_peripheral_connected_text));
        else
            card.setStatusText(getConnectedDuration());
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
        PeripheralMonitorService.log(logTag, "Pause received at Peripheral Payment");
        release();
    }

    @Override
    void onStop() {
        PeripheralMonitorService.log(logTag, "Stop received at Peripheral Payment");
    }

    /**
     * Notifies the listener directly rather than through notifyListener, with the same null check.
     */
    @Override
    void onResume() {
        PeripheralMonitorService.log(logTag, "Resume received at Peripheral Payment (isConnected:" + isConnected() + ")");
        refreshCardText();
        if (listener != null) {
            listener.onPeripheralUpdated(this);
        }
    }

    /**
     * The order here fixes the Parcel constructor's read order, with logTag placed between the
     * flag and the card.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeByte((byte) (connected ? 1 : 0));
        dest.writeString(logTag);
        dest.writeParcelable(card, 0);
        dest.writeInt(index);
    }
}
