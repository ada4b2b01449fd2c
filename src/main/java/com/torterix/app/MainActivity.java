package com.torterix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The member portal in a WebView. Its pages reach the app through the "CoteApp" bridge.
 */
public class MainActivity extends Activity {
    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        // The bridge is called from the portal's JavaScript.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(), "CoteApp");
        setContentView(web);
        open(getIntent());
        askNotifications();
    }

    /** Notifications open this activity SINGLE_TOP, so a tap while it is open lands here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    /** Loads the URL a notification points to, or HOME for the launcher. */
    private void open(Intent intent) {
        String url = intent == null ? null : intent.getDataString();
        web.loadUrl(url == null ? PushService.HOME : url);
    }

    private void askNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        String permission = Manifest.permission.POST_NOTIFICATIONS;
        if (ApiCompat.permissionState(this, permission) == PackageManager.PERMISSION_GRANTED) return;
        String[] permissions = {permission};
        if (ApiCompat.shouldShowRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setMessage("CoTE uses notifications for messages, the Daily Feed and your daily goals reminder.")
                    .setPositiveButton("OK", (d, w) -> ApiCompat.requestPermissions(this, permissions, 1))
                    .show();
        } else {
            ApiCompat.requestPermissions(this, permissions, 1);
        }
    }

    /** The methods the portal's pages call as CoteApp.*. */
    final class Bridge {
        /** Stores the Firebase web-app config and initializes Firebase; false when rejected. */
        @JavascriptInterface
        public boolean saveFirebaseConfig(String json) {
            if (!Push.save(MainActivity.this, json)) return false;
            Push.init(MainActivity.this);
            return true;
        }

        /** The FCM token PushService stored, "" when none, for the page to register. */
        @JavascriptInterface
        public String pushToken() {
            return getSharedPreferences(Push.PREFS, Context.MODE_PRIVATE).getString("token", "");
        }

        @JavascriptInterface
        public void saveReminder(String time, boolean on, String linesJson) {
            ReminderReceiver.save(MainActivity.this, time, on, linesJson);
        }

        @JavascriptInterface
        public boolean testReminder() {
            return ReminderReceiver.test(MainActivity.this);
        }
    }
}
