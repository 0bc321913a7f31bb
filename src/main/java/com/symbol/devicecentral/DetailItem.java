/*
 * Keeps one detail row's label, value, muted flag and action flag, all fixed at construction, plus
 * an optional peripheral. getAction returns an inner Action whose launch pages whatever peripheral
 * the row holds at that moment.
 */
package com.symbol.devicecentral;

import android.content.Context;

/**
 * One row of a detail screen: a label and value pair, or, when action is set, a button showing
 * the value. The type row holds its peripheral, and its action pages that peripheral.
 */
public class DetailItem {

    private String label;
    private String value;
    private boolean muted;
    private boolean action;
    private Peripheral peripheral;

    public DetailItem(String label, String value, boolean muted, boolean action) {
        this.label = label;
        this.value = value;
        this.muted = muted;
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isAction() {
        return action;
    }

    public void setPeripheral(Peripheral peripheral) {
        this.peripheral = peripheral;
    }

    public Action getAction() {
        return new Action();
    }

    /**
     * The row's action: pages the peripheral set on the row.
     */
    public class Action {
        public void launch(Context context) {
            // setPeripheral must have been called first: on a row with no peripheral set, this
            // call throws NullPointerException.
            peripheral.sendPage(context);
        }
    }
}
