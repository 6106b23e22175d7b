/*
 * Schedules local notifications for later delivery. generateNotification turns a Bundle of fields
 * into a built Notification, wraps it in a broadcast PendingIntent aimed at NotificationPublisher,
 * and sets an AlarmManager alarm for the requested time. Each scheduled id is kept twice: in an
 * in-memory SparseArray of PendingIntents, which cancelNotification uses, and in a private
 * preferences file, which cancelAllNotifications reads. The bulk cancel therefore also reaches ids
 * recorded before this instance existed. The singleton is created lazily and relies on
 * Core.getApp() returning the running Application.
 */
package com.mz.jix;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import android.util.SparseArray;

import java.util.Map;
import java.util.Set;

//**************************************************

public final class LocalNotifManager
{
    private static LocalNotifManager _instance = null;

    private LocalNotifManager()
    {
    }

    public static LocalNotifManager instance()
    {
        if (_instance == null) {
            _instance = new LocalNotifManager();
        }
        return _instance;
    }

    /**
     * An ID of 0 means none was given, since unique_id starts at 0 when the Bundle has no "ID";
     * such requests are logged and not scheduled.
     */
    private final static int kErrorNotifId = 0;
    private static final String kRawDir = "raw";
    private static final String kResourcePath = "android.resource://";
    /**
     * Held in memory only, so it contains just the ids scheduled by this instance; an entry leaves
     * it when cancelNotification succeeds.
     */
    private SparseArray<PendingIntent> _postedNotifs = new SparseArray<PendingIntent>();

    private final static String localNotifFileName = "localNotifData";

    /**
     * Returns null when no Application or base context is available; recordNotif then skips
     * persisting the id but still keeps it in memory.
     */
    private SharedPreferences getLocalSharedPreferences()
    {
        Application app = Core.getApp();
        if (app != null) {
            Context ctx = app.getBaseContext();
            if (ctx != null) {
                return ctx.getSharedPreferences(localNotifFileName, Context.MODE_PRIVATE);
            }
        }
        return null;
    }

    private void recordNotif(int notifId, PendingIntent pendingIntent)
    {
        SharedPreferences pref = getLocalSharedPreferences();
        if (pref != null) {
            Core.logd("LocalNotifManager: saving " + notifId + " in registerNotif");
            SharedPreferences.Editor edit = pref.edit();
            // The key is the id as decimal text and the value is the id itself, which
            // cancelAllNotifications reads back as an Integer.
            edit.putInt(Integer.toString(notifId), notifId);
            edit.apply();
        }
        _postedNotifs.put(notifId, pendingIntent);
    }

    private Uri _getSoundUri(Context context, String sound)
    {
        Uri soundUri = null;

        // Raw resource names carry no extension, so "chime.aac" becomes "chime"; the cut is made
        // at the first ".aac" found.
        if(sound.endsWith(".aac")) {
            // make sure we strip the extension
            sound = sound.substring(0, sound.indexOf(".aac", 0));
        }

        try {
            // getIdentifier returns 0 when no raw resource has that name, which leaves soundUri
            // null.
            int resourceId = context.getResources().getIdentifier(sound, kRawDir, context.getPackageName());

            if (resourceId != 0) {
                Core.logd("Found sound resource id:" + resourceId + ", for sound name:" + sound);
                soundUri = Uri.parse(kResourcePath + context.getPackageName() + "/" + resourceId);
            } else {
                Core.logw("Failed to load sound for resource id:" + resourceId + ", sound name:" + sound);
            }
        } catch (NullPointerException ex) {
            Core.loge(ex.getMessage());
        }

        return soundUri;
    }

