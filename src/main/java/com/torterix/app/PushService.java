/*
 * Turns each FCM data message into a notification that opens MainActivity at a link limited to
 * https on the portal host. The message's tag keys both the PendingIntent and the posted
 * notification, so a later message with the same tag replaces the earlier one. New tokens are only
 * stored in the shared push preferences.
 */
package com.torterix.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Handles FCM data messages for CoTE. Shows the notification itself on every
 * API level so it can apply channel logic/quiet hours.
 */
public class PushService extends FirebaseMessagingService {
    /**
     * Fallback link when the message has no url or a url that fails the host check.
     */
    static final String HOME = "https://portal.example/member/feed.php";

    @Override
    public void onNewToken(String token) {
        // Stored locally so it can be registered with the server later.
        getSharedPreferences(Push.PREFS, Context.MODE_PRIVATE).edit()
                .putString("token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        if (d == null || d.isEmpty()) return;

        String title = val(d, "title", "CoTE");
        String body = val(d, "body", "");
        String url = val(d, "url", HOME);
        String tag = val(d, "tag", "cote");
        boolean quiet = "1".equals(d.get("quiet"));

        // Strict own-host validation: exact host or a subdomain of it.
        Uri target = Uri.parse(url);
        // The scheme is compared exactly as given, so an upper-case HTTPS link falls back to HOME,
        // while the host is lower-cased first. For example, a.portal.example passes, but
        // portal.example.com fails both host tests and is replaced.
        String host = target.getHost() == null ? "" : target.getHost().toLowerCase();
        if (!"https".equals(target.getScheme())
                || !(host.equals("portal.example") || host.endsWith(".portal.example"))) {
            target = Uri.parse(HOME);
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Push.channels(this);
        // quiet overrides ch, so a quiet chat message still goes to the low-importance channel;
        // any ch other than chats lands in the feed channel.
        String channel = quiet ? Push.CH_QUIET
                : "chats".equals(d.get("ch")) ? Push.CH_CHATS : Push.CH_FEED;

        Intent open = new Intent(this, MainActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
        // The tag's hash gives each tag its own PendingIntent; with a shared request code,
        // FLAG_UPDATE_CURRENT would overwrite the link of an earlier notification.
        PendingIntent pi = PendingIntent.getActivity(this, tag.hashCode(), open, piFlags);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ApiCompat.newBuilder(this, channel) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setColor(Color.parseColor("#06285F"));
        // Before API 26 there are no channels, so priority and default sound, vibration and lights
        // stand in for channel importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (quiet) {
                b.setPriority(Notification.PRIORITY_LOW);
            } else {
                b.setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_ALL);
            }
        }
        try {
            nm.notify(tag, 7100, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted
        }
    }

    private static String val(Map<String, String> m, String k, String fallback) {
        String v = m.get(k);
        // Blank or whitespace-only values count as missing, but a value that passes is returned
        // untrimmed.
        return (v == null || v.trim().isEmpty()) ? fallback : v;
    }
}
