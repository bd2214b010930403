/*
 * Turns an incoming GCM bundle into a status-bar notification. processNotification wraps the
 * bundle in a GcmMessage and acts only on the notification type. For that type it builds a tap
 * action that opens CabOrderActivity with the message's order code, then posts the notification.
 * Every post uses the same id, so a newer notification replaces the one already shown.
 */
package ru.zaldevel.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.briletec.services.GcmBaseService;

import ru.zaldevel.R;
import ru.zaldevel.model.GcmMessage;
import ru.zaldevel.screens.CabOrderActivity;

public class GcmIntentService extends GcmBaseService {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Passed to every notify call, so there is at most one of these notifications on screen at a
     * time.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void processNotification(Bundle bundle) {
        GcmMessage message = new GcmMessage(bundle);
        // Only TYPE_NOTIFICATION posts a notification, and every other type is ignored.
        switch (message.getTypeNotification()) {
            // order completed
            case GcmMessage.TYPE_NOTIFICATION:
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Intent contentIntent = new Intent(this, CabOrderActivity.class);
                // If CabOrderActivity is already in the task, the activities above it are cleared
                // and, being on top, the existing instance receives this intent instead of a new
                // one being created.
                contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent.putExtra("orderCode", message.getOrderCode());
                // FLAG_ONE_SHOT lets this pending intent be sent only once; FLAG_UPDATE_CURRENT gives it
                // this message's order code.
                PendingIntent contentPendingIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                // The order_completed resource is a format pattern whose placeholder takes the
                // order code.
                String contentText = String.format(getString(R.string.order_completed), message.getOrderCode());
                // DEFAULT_ALL turns on the default sound, vibration and lights, and auto-cancel
                // removes the notification once it is tapped.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentIntent(contentPendingIntent)
                        .setSmallIcon(R.drawable.icon_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(contentText)
                        .setTicker(contentText)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true);
                // Any exception from posting is printed and dropped, so a failed post does not end
                // message processing.
                try {
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
