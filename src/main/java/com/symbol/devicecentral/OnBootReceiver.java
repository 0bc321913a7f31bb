/*
 * Starts the peripheral monitor service as a foreground service on a boot-completed or
 * locked-boot-completed broadcast. It first checks the device with MainActivity.isDeviceTrusted
 * and exits the process if that check fails. The static bootHandled flag lets only the first
 * matching broadcast in a process do this work, so the two boot actions do not both start the
 * service. MainActivity also calls isServiceRunning and startMonitorService before it binds the
 * service.
 */
package com.symbol.devicecentral;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* A broadcast receiver to start the monitor service at boot */
public class OnBootReceiver extends BroadcastReceiver
{
    public static String logTag = OnBootReceiver.class.getSimpleName();

    /* should only handle the boot event once, we use this shared boolean to make sure of that */
    static boolean bootHandled = false;

    /**
     *  Start the PeripheralMonitorService service
     *
     * @param context context
     */
    public static void startMonitorService(Context context)
    {
        Intent intent = new Intent(context, PeripheralMonitorService.class);
        // startForegroundService needs API 26 or later, and the started service must call
        // startForeground soon after it starts.
        context.startForegroundService(intent);
    }

    public static boolean isServiceRunning(Context context, String serviceName){
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE removes the count limit, so every running service entry is compared by
        // its fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        String bootAction = intent.getAction();
        if(null != bootAction &&
                (bootAction.equals(Intent.ACTION_BOOT_COMPLETED) ||
                 bootAction.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)) &&
                !bootHandled)
        {
            if (!MainActivity.isDeviceTrusted(context)) {
                PeripheralMonitorService.log(logTag,"**** Authentication failed for device. Exiting Device Central ***");
                System.exit(0);
            } else {
                PeripheralMonitorService.log(logTag,"*** Trusted device. Continuing ***");
                startMonitorService(context);
            }
            bootHandled = true;
        }
    }
}
