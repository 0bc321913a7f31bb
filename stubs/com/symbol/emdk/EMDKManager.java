// Stand-in for the device scanner SDK's (EMDK) manager, not the real one. getEMDKManager opens a
// manager and hands it to the listener's onOpened on the main Looper (the SDK opens
// asynchronously; under Robolectric idle the main looper to deliver it). getInstance gives the
// profile manager or the scan-and-pair manager; after release() it gives null.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.scanandpair.ScanAndPairManager;

public class EMDKManager {

    public enum FEATURE_TYPE {
        PROFILE,
        SCANANDPAIR
    }

    public interface EMDKListener {
        void onOpened(EMDKManager manager);

        void onClosed();
    }

    private final Context context;
    private ProfileManager profileManager;
    private ScanAndPairManager scanAndPairManager;
    private boolean released;

    private EMDKManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        if (context == null || listener == null) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, "Null context or listener");
        }
        final EMDKManager manager = new EMDKManager(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(manager);
            }
        });
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, "EMDK opening");
    }

    public synchronized Object getInstance(FEATURE_TYPE featureType) {
        if (released) {
            return null;
        }
        switch (featureType) {
            case PROFILE:
                if (profileManager == null) {
                    profileManager = new ProfileManager();
                }
                return profileManager;
            case SCANANDPAIR:
                if (scanAndPairManager == null) {
                    scanAndPairManager = new ScanAndPairManager(context);
                }
                return scanAndPairManager;
            default:
                return null;
        }
    }

    public synchronized void release(FEATURE_TYPE featureType) {
        if (featureType == FEATURE_TYPE.PROFILE) {
            profileManager = null;
        } else if (featureType == FEATURE_TYPE.SCANANDPAIR) {
            if (scanAndPairManager != null) {
                scanAndPairManager.release();
            }
            scanAndPairManager = null;
        }
    }

    public synchronized void release() {
        release(FEATURE_TYPE.PROFILE);
        release(FEATURE_TYPE.SCANANDPAIR);
        released = true;
    }
}
