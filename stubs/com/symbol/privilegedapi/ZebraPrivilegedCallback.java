// Stand-in for the device's privileged identifier service's connection callback, not the real one.
package com.symbol.privilegedapi;

public interface ZebraPrivilegedCallback {
    void onInitialized(ZebraPrivilegedAPI api);

    void onUninitialized(ZebraPrivilegedAPI api);
}
