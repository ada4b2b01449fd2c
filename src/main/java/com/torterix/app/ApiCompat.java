/*
 * Thin static wrappers that create notification builders and channels, and check or request
 * permissions, on newer API levels. Each method only forwards to the platform call, so callers
 * must check the SDK version first. The lint suppressions keep those calls from being flagged
 * here.
 */
package com.torterix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

/**
 * Centralized calls that need newer API levels. Callers guard them with SDK
 * version checks.
 */
public final class ApiCompat {
    private ApiCompat() {}

    @SuppressWarnings("NewApi")
    public static int permissionState(MainActivity a, String permission) {
        return a.checkSelfPermission(permission);
    }

    @SuppressWarnings({"NewApi", "deprecation"})
    public static boolean shouldShowRationale(MainActivity a, String permission) {
        return a.shouldShowRequestPermissionRationale(permission);
    }

    @SuppressWarnings("NewApi")
    public static void requestPermissions(MainActivity a, String[] permissions, int requestCode) {
        a.requestPermissions(permissions, requestCode);
    }

    @SuppressWarnings("NewApi")
    public static Notification.Builder newBuilder(Context c, String channelId) {
        return new Notification.Builder(c, channelId);
    }

    @SuppressWarnings("NewApi")
    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
