/*
 * Receives alarm intents: it takes the prebuilt Notification and its id out of the extras and
 * hands both to NotificationManager.
 */
package com.mz.jix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of LocalNotifManager's alarms: posts the notification that the alarm carries.
 */
public class NotificationPublisher extends BroadcastReceiver
{
    /**
     * Extra keys; the code that builds the alarm intent must put its values under these same
     * strings.
     */
    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // A missing id defaults to 0, and a later notification with the same id replaces the one
        // shown.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        Core.logd("NotificationPublisher: posting " + id);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }
}
