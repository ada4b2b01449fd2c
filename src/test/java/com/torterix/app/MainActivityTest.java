/*
 * Runs MainActivity under Robolectric and checks what the portal's pages and the system see from
 * it: the first loaded URL, the CoteApp bridge, Firebase setup from a saved config, the stored
 * push token, deep links from notifications, reminder scheduling and the notification permission
 * prompt. Each test builds its own activity with start(). The WebView is reached through the
 * content frame, and the bridge through the objects the WebView shadow recorded. Because
 * FirebaseApp instances outlive a single test, the @After hook deletes them so one test's
 * initialization cannot satisfy another's assertions.
 */
package com.torterix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Carries all four fields, senderId included; bridgeSavesFullFirebaseConfigOnly shows that the
     * same config without senderId is rejected.
     */
    private static final String CONFIG =
            "{\"apiKey\":\"k\",\"appId\":\"1:2:android:3\",\"projectId\":\"p\",\"senderId\":\"2\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void deleteFirebase() {
        for (FirebaseApp f : FirebaseApp.getApps(app)) f.delete();
    }

    private ActivityController<MainActivity> start(Intent intent) {
        // setup() drives the activity through creation and resume, so open() and
        // askNotifications() have already run when the controller returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static WebView web(MainActivity a) {
        // MainActivity passes the WebView itself to setContentView, so it is child 0 of the
        // content frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private MainActivity.Bridge bridge(MainActivity a) {
        // The shadow keeps each object given to addJavascriptInterface under its name; this yields
        // null if "CoteApp" was never registered.
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("CoteApp");
    }

    @Test
    public void launcherStartsAppAndShowsHomeWithBridge() {
        assertTrue(app instanceof CoteApplication);
        // With nothing saved yet, starting the application must not create any FirebaseApp.
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = start(launch).get();
        // A launcher intent carries no data string, so open() falls back to HOME.
        assertEquals(PushService.HOME, shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertNotNull(bridge(a));
    }

    @Test
    public void appStartInitializesFirebaseFromSavedConfig() {
        assertTrue(Push.save(app, CONFIG));
        // Re-running the application's onCreate stands for a fresh process start that reads the
        // saved config.
        app.onCreate();
        assertEquals("p", FirebaseApp.getInstance().getOptions().getProjectId());
    }

    @Test
    public void bridgeSavesFullFirebaseConfigOnly() {
        MainActivity.Bridge b = bridge(start(new Intent(app, MainActivity.class)).get());
        // This config has no senderId and must be refused.
        assertFalse(b.saveFirebaseConfig("{\"apiKey\":\"k\",\"appId\":\"a\",\"projectId\":\"p\"}"));
        assertFalse(b.saveFirebaseConfig("not json"));
        // Refused configs leave the preferences empty and Firebase uninitialized.
        assertTrue(app.getSharedPreferences(Push.PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        assertTrue(b.saveFirebaseConfig(CONFIG));
        // The config's senderId ends up as the GCM sender id of the default FirebaseApp.
        assertEquals("2", FirebaseApp.getInstance().getOptions().getGcmSenderId());
    }

    @Test
    public void bridgeReadsTokenStoredByPushService() {
        MainActivity.Bridge b = bridge(start(new Intent(app, MainActivity.class)).get());
        // Before any token arrives, pushToken returns the empty default, not null.
        assertEquals("", b.pushToken());
        // The service stores the token in Push.PREFS under "token", which is the key the bridge
        // reads.
        Robolectric.setupService(PushService.class).onNewToken("tok-1");
        assertEquals("tok-1", b.pushToken());
    }

    @Test
    public void notificationUrlLoadsAtStartAndWhenAlreadyOpen() {
        String feed = "https://portal.example/member/post.php?id=4";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(feed), app, MainActivity.class);
        ActivityController<MainActivity> c = start(view);
        assertEquals(feed, shadowOf(web(c.get())).getLastLoadedUrl());
        String chat = "https://chat.portal.example/room.php?id=9";
        // This second intent goes through onNewIntent, which must call open() again for the chat
        // URL to replace the feed URL.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(chat), app, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        assertEquals(chat, shadowOf(web(c.get())).getLastLoadedUrl());
    }

    @Test
    public void bridgeSavesAndPreviewsReminder() {
        MainActivity.Bridge b = bridge(start(new Intent(app, MainActivity.class)).get());
        b.saveReminder("07:30", true, "[\"Go\"]");
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Turning the reminder on leaves an alarm scheduled.
        assertNotNull(shadowOf(am).peekNextScheduledAlarm());
        b.saveReminder("07:30", false, "[\"Go\"]");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The preview posts even with the reminder switched off, and it reports true.
        assertTrue(b.testReminder());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        shadowOf(nm).setNotificationsEnabled(false);
        // Once notifications are disabled, the preview reports false.
        assertFalse(b.testReminder());
    }

    @Test
    public void asksForNotificationsUnlessGranted() {
        MainActivity a = start(new Intent(app, MainActivity.class)).get();
        // Without a grant and without a rationale flag, the activity requests the permission
        // directly.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // After the permission is granted, a new activity makes no request.
        assertNull(shadowOf(start(new Intent(app, MainActivity.class)).get()).getLastRequestedPermission());
    }

    @Test
    public void explainsBeforeAskingWhenRationaleIsDue() {
        shadowOf(app.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity a = start(new Intent(app, MainActivity.class)).get();
        // While a rationale is due, nothing is requested until the dialog is answered.
        assertNull(shadowOf(a).getLastRequestedPermission());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled after the click, before the test checks for the request.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(a).getLastRequestedPermission());
    }
}
