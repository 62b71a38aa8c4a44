/*
 * Tests the messaging service: data messages must turn into notifications on fixed ids that open
 * the named post, and a new token must be written under the signed-in user's uid. Messages are fed
 * straight into onMessageReceived and results are read from the notification manager's shadow. The
 * token test reads the database's internal tree by reflection and polls until the write appears.
 */
package com.rensario.imajournalist;

import static com.rensario.imajournalist.PostActivityTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.rensario.imajournalist.Services.MessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * Builds a data-only message with exactly the three keys the service reads: type, username and
     * post_uid.
     */
    private static void receive(MessagingService service, String type, String username, String postUid) {
        service.onMessageReceived(new RemoteMessage(Map.of("type", type, "username", username, "post_uid", postUid)));
    }

    private static void assertShown(ShadowNotificationManager manager, int id, String title, String text) {
        // Title and text are read from the notification extras, which is where the notification
        // builder stores them.
        Notification notification = manager.getNotification(id);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The Realtime Database stand-in has no read API and the app never reads the tokens back: its tree is read directly. */
    @SuppressWarnings("unchecked")
    private static Object stored(String... path) throws Exception {
        // The tree is a nested map keyed by path segment; reflection is needed because the field
        // is private.
        Field field = FirebaseDatabase.class.getDeclaredField("tree");
        field.setAccessible(true);
        Object node = field.get(FirebaseDatabase.getInstance());
        for (String key : path) {
            // A missing key at any level makes the rest of the walk yield null instead of
            // throwing.
            node = node == null ? null : ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** Each message type becomes its notification, opening the message's post; a follow and a followed user's post share one slot. */
    @Test
    public void messagesBecomeNotifications() {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager manager = shadowOf(notifications);
        receive(service, "like", "Ann", "post-1");
        receive(service, "comment", "Bob", "post-2");
        // A follow carries the text "null" as its post uid, since the map needs a value for every
        // key.
        receive(service, "subsed", "Cid", "null");
        receive(service, "3", "Dee", "post-3");
        receive(service, "4", "Eve", "post-4");

        assertShown(manager, 10, "Like", "Ann liked your post");
        assertShown(manager, 20, "Comment", "Bob commented on your post");
        assertShown(manager, 30, "New follower", "Cid followed you");
        assertShown(manager, 40, "Comment", "Dee commented on a post you saved");
        assertShown(manager, 50, "Comment", "Eve replied to your comment");
        // Notifications must be posted on channel "1", so that channel has to have been created.
        assertNotNull(notifications.getNotificationChannel("1"));

        receive(service, "subsnot", "Fay", "post-5");
        // The followed user's post reuses id 30, so it replaces the follow notification and the
        // count stays at 5 rather than 6.
        assertEquals(5, manager.size());
        assertShown(manager, 30, "Fay", "Fay published a new post");
        // The saved intent of the pending intent shows where a tap leads: PostActivity with the
        // message's post uid as "uid".
        Intent open = shadowOf(manager.getNotification(30).contentIntent).getSavedIntent();
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("post-5", open.getStringExtra("uid"));
        assertEquals("post-1", shadowOf(manager.getNotification(10).contentIntent).getSavedIntent().getStringExtra("uid"));
    }

    /** A new token is stored under the signed-in user. */
    @Test
    public void newTokenStoredUnderUser() throws Exception {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        // Signing in first gives onNewToken a current user to store the token under.
        FirebaseUser user = Helpers.signIn(Helpers.unique("Tok"), "MS");
        String token = FirebaseInstanceId.getInstance().getToken();
        service.onNewToken(token);
        // The write may finish after onNewToken returns, so the wait polls until the user's node
        // exists.
        Helpers.waitUntil("token stored", () -> call(() -> stored("Tokens", user.getUid())) != null);
        // The token is both a key under the user and the value of that entry's "token" field.
        assertEquals(token, stored("Tokens", user.getUid(), token, "token"));
    }
}
