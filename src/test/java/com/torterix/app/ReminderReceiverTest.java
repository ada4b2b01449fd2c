/*
 * Checks ReminderReceiver's daily alarm through the AlarmManager and NotificationManager shadows.
 * save() stores the time, the on flag and the lines, then arms or clears the alarm. fire() takes
 * the next scheduled alarm, sends its PendingIntent and idles the main looper so the receiver
 * runs. The tests cover arming the next occurrence of HH:MM and rejecting malformed times. They
 * also check that a fired alarm posts notification 7003 with the day's line and the goals link and
 * rearms, that the stored off flag suppresses posting, and that a boot broadcast rearms without
 * posting.
 */
package com.torterix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager nm =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void fire() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's list, unlike peek, so a later
        // peek can only see an alarm armed afterwards.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void saveArmsTheNextTimeOfDay() {
        Calendar soon = Calendar.getInstance();
        // Five minutes in the past means today's slot is gone and the alarm must roll to tomorrow.
        // For example, at 10:00 the time 09:55 triggers tomorrow at 09:55, about 23h55m ahead.
        soon.add(Calendar.MINUTE, -5);
        String time = String.format("%02d:%02d", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE));
        ReminderReceiver.save(app, time, true, null);
        long at = alarms.peekNextScheduledAlarm().triggerAtTime;
        long now = System.currentTimeMillis();
        assertTrue(at > now && at <= now + 24 * 3600_000L);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(at);
        assertEquals(soon.get(Calendar.HOUR_OF_DAY), trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(soon.get(Calendar.MINUTE), trigger.get(Calendar.MINUTE));
        ReminderReceiver.save(app, "7:30", true, null);
        // A one-digit hour is rejected, and the alarm armed just before is left cleared.
        assertNull(alarms.peekNextScheduledAlarm());
        ReminderReceiver.save(app, "07:30", false, null);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void alarmPostsTodaysLineAndRearms() throws Exception {
        ReminderReceiver.save(app, "08:00", true, "[\"a\",\"b\",\"c\"]");
        fire();
        Calendar c = Calendar.getInstance();
        String[] lines = {"a", "b", "c"};
        Notification n = nm.getNotification(7003);
        // The line index is (dayOfYear - 1 + year * 365) mod the line count. For day 1 of 2024
        // this is 738760 % 3 = 1, so the line is "b".
        assertEquals(lines[(c.get(Calendar.DAY_OF_YEAR) - 1 + c.get(Calendar.YEAR) * 365) % 3], text(n));
        assertEquals("https://portal.example/member/goals.php",
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // Firing schedules the next day's alarm again.
        assertNotNull(alarms.peekNextScheduledAlarm());
        ReminderReceiver.save(app, "08:00", true, "[]");
        fire();
        // An empty line list falls back to the built-in text.
        assertTrue(text(nm.getNotification(7003)).contains("Your 10 goals for today are ready"));
    }

    @Test
    public void offPostsNothing() throws Exception {
        ReminderReceiver.save(app, "08:00", true, null);
        // This flips the stored flag without calling save, so the alarm stays armed and the
        // receiver must check the flag when it fires.
        app.getSharedPreferences(ReminderReceiver.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("on", false).apply();
        fire();
        assertTrue(nm.getAllNotifications().isEmpty());
    }

    @Test
    public void bootRearmsWithoutPosting() {
        ReminderReceiver.save(app, "08:00", true, null);
        // Clears the alarm armed by save, so the peek below only sees one armed by the boot
        // handling.
        alarms.getNextScheduledAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
        assertTrue(nm.getAllNotifications().isEmpty());
    }
}
