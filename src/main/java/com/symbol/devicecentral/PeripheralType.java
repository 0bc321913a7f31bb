/*
 * Lists the eight kinds of peripheral the app tells apart.
 */
package com.symbol.devicecentral;

public enum  PeripheralType {
    HEADSET,
    PRINTER,
    HANDHELD_SCANNER,
    BLUETOOTH_RING_SCANNER,
    CORDED_RING_SCANNER,
    DEX,
    PAYMENT,
    GENERIC
}
