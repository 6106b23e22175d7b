/*
 * Tests LocalNotifManager against Robolectric's shadow alarm and notification services. note
 * builds the bundle that callers hand to generateNotification: body, ID, sound, a when in seconds,
 * and a critical flag. generateNotification returns the body and schedules an alarm only when an
 * ID is present. The tests follow one notification from alarm to posted notification to the
 * activity it opens, show that a bundle without an ID schedules nothing, and cancel single
 * notifications and all of them, which also empties the localNotifData preferences.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class LocalNotifTest extends AppTest
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's alarm service exposes what the manager scheduled, through
     * peekNextScheduledAlarm and getScheduledAlarms.
     */
    final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    static Bundle note(int id, String body)
    {
        Bundle bundle = new Bundle();
        bundle.putString("body", body);
        bundle.putInt("ID", id);
        bundle.putString("sound", "chime.aac");
        // The time is in seconds since the epoch, so the scheduled trigger is this value times
        // 1000, i.e. 1900000000000 ms.
        bundle.putInt("when", 1900000000);
        bundle.putBoolean("critical", true);
        return bundle;
    }

    @Test
    public void notificationIsScheduledPostedAndOpensTheGame() throws Exception
    {
        MainActivity main = start();

        assertEquals("Your castle is ready", LocalNotifManager.instance().generateNotification(note(42, "Your castle is ready")));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1900000000000L, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Wall-clock wake-up with allow-while-idle is the alarm form that still fires while the
        // device is in idle mode.
        assertTrue(alarm.isAllowWhileIdle());

        // Firing the alarm and idling lets the notification be posted under its bundle ID, 42,
        // with the app title Jix and the body as text.
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("Jix", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your castle is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the content intent starts MainActivity and carries the body over as an extra.
        notification.contentIntent.send();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Your castle is ready", open.getStringExtra("body"));
    }

    @Test
    public void withoutIdNothingIsScheduled()
    {
        start();
        Bundle bundle = note(0, "no id");
        // Without ID the body is still returned, but no alarm is set.
        bundle.remove("ID");
        assertEquals("no id", LocalNotifManager.instance().generateNotification(bundle));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelOneOrAll()
    {
        start();
        LocalNotifManager notifs = LocalNotifManager.instance();
        notifs.generateNotification(note(1, "one"));
        notifs.generateNotification(note(2, "two"));
        notifs.generateNotification(note(3, "three"));

        assertTrue(notifs.cancelNotification(1));
        // A second cancel of the same ID and a cancel of an ID never scheduled both return false;
        // the first cancel of 1 succeeds and leaves 2 and 3 scheduled.
        assertFalse(notifs.cancelNotification(1));
        assertFalse(notifs.cancelNotification(99));
        assertEquals(2, alarms.getScheduledAlarms().size());

        assertTrue(notifs.cancelAllNotifications());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(app.getSharedPreferences("localNotifData", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
