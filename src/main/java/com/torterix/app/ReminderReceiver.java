/*
 * Keeps a one-shot daily alarm armed from a stored HH:MM time and on flag. Each delivery posts a
 * goals reminder, whose text rotates daily through a stored JSON array of lines, and then re-arms.
 * save stores the settings and re-arms. test posts the same notification whatever the on flag
 * says. All state lives in one private preferences file that is read fresh on each call.
 */
package com.torterix.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;

/**
 * Posts the daily goals reminder at the chosen time, using message lines that
 * are cached here.
 */
public class ReminderReceiver extends BroadcastReceiver {
    static final String PREFS = "cote_reminder";
    static final String ACTION = "com.torterix.app.DAILY_GOALS";
    private static final String CHANNEL = "daily_goals";
    private static final String GOALS_URL = "https://portal.example/member/goals.php";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other intent delivered here skips posting but still re-arms.
        if (intent != null && ACTION.equals(intent.getAction())) {
            show(context, false);
        }
        // Re-arm for the next day (the alarm is one-shot).
        schedule(context);
    }

    /** Persist the reminder settings + lines, then (re)arm. */
    static void save(Context context, String time, boolean enabled, String linesJson) {
        // A null time becomes empty, which schedule rejects, so no alarm is set. Null lines become
        // an empty array, which makes line() fall back to its default text.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("time", time == null ? "" : time)
                .putBoolean("on", enabled)
                .putString("lines", linesJson == null ? "[]" : linesJson)
                .apply();
        schedule(context);
    }

    /** Arm (or disarm) the daily alarm from stored settings. */
    static void schedule(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = alarmIntent(context);
        // Cancelling first, with an intent equal to the one set earlier, means a disabled or
        // changed reminder drops the old alarm before any new one is set.
        am.cancel(pi);
        String time = p.getString("time", "");
        // Only the HH:MM shape is checked here, so 7:30 without a leading zero leaves the reminder
        // disarmed.
        if (!p.getBoolean("on", false) || time == null || !time.matches("\\d{2}:\\d{2}")) return;
        int hour = Integer.parseInt(time.substring(0, 2));
        int minute = Integer.parseInt(time.substring(3, 5));
        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, hour);
        trigger.set(Calendar.MINUTE, minute);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        // The 30-second margin moves near-now times to tomorrow. A reminder set for 07:00 and
        // scheduled at 06:59:45 lands a day ahead. The same margin keeps the re-arm from onReceive
        // at 07:00 from firing again that minute.
        if (trigger.getTimeInMillis() <= System.currentTimeMillis() + 30_000) {
            trigger.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setAndAllowWhileIdle lets the alarm fire during Doze; older versions use a plain
            // set.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), pi);
        }
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent i = new Intent(context, ReminderReceiver.class).setAction(ACTION);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // A fixed request code and action return the same PendingIntent on every call, which lets
        // cancel in schedule find the earlier alarm.
        return PendingIntent.getBroadcast(context, 7001, i, flags);
    }

    /** Today's message, rotating through the cached lines. */
    private static String line(Context context) {
        try {
            JSONArray arr = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("lines", "[]"));
            if (arr.length() > 0) {
                Calendar c = Calendar.getInstance();
                // Each new day advances the index by one, modulo the line count. With 4 lines,
                // index 3 is followed by index 0. After a 366-day year, the last day and the next
                // year's first day give the same sum, so one line repeats.
                int idx = (c.get(Calendar.DAY_OF_YEAR) - 1 + c.get(Calendar.YEAR) * 365) % arr.length();
                return arr.optString(idx, "");
            }
        } catch (Exception ignored) {
            // fall through to the built-in default
        }
        return "☀️ Good morning! Your 10 goals for today are ready.";
    }

    /** Fire one reminder immediately so the member can preview it. */
    static boolean test(Context context) {
        return show(context, true);
    }

    private static boolean show(Context context, boolean immediateTest) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Scheduled firings respect the on flag; a test preview ignores it.
        if (!immediateTest && !p.getBoolean("on", false)) return false;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        // When the user has blocked notifications, this reports false instead of posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel c = ApiCompat.newChannel(CHANNEL, "Daily goals", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Morning reminder for your 10 daily goals");
            nm.createNotificationChannel(c);
        }
        Intent open = new Intent(context, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(GOALS_URL))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(context, 7002, open, piFlags);
        String text = line(context);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ApiCompat.newBuilder(context, CHANNEL) : new Notification.Builder(context);
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle("CoTE · Daily Goals")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setColor(Color.parseColor("#06285F"));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }
        try {
            // A fixed id means each reminder replaces the previous one if it is still showing.
            nm.notify(7003, b.build());
            return true;
        } catch (SecurityException ignored) {
            return false;
        }
    }
}
