/*
 * Holds the texts and peripheral type shown for one peripheral, with setters that replace the two
 * detail lines, and maps the type to a drawable id. It travels between components as a Parcelable.
 * writeToParcel writes the four strings and then the type's ordinal, and the Parcel constructor,
 * reached through CREATOR, reads them back in that exact order.
 */
package com.symbol.devicecentral;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The text a peripheral shows on its card and notification: a title, two detail lines, the
 * primary action text and the peripheral type, which also picks the icon. Each peripheral
 * parcels its card with writeParcelable.
 */
public class PeripheralCard implements Parcelable {

    private String title;
    private String detail1;
    private String detail2;
    private String primaryActionText;
    /**
     * Must not be null: getIconResource switches on it and writeToParcel calls ordinal on it, and
     * both would throw NullPointerException.
     */
    private PeripheralType peripheralType;

    public PeripheralCard(String title, String detail1, String detail2, String primaryActionText, PeripheralType peripheralType) {
        this.title = title;
        this.detail1 = detail1;
        this.detail2 = detail2;
        this.primaryActionText = primaryActionText;
        this.peripheralType = peripheralType;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail1() {
        return detail1;
    }

    /**
     * The first detail line: the connected duration or the connected text.
     */
    public void setStatusText(String text) {
        detail1 = text;
    }

    public String getDetail2() {
        return detail2;
    }

    /**
     * The second detail line: battery or serial number text.
     */
    public void setDetailText(String text) {
        detail2 = text;
    }

    /**
     * The primary action text (the page command); the detail screens show it on their type row,
     * whose button pages the peripheral.
     */
    public String getTypeName() {
        return primaryActionText;
    }

    public PeripheralType getPeripheralType() {
        return peripheralType;
    }

    /**
     * The drawable of the peripheral type, or -1 for a type with no icon.
     */
    public int getIconResource() {
        // Several types share an icon: HANDHELD_SCANNER and BLUETOOTH_RING_SCANNER both give the
        // wireless ring scanner drawable.
        switch (peripheralType) {
            case HEADSET:
                return R.drawable.ic_headset_zebra;
            case PRINTER:
                return R.drawable.ic_devices_printer;
            case HANDHELD_SCANNER:
            case BLUETOOTH_RING_SCANNER:
                return R.drawable.ic_ring_scanner_wireless_zebra;
            case CORDED_RING_SCANNER:
                return R.drawable.ic_ring_scanner_wired_zebra;
            case PAYMENT:
                return R.drawable.ic_devices_payment;
            case GENERIC:
                return R.drawable.ic_devices_bluetooth;
            default:
                return -1;
        }
    }

    protected PeripheralCard(Parcel in) {
        title = in.readString();
        detail1 = in.readString();
        detail2 = in.readString();
        primaryActionText = in.readString();
        // The type travels as its ordinal, so reordering PeripheralType between writer and reader
        // would restore a different type; an ordinal past the end throws
        // ArrayIndexOutOfBoundsException.
        peripheralType = PeripheralType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(detail1);
        dest.writeString(detail2);
        dest.writeString(primaryActionText);
        dest.writeInt(peripheralType.ordinal());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * The platform looks up CREATOR to rebuild cards from a parcel, and to make arrays of them
     * through newArray.
     */
    public static final Creator<PeripheralCard> CREATOR = new Creator<PeripheralCard>() {
        @Override
        public PeripheralCard createFromParcel(Parcel in) {
            return new PeripheralCard(in);
        }

        @Override
        public PeripheralCard[] newArray(int size) {
            return new PeripheralCard[size];
        }
    };
}
