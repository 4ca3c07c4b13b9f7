/*
 * Handles an incoming push message. A message that has no "message" value is only logged.
 * Otherwise it posts a high-importance notification that opens MapActivity, then sends the raw
 * message text as a local broadcast. The notification id is fixed, so each new request replaces
 * the previous notification.
 */
package com.zendevan.drivrrpartner.e;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dravivo.driver.MapActivity;
import com.google.android.gms.gcm.GcmListenerService;
import com.zendevan.drivrrpartner.prefs.Logger;
import com.taxiecaudor.driver.R;

/**
 * Receives the push message of a new ride request: shows it as notification 0, which the request
 * screen cancels once the driver answers, and hands the ride's JSON to that screen as the local
 * broadcast new_request.
 */
public class GcmMessageService extends GcmListenerService {

    private static final String CHANNEL_ID = "ride_requests";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        Logger.logInfo("GcmMessageService", "push from " + from + ": " + message);
        // With no message text, no notification is shown and no broadcast is sent.
        if (message == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. Creating a channel that already
        // exists again does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every message.
        // FLAG_IMMUTABLE stops other apps from changing the Intent.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MapActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.rider_user_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.text_new_request))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        // The fixed id 0 replaces an earlier request's notification instead of adding another one.
        manager.notify(0, notification);

        // The local broadcast reaches only receivers inside this app that are registered for
        // "new_request". If none is registered when the message comes, the ride data is lost.
        Intent intent = new Intent("new_request");
        intent.putExtra("new_request", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
