// Stand-in for the device's licence service (the tiering manager service the app binds), not the
// real one. It grants no tier: every getEntitlement answer carries EntitlementStatus false, and
// nothing makes it answer true. A test binds it with
// shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
//     "com.zebra.licensemgrservice", "com.zebra.licensemgrservice.TieringMgrService"), new RefusingTieringService()).
package com.licensemanager.tiering;

import android.os.Bundle;

public class RefusingTieringService extends TieringManager.Stub {

    private volatile boolean initialized;

    @Override
    public void initialize() {
        initialized = true;
    }

    /** True once a client has called initialize(). */
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public Bundle getEntitlement(Bundle request) {
        Bundle result = new Bundle();
        if (request != null && request.getString("tierName") != null) {
            result.putString("tierName", request.getString("tierName"));
        }
        // This service holds no licence, so no tier is granted.
        result.putBoolean("EntitlementStatus", false);
        return result;
    }
}
