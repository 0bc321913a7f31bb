/*
 * Reacts to broadcasts for the proximity action and to any other action it receives. Every
 * broadcast shows a toast. A proximity broadcast with extras whose event type is 2, logged as a
 * device leaving range, plays audio and haptic feedback where SmartLeash has each enabled, then
 * shows a notification with the device name. Any other action cancels the smart leash
 * notifications.
 */
package com.symbol.devicecentral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.Objects;

public class SmartLeashEventReceiver extends BroadcastReceiver {
    private String TAG = SmartLeashEventReceiver.class.getSimpleName();
    SmartLeash smartLeash = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.e(TAG, "SMART LEASH - event : onReceive");
        Toast.makeText(context,"smart leashing ",Toast.LENGTH_LONG).show();
        boolean isProximityEvent = Objects.equals(intent.getAction(), "com.zebra.bluetooth.bqr.proximity");

        smartLeash = SmartLeash.getInstance();
        if( null != smartLeash ) {
            if (isProximityEvent) {
                Bundle extras = intent.getExtras();
                if(null != extras) {
                    PeripheralMonitorService.log(TAG, extras.toString());
                    // getInt returns 0 when the type extra is missing, so such a proximity event
                    // does nothing.
                    int eventType = extras.getInt("com.zebra.bluetooth.bqr.proximity.extra.type");
                    String deviceName = extras.getString("com.zebra.bluetooth.bqr.extra.name");
                    extras.getString("com.zebra.bluetooth.bqr.extra.mac");
                    if( eventType == 2 ) {
                        PeripheralMonitorService.log(TAG, "eventType == 2 |  device disconnects by going out of range.");
                        if (smartLeash.isAudioFeedbackEnabled()) {
                            smartLeash.playAudioFeedback();
                        }
                        if (smartLeash.isHapticFeedbackEnabled()) {
                            smartLeash.playHapticFeedback();
                        }
                        smartLeash.showNotification(deviceName, 2);
                    }
                }
            } else {
                smartLeash.cancelNotifications();
            }
        }
    }
}
