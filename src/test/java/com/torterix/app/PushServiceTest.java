/*
 * Feeds data-only RemoteMessages to PushService and inspects what the notification manager shadow
 * recorded. push() turns alternating key/value arguments into the message Bundle. It then fetches
 * the notification posted under the message's tag, or "cote" when the message has none, and id
 * 7100. url() reads the data URI of the notification's tap intent. Between them, the tests cover
 * the choice of channel, the default title, the fallback to HOME for missing, foreign or
 * plain-http URLs, replacement by tag, and posting nothing for empty data.
 */
package com.torterix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final PushService service = Robolectric.setupService(PushService.class);
    private final ShadowNotificationManager nm = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    private Notification push(String... keyValues) {
        Bundle data = new Bundle();
        // Arguments must come in pairs; an odd count throws when keyValues[i + 1] is read.
        for (int i = 0; i < keyValues.length; i += 2) data.putString(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
        return nm.getNotification(data.getString("tag", "cote"), 7100);
    }

    private static String url(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getDataString();
    }

    @Test
    public void messagePostsOnTheChannelItsDataPicks() {
        Notification chat = push("title", "Ann", "body", "Hi", "ch", "chats", "tag", "c1",
                "url", "https://chat.portal.example/room.php");
        assertEquals(Push.CH_CHATS, chat.getChannelId());
        assertEquals("Ann", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://chat.portal.example/room.php", url(chat));
        // The quiet flag wins over ch=chats. The different tag, c2, keeps this post from replacing
        // c1.
        assertEquals(Push.CH_QUIET, push("body", "Late", "ch", "chats", "quiet", "1", "tag", "c2").getChannelId());
        Notification feed = push("body", "Liked");
        // With no ch key, the message goes to the feed channel.
        assertEquals(Push.CH_FEED, feed.getChannelId());
        assertEquals("CoTE", feed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PushService.HOME, url(feed));
        // Tags c1, c2 and the default "cote" are distinct, so three notifications stand.
        assertEquals(3, nm.getAllNotifications().size());
    }

    @Test
    public void foreignOrPlainHttpUrlOpensHome() {
        // A host that merely ends in the portal's name is not accepted.
        assertEquals(PushService.HOME, url(push("body", "x", "url", "https://xportal.example/")));
        assertEquals(PushService.HOME, url(push("body", "x", "url", "http://portal.example/member/")));
    }

    @Test
    public void sameTagReplacesAndEmptyDataPostsNothing() {
        push();
        // An empty Bundle posts no notification at all.
        assertTrue(nm.getAllNotifications().isEmpty());
        push("body", "one", "tag", "t");
        push("body", "two", "tag", "t");
        assertEquals(1, nm.getAllNotifications().size());
        // The same tag and id make the second post replace the first, so only its text remains.
        assertEquals("two", nm.getNotification("t", 7100).extras.getString(Notification.EXTRA_TEXT));
    }
}
