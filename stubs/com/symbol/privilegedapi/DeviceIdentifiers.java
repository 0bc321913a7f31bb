// Stand-in for the device's privileged identifier service's identifier names, not the real one.
package com.symbol.privilegedapi;

public enum DeviceIdentifiers {
    SERIAL_NUMBER
}
