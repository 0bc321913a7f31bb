// Stand-in for the device management agent's Smart Leash service (the server side of the app's
// com.symbol.btcsp.BtCspService, bound with action
// "com.symbol.mxmf.csp.devicecentralmgr.SmartLeashRegisterService"), not the real one. It records
// the enabled state asked for by each package and answers true. Not attached as a local interface,
// so the app's own proxy and onTransact carry each call. A test binds it with
// shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, new SmartLeashAgentService()).
package com.symbol.btcsp;

import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class SmartLeashAgentService extends BtCspService.BtCspServiceStub {

    private final Map<String, Boolean> enabledByPackage = new HashMap<>();

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized boolean setDeviceEnabled(boolean enabled, String packageName) {
        enabledByPackage.put(packageName, enabled);
        return true;
    }

    /** The last state the package asked for, or null when it never asked. */
    public synchronized Boolean isEnabled(String packageName) {
        return enabledByPackage.get(packageName);
    }
}
