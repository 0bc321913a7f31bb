/*
 * Shows one peripheral's state as an ongoing notification, and only when the license check passes.
 * It fills a collapsed and an expanded custom layout from the peripheral's card and may add a
 * primary-action button that broadcasts to NotificationProcessingReceiver. While the peripheral is
 * connected, tapping the notification opens the detail activity. Every peripheral uses the same
 * notification id, 30017, so at most one such notification exists and each call replaces it.
 */
package com.symbol.devicecentral;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

public class PeripheralNotifier {
    public static String logTag = "PeripheralNotificationManager";
    Context context;
    NotificationManager notificationManager;
    public PeripheralNotifier(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    /**
     * Cancels the shared id 30017, which removes whichever peripheral's notification is showing.
     */
    public void cancelNotification(Peripheral peripheral) {
        notificationManager.cancel(30017);
    }
    public void showNotification(Peripheral peripheral, boolean isNew) {
        if(LicenseTieringClient.isLicensed()) {
            RemoteViews bigView = new RemoteViews(context.getPackageName(), R.layout.device_notification_big);
            bigView.setTextViewText(R.id.peripheralTitle, peripheral.getCard().getTitle());
            if (peripheral.isConnected()) {
                bigView.setTextViewText(R.id.peripheralDetail1, peripheral.getCard().getDetail1());
                bigView.setTextViewText(R.id.peripheralDetail2, peripheral.getCard().getDetail2());
            } else {
                bigView.setTextViewText(R.id.peripheralDetail1, context.getResources().getString(R.string.bluetoothPeripheralDisconnectedText));
                bigView.setTextViewText(R.id.peripheralDetail2, "");
            }
            bigView.setImageViewResource(R.id.imageView, peripheral.getCard().getIconResource());
            // The button appears only when the peripheral has a primary action and is connected.
            // The peripheral goes in as a Parcelable extra, so it is written with writeToParcel.
            // The request code is the peripheral's index, and FLAG_UPDATE_CURRENT replaces the
            // extras of an earlier intent with the same code.
            if (peripheral.hasPrimaryAction() && peripheral.isConnected()) {
                bigView.setViewVisibility(R.id.bottom_bar_layout, View.VISIBLE);
                bigView.setTextViewText(R.id.peripheralPrimaryAction, peripheral.getCard().getTypeName());
                Intent actionIntent = new Intent(context, NotificationProcessingReceiver.class);
                actionIntent.putExtra(AppConstants.associatedPeripheral, peripheral);
                actionIntent.putExtra(AppConstants.actionType, 0);
                actionIntent.putExtra(AppConstants.macAddress, peripheral.getAddress());
                PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, peripheral.getIndex(), actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                bigView.setOnClickPendingIntent(R.id.peripheralPrimaryAction, actionPendingIntent);
            } else {
                bigView.setTextViewText(R.id.peripheralPrimaryAction, "");
                bigView.setViewVisibility(R.id.bottom_bar_layout, View.GONE);
            }
            RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.device_notification_normal);
            smallView.setTextViewText(R.id.peripheralTitle, peripheral.getCard().getTitle());
            smallView.setTextViewText(R.id.peripheralDetail1, (peripheral.isConnected() ? peripheral.getCard().getDetail1() : context.getResources().getString(R.string.bluetoothPeripheralDisconnectedText)));
            smallView.setImageViewResource(R.id.imageView, peripheral.getCard().getIconResource());
            // The fixed-action icon is set only on the expanded layout, showing disconnect or
            // connect according to the current state.
            if (peripheral.hasFixedAction()) {
                bigView.setImageViewResource(R.id.peripheralFixedAction, peripheral.isConnected() ? R.drawable.ic_disconnect : R.drawable.ic_connect);
            }
            // Cancelling first means the rebuilt notification is posted anew rather than updated
            // in place.
            notificationManager.cancel(30017);
            // A new peripheral posts at default importance and an update at low importance.
            int importance = (isNew ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
            NotificationChannel channel = new NotificationChannel("DeviceCentral", "Device Central", importance);
            notificationManager.createNotificationChannel(channel);
            Notification.Builder smallNotification = new Notification.Builder(context, "DeviceCentral")
                    .setContentTitle(peripheral.getCard().getTitle())
                    .setContent(smallView)
                    .setOngoing(true)
                    .setCustomBigContentView(bigView);
            // The status-bar icon comes from the peripheral's own icon resource, while both
            // layouts use the card's icon.
            smallNotification.setSmallIcon(peripheral.getIconResource());
            if (peripheral.isConnected()) {
                Intent detailsIntent = new Intent(context, peripheral.getDetailActivity());
                detailsIntent.putExtras(peripheral.getDetailExtras());
                // The request code is the index plus 3000, so index 2 gives 3002. With
                // FLAG_UPDATE_CURRENT, a later peripheral with the same index replaces these
                // extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, peripheral.getIndex() + 3000, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                smallNotification.setContentIntent(pendingIntent);
            }
            PeripheralMonitorService.log(logTag, "Updating Notification");
            notificationManager.notify(30017, smallNotification.build());
        }
    }
}
