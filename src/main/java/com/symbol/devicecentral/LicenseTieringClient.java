/*
 * Checks, through a bound license manager service, whether the device holds the entitlement for
 * one tier, and keeps the answer in the static licensed flag that isLicensed returns. getInstance
 * creates the single receiver, which registers itself for the entitlement-updated broadcast.
 * bindLicenseService binds to the service, and onServiceConnected runs the query on a new thread
 * and then unbinds. A denial cancels the app's notifications and then, depending on the app's
 * state, either shows MainActivity's license dialog or releases the EMDK manager, stops
 * PeripheralMonitorService and ends the process. Unless the process ends, the worker thread then
 * sets checked and notifies lock; a later broadcast clears checked and starts a fresh check.
 */
package com.symbol.devicecentral;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.lifecycle.Lifecycle;

import com.licensemanager.tiering.TieringManager;

import java.util.Objects;

public class LicenseTieringClient extends BroadcastReceiver {
    /**
     * Created on the first getInstance call, and that first call also registers the broadcast
     * receiver.
     */
    public static LicenseTieringClient instance;
    private ServiceConnection licenseServiceConnection;
    private Context context = null;
    private final String tag = LicenseTieringClient.class.getSimpleName();
    /**
     * Starts true, so isLicensed reports true until a query returns a non-null result whose
     * EntitlementStatus is false. A failed call or a null result leaves the value unchanged.
     */
    static boolean licensed = true;
    /**
     * Set to true under lock when a query attempt finishes, and reset to false by onReceive before
     * it rebinds.
     */
    public static boolean checked = false;
    public static Object lock = new Object();
    
    private LicenseTieringClient() {

        // The binder calls block until the remote side replies, so they run on a new thread
        // instead of the connection callback's thread.
        licenseServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, final IBinder binder) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TieringManager licenseService = TieringManager.Stub.asInterface(binder);
                        try {
                            licenseService.initialize();
                            Bundle bundle = new Bundle();
                            // The request names the tier. Bundle.getBoolean returns false when the
                            // key is absent, so a non-null result without "EntitlementStatus"
                            // counts as a denial.
                            bundle.putString("tierName", "mdna-feature-bundle-upgrade-vt");
                            PeripheralMonitorService.log(tag, "onServiceConnected calling licenseService.GetEntitlement[Start]");
                            Bundle result = licenseService.getEntitlement(bundle);
                            PeripheralMonitorService.log(tag, "onServiceConnected calling licenseService.GetEntitlement [Finish]");

                            if (result != null) {
                                boolean isEntitled = result.getBoolean("EntitlementStatus");
                                if (isEntitled) {
                                    licensed = true;
                                    PeripheralMonitorService.log(tag, "TieringManagerClientStatus TRUE");
                                } else {
                                    licensed = false;
                                    PeripheralMonitorService.log(tag, "TieringManagerClientStatus FALSE");
                                    ((NotificationManager) Objects.requireNonNull(context.getSystemService(Context.NOTIFICATION_SERVICE))).cancelAll();
                                    // The lifecycle states are compared by equality. If appStarted
                                    // is set or the process is exactly STARTED, the dialog is
                                    // shown and appStarted is cleared. The else branch runs only
                                    // when appStarted is false and the state is exactly RESUMED.
                                    // In any other state, such as CREATED, a denial only updates
                                    // licensed and cancels notifications.
                                    if(MainActivity.appStarted || androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.STARTED){
                                        MainActivity.appStarted = false;
                                        PeripheralMonitorService.log(tag, "isLicensed STARTED: " + isLicensed());
                                        if (MainActivity.getInstance() != null) {
                                            MainActivity.getInstance().showLicenseDialog();
                                        }
                                    }else if(MainActivity.appStarted || androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                                        PeripheralMonitorService.log(tag, "isLicensed RESUMED: " + isLicensed());
                                        Intent service = new Intent(context, PeripheralMonitorService.class);
                                        // The EMDK manager is released and its shared reference
                                        // cleared before the service is stopped.
                                        if (PeripheralMonitorService.emdkManager != null) {
                                            PeripheralMonitorService.emdkManager.release();
                                            PeripheralMonitorService.emdkManager = null;
                                        }
                                        context.stopService(service);
                                        // The process ends here, so the finally block never runs
                                        // on this path and checked keeps its old value.
                                        System.exit(0);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            PeripheralMonitorService.log(tag, "Inside TieringManagerClient onServiceConnected, Error: " + e.getMessage());
                        } finally {
                            synchronized (lock) {
                                checked  = true;
                                lock.notify();
                            }
                            // Each check is one bind, one query and one unbind, so a new check
                            // needs another bindLicenseService call.
                            unbindLicenseService();
                        }
                    }
                });
                thread.start();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                licenseServiceConnection = null;
            }
        };
        // Uses the application context, which registerEntitlementReceiver on the next line needs,
        // rather than an activity.
        this.context = App.getAppContext();
        registerEntitlementReceiver();
    }

    public static boolean isLicensed() {
        return licensed;
    }

    public static LicenseTieringClient getInstance() {
        if(instance == null) {
            instance = new LicenseTieringClient();
        }
        return instance;
    }

    void registerEntitlementReceiver()
    {
        this.context.registerReceiver(this,new IntentFilter("com.licensemanager.TIERING_MGR_ENTITLEMENT_UPDATED"));
    }

    /**
     * Binding is tried only on Android Q and above, with the service component named explicitly.
     * BIND_AUTO_CREATE starts the service if needed. A true result means the query will continue
     * in onServiceConnected; a false result is only logged.
     */
    public void bindLicenseService() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PeripheralMonitorService.log(tag, "Binding to license manager service");
                Intent intervalLicenseManager = new Intent();

                if (this.context != null) {
                    intervalLicenseManager.setComponent(new ComponentName("com.zebra.licensemgrservice", "com.zebra.licensemgrservice.TieringMgrService"));
                    boolean bindResult = this.context.bindService(intervalLicenseManager, licenseServiceConnection, Context.BIND_AUTO_CREATE);
                    if (bindResult)
                        return;
                    PeripheralMonitorService.log(tag, "Binding Failed: No error");

                } else {
                    PeripheralMonitorService.log(tag, "No valid context");
                }
            } else {
                PeripheralMonitorService.log(tag, "TieringMgrService is supported Android Q and above");
            }
        } catch (Exception e) {
            PeripheralMonitorService.log(tag, "Binding Failed: Error: " + e.getMessage());
        }
    }

    /**
     * unbindService throws when the connection is not bound; that is logged and otherwise ignored.
     */
    public void unbindLicenseService() {
        if (this.context != null) {
            try {
                this.context.unbindService(licenseServiceConnection);
            } catch (Exception e) {
                PeripheralMonitorService.log(tag, "Unbinding Failed" + e.getMessage());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PeripheralMonitorService.log(tag, "TieringManagerClient --> OnRecieve");
        // Only the entitlement-updated action on Q or later triggers a recheck. checked is cleared
        // first, so it reads false until the new query finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && intent.getAction() != null
                && intent.getAction().equals("com.licensemanager.TIERING_MGR_ENTITLEMENT_UPDATED")) {
            checked = false;
            bindLicenseService();
        }else {
            PeripheralMonitorService.log(tag, "TieringMgrService is supported Android Q and above");
        }
    }
}
