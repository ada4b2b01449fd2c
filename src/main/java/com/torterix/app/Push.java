/*
 * Validates a Firebase config and stores it in a private preferences file, then starts the default
 * Firebase app from those stored values. It also creates the notification channels that pushed
 * messages are posted to. save and init share four keys, so save must have run once, in this or an
 * earlier process, before init can succeed. channels works on its own and only creates what is
 * missing.
 */
package com.torterix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import org.json.JSONObject;

/**
 * FCM support. Stores the Firebase web-app config it is handed and initializes
 * Firebase programmatically from it.
 */
final class Push {
    /**
     * Shared with PushService, which also writes the FCM token into this file.
     */
    static final String PREFS = "cote_push";
    static final String CH_CHATS = "chats";
    static final String CH_FEED = "feed";
    static final String CH_QUIET = "quiet";

    private Push() {}

    /** Persist Firebase config; fails unless all four fields are present. */
    static boolean save(Context context, String json) {
        // Malformed JSON throws here, and the catch turns that into false, so nothing is stored.
        try {
            JSONObject j = new JSONObject(json);
            String apiKey = j.optString("apiKey", "");
            String appId = j.optString("appId", "");
            String projectId = j.optString("projectId", "");
            String sender = j.optString("senderId", "");
            // optString turns missing keys into empty strings, so a missing or empty field rejects
            // the whole config and leaves earlier stored values untouched.
            if (apiKey.isEmpty() || appId.isEmpty() || projectId.isEmpty() || sender.isEmpty()) {
                return false;
            }
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so an init call right after this reads the new values.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("apiKey", apiKey).putString("appId", appId)
                    .putString("projectId", projectId).putString("senderId", sender)
                    .apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Initialize the default Firebase app from stored config. Idempotent. */
    static boolean init(Context context) {
        try {
            // Because this returns before reading preferences, a config saved after Firebase has
            // started does not replace the running app until the process restarts.
            if (!FirebaseApp.getApps(context).isEmpty()) return true;
            SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String apiKey = p.getString("apiKey", "");
            String appId = p.getString("appId", "");
            String projectId = p.getString("projectId", "");
            String sender = p.getString("senderId", "");
            if (apiKey.isEmpty() || appId.isEmpty() || projectId.isEmpty() || sender.isEmpty()) {
                return false;
            }
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApiKey(apiKey)
                    .setApplicationId(appId)
                    .setProjectId(projectId)
                    .setGcmSenderId(sender)
                    .build();
            // initializeApp throws if a default app already exists, and the catch reports that as
            // false.
            FirebaseApp.initializeApp(context, options);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Notification channels: high for messages, default for the feed, low for quiet hours. */
    static void channels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Each channel is created only when absent, so existing channels and any settings the user
        // changed on them stay as they are.
        if (nm.getNotificationChannel(CH_CHATS) == null) {
            NotificationChannel c = ApiCompat.newChannel(CH_CHATS, "Chats", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("Private messages and chamber room messages");
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CH_FEED) == null) {
            NotificationChannel c = ApiCompat.newChannel(CH_FEED, "Daily Feed", NotificationManager.IMPORTANCE_DEFAULT);
            c.setDescription("Comments, likes and mentions on Daily Feed");
            nm.createNotificationChannel(c);
        }
        if (nm.getNotificationChannel(CH_QUIET) == null) {
            NotificationChannel c = ApiCompat.newChannel(CH_QUIET, "Quiet hours", NotificationManager.IMPORTANCE_LOW);
            c.setDescription("Notifications between 10 PM and 7 AM, without sound");
            nm.createNotificationChannel(c);
        }
    }
}
