package com.symbol.devicecentral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationProcessingReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Ignored entirely when unlicensed.
        if(LicenseTieringClient.isLicensed()) {
            // get peripheral object of the peripheral that triggered the interrupt
            Peripheral triggeredPeripheral = intent.getParcelableExtra(AppConstants.associatedPeripheral);

            // this value determines what action will be taken, 0 -> page the peripheral, 1 -> open the app
            int actionType = intent.getIntExtra(AppConstants.actionType, 0);

            if (actionType == 0) {
                // Needs the associatedPeripheral extra; getParcelableExtra returns null when it is
                // absent.
                triggeredPeripheral.sendPage(context);
                return;
            }
            if (actionType == 1) {
                Intent relayIntent = new Intent(context, MainActivity.class);
                // extra to identify where this click is coming from, i.e notification
                relayIntent.putExtra(AppConstants.source, AppConstants.notification);
                // pass the action type on to the activity
                relayIntent.putExtra(AppConstants.actionType, 1);
                // forward the MAC address of the peripheral
                relayIntent.putExtra(AppConstants.macAddress, intent.getStringExtra(AppConstants.macAddress));
                // A receiver context has no task of its own, so NEW_TASK is required to start the
                // activity.
                relayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(relayIntent);
            }
        }
    }
}
