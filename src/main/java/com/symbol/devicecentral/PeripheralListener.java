/*
 * Callback a peripheral uses to report that its state or card changed.
 */
package com.symbol.devicecentral;

public interface PeripheralListener {
    public void onPeripheralUpdated(Peripheral peripheral);
}