    private PendingIntent _createNotifIntent(Context context, Class<?> activity, Bundle data, int unique_id)
    {
        Intent notificationIntent = new Intent(context, activity);
        notificationIntent.putExtras(data);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is the notification id, so each id gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT drops any earlier one for that id, and FLAG_ONE_SHOT lets the new
        // one be used once.
        return PendingIntent.getActivity(context, unique_id, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent _createAlarmIntent(Context context, Notification notif, int notifId)
    {
        Intent notificationIntent = new Intent(context, NotificationPublisher.class);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notifId);
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, notif);
        // The request code is notifId and the target is NotificationPublisher, so a later call
        // with the same id matches this PendingIntent even when the extras differ.
        // cancelAllNotifications relies on that when it passes a null notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    private String _generateNotification(Bundle data, Class<?> activity)
    {
        Context context = Core.getApp();
        // The default body, used when the Bundle has no "body" key.
        String message = "You\'ve received new messages.";
        Set<String> keys = data.keySet();
        String sound = "";
        int res_id_icon                        = Core.appResId("icon","drawable");
        int res_id_note_icon                = Core.appResId("note_icon","drawable");

        long when = System.currentTimeMillis();
        int unique_id = 0;
        boolean critical = false;

        // Receive needed query params
        for (String thisKey : keys) {
            Core.logd("LocalNotifManager received key: " + thisKey);
            switch (thisKey) {
                case "body":
                    message = data.getString(thisKey);
                    Core.logd("received body: " + message);
                    break;
                case "ID":
                    unique_id = data.getInt(thisKey);
                    Core.logd("received new Id: " + unique_id);
                    break;
                case "sound":
                    sound = data.getString(thisKey);
                    Core.logd("received sound: " + sound);
                    break;
                case "when":
                    when = data.getInt(thisKey);
                    // "when" arrives as whole seconds since the epoch and is scaled to
                    // milliseconds after widening to long, so the multiplication cannot overflow
                    // an int. Example: 90 becomes 90000.
                    when *= 1000;
                    Core.logd("received when: " + when);
                    break;
                case "critical":
                    critical = data.getBoolean(thisKey);
                    Core.logd("received critical: " + critical);
                    break;
            }
        }

        // A missing or zero ID skips scheduling entirely, yet the message is still returned to the
        // caller.
        if (unique_id == kErrorNotifId) {
            Core.loge("Local Notification: No unique ID was given");
        }
        else {

            String title = context.getString(R.string.app_name);

            // Create pending intent
            PendingIntent intent = _createNotifIntent(context, activity, data, unique_id);

            // Get the sound uri
            Uri soundUri = _getSoundUri(context, sound);

            Bitmap large_icon = BitmapFactory.decodeResource(context.getResources(), res_id_icon);
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

            style.addLine(message);
            style.setBigContentTitle(title);

            // The notification.
            Notification notification = new NotificationCompat.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(res_id_note_icon)
                    .setContentIntent(intent)
                    .setLargeIcon(large_icon)
                    .setAutoCancel(true)
                    .setNumber(unique_id)
                    .setStyle(style)
                    .setSound(soundUri)
                    .setWhen(when)
                    .build();

            // The alarm intent is built after the notification because it carries the notification
            // as an extra. It is recorded before the alarm is set, so it can be cancelled by id.
            PendingIntent pi = _createAlarmIntent(context, notification, unique_id);
            recordNotif(unique_id, pi);

            // Schedule the alarm that posts the notification
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // On API 23 and up, critical notifications use setExactAndAllowWhileIdle so they fire
            // during Doze, and others use setExact. On API 19 to 22, set is inexact, so critical
            // ones use setExact. On older versions, set already fires at the exact time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (critical) {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
                } else {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, when, pi);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (critical) {
                    alarmMgr.setExact(AlarmManager.RTC_WAKEUP, when, pi);
                } else {
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, when, pi);
                }
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, when, pi);
            }
        }

        return message;
    }

    /**
     * Resolves the main activity class by name so that tapping the notification opens it. Returns
     * null only when that class cannot be found; otherwise it returns the message, even when a
     * missing ID stopped scheduling.
     */
    public String generateNotification(Bundle data)
    {
        Core.logd("LocalNotifManager generateNotification");
        String message = null;

        try {
            String class_name = Core.getMainActivityName();
            Class<?> activity = Class.forName(class_name);
            message = _generateNotification(data, activity);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            Core.loge("Activity could not be found, cannot set up pending intent for LocalNotifManager notification!");
        }

        return message;
    }

    /**
     * Returns false for an id not scheduled through this instance, or one already cancelled; the
     * id's entry in preferences is left in place.
     */
    public boolean cancelNotification(int id)
    {
        boolean result = false;
        PendingIntent notif_intent = _postedNotifs.get(id);
        if (notif_intent == null) {
            // Notification hasn't been scheduled or was already canceled
            return result;
        }

        //cancel pending alarm
        AlarmManager alarmMgr = (AlarmManager) Core.getApp().getSystemService(Context.ALARM_SERVICE);

        alarmMgr.cancel(notif_intent);
        _postedNotifs.remove(id);

        result = true;
        return result;
    }

    // Return false if there is no saved notification data
    public boolean cancelAllNotifications()
    {
        boolean result = false;

        Context context = Core.getApp();
        AlarmManager alarmMgr = (AlarmManager) Core.getApp().getSystemService(Context.ALARM_SERVICE);
        SharedPreferences pref = getLocalSharedPreferences();

        // Don't do anything if there are no notifications
        Map allContent = pref.getAll();
        if (allContent == null) {
            return result;
        }

        Set set = allContent.entrySet();

        Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);

        // Each stored value is an id. A broadcast PendingIntent rebuilt with that id and the same
        // target matches the scheduled one, so cancelling it stops the alarm.
        for (Map.Entry entry : entries) {
            alarmMgr.cancel(_createAlarmIntent(context, null, (Integer) entry.getValue()));
        }

        //clear the notification data
        SharedPreferences.Editor edit = pref.edit();
        // Every recorded id is removed at once, after its alarm has been cancelled.
        edit.clear();
        edit.apply();
        result = true;

        return result;
    }

}

//**************************************************
