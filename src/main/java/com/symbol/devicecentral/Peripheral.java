/*
 * Abstract base for device entries shown in the list and in notifications. The base holds no
 * state; each subclass keeps its own fields.
 */
package com.symbol.devicecentral;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class Peripheral implements Parcelable {
    public Peripheral(String name, String address, Context context) {}
    /**
     * Subclasses call this first and then read their own fields, so it must read nothing from the
     * parcel or every subclass field would shift.
     */
    protected Peripheral(Parcel in) {
    }
    abstract void openDetail();
    abstract void sendPage(Context c);
    abstract void setListener(PeripheralListener listener);
    abstract PeripheralCard getCard();
    abstract boolean isConnected();
    abstract Class getDetailActivity();
    abstract Bundle getDetailExtras();
    abstract boolean hasPrimaryAction();
    abstract boolean hasFixedAction();
    abstract int getIndex();
    abstract String getAddress();
    abstract String getName();
    abstract String getConnectedDuration();
    abstract String getDetail();
    abstract int getIconResource();
    abstract String getKey();
    abstract void refreshCardText();
    abstract void notifyListener();
    abstract void release();
    abstract void onPause();
    abstract void onStop();
    abstract void onResume();
}
