package com.rensario.imajournalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    private Api api;

    @Before
    public void setUp() {
        Helpers.idleFor(0);
        // Every test starts signed out, and signedOutViewerIsAskedToSignIn relies on it, as it
        // never signs in.
        FirebaseAuth.getInstance().signOut();
        // A fresh client per test, used by serverUser, relation and the tests' direct calls.
        api = ServiceCreator.CreateService(Api.class);
    }

    /** Records a user on the server (no account) and returns its uid. */
    private String serverUser(String username) throws Exception {
        UserModel model = new UserModel();
        // A unique uid and username keep records from earlier tests or runs from matching.
        model.setUid(Helpers.unique("uid-"));
        model.setUsername(username);
        model.setEmail(username.toLowerCase() + "@example.com");
        model.setLocation("Nowhere");
        // execute() is synchronous, so the user exists before any screen asks for it; the unused
        // body is closed.
        api.insertNewUser(model).execute().body().close();
        return model.getUid();
    }

    private UserModel relation(FirebaseUser viewer, String uid) throws Exception {
        // The first element carries the viewer's relation to uid: isSubsed is true while following
        // and isIsnot while notifications are on.
        return api.getUserInfo("user_info", viewer.getUid(), uid).execute().body().get(0);
    }

    private static UserActivity open(String uid, String username) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("uid", uid);
        UserActivity a = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        // Returning only once the header shows the username means the profile has loaded, so the
        // model field read later is already set.
        Helpers.waitUntil("header", () -> username.equals(text(a, R.id.user_user_username)));
        return a;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The profile the screen loaded (its private field), to see its state or seed its count. */
    private static UserModel model(UserActivity a) throws Exception {
        // Looked up by name, so renaming the field in UserActivity breaks these tests; the object
        // returned is the one the screen formats from.
        Field field = UserActivity.class.getDeclaredField("model");
        field.setAccessible(true);
        return (UserModel) field.get(a);
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void pressYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click handler and anything it posts run before the test checks the
        // result.
        Helpers.idleFor(0);
    }

    /** Header, posts, and follow then unfollow, each recorded on the server with the count following. */
    @Test
    public void userProfileFollowAndUnfollow() throws Exception {
        String name = Helpers.unique("Author");
        FirebaseUser owner = Helpers.signIn(name, "Nowhere");
        Helpers.post(owner, "first of " + name, "Nowhere");
        Helpers.post(owner, "second of " + name, "Nowhere");
        FirebaseUser viewer = Helpers.signIn(Helpers.unique("Viewer"), "Nowhere");
        UserActivity a = open(owner.getUid(), name);
        RecyclerView feed = a.findViewById(R.id.user_news_feed);
        // Both posts of the owner must arrive; the viewer's own posts are not on this profile.
        Helpers.waitUntil("posts", () -> feed.getAdapter().getItemCount() == 2);
        assertEquals("0", text(a, R.id.follower_count));
        assertEquals(a.getString(R.string.subscribe), text(a, R.id.user_follow));
        assertEquals(View.GONE, a.findViewById(R.id.get_not_subs).getVisibility());

        // The button text and toggle change at once, before any answer, while the count changes
        // only after the server answers.
        a.findViewById(R.id.user_follow).performClick();
        assertEquals(a.getString(R.string.unsubscribe), text(a, R.id.user_follow));
        assertEquals(View.VISIBLE, a.findViewById(R.id.get_not_subs).getVisibility());
        Helpers.waitUntil("count after follow", () -> "1".equals(text(a, R.id.follower_count)));
        UserModel followed = relation(viewer, owner.getUid());
        assertTrue(followed.isSubsed());
        // On the server, following turns that user's notifications on.
        assertTrue(followed.isIsnot());

        a.findViewById(R.id.user_follow).performClick();
        assertEquals(a.getString(R.string.subscribe), text(a, R.id.user_follow));
        assertEquals(View.GONE, a.findViewById(R.id.get_not_subs).getVisibility());
        Helpers.waitUntil("count after unfollow", () -> "0".equals(text(a, R.id.follower_count)));
        assertFalse(relation(viewer, owner.getUid()).isSubsed());
    }

    /**
     * The count is cut, never rounded (1.9k, 2k, 2.4m., 999); the counts are seeded in the
     * loaded profile, as a million followers cannot be put on the server stand-in.
     */
    @Test
    public void followerCountFormats() throws Exception {
        String name = Helpers.unique("Popular");
        String uid = serverUser(name);
        Helpers.signIn(Helpers.unique("Fan"), "Nowhere");
        UserActivity a = open(uid, name);
        UserModel model = model(a);
        View follow = a.findViewById(R.id.user_follow);

        // Each click flips the follow state and moves the seeded count by one: following gives
        // 1998 + 1 = 1999, shown cut as "1.9k" rather than "2k".
        model.setFollower_count(1998);
        follow.performClick();
        Helpers.waitUntil("1.9k", () -> "1.9k".equals(text(a, R.id.follower_count)));
        // The second click unfollows: 2001 - 1 = 2000, shown as "2k".
        model.setFollower_count(2001);
        follow.performClick();
        Helpers.waitUntil("2k", () -> "2k".equals(text(a, R.id.follower_count)));
        // Following again: 2449999 + 1 = 2450000, shown as "2.4m.".
        model.setFollower_count(2449999);
        follow.performClick();
        Helpers.waitUntil("2.4m.", () -> "2.4m.".equals(text(a, R.id.follower_count)));
        // Unfollowing: 1000 - 1 = 999, below a thousand, so shown in full.
        model.setFollower_count(1000);
        follow.performClick();
        Helpers.waitUntil("999", () -> "999".equals(text(a, R.id.follower_count)));
    }

    /** The notification toggle of a followed user turns notifications off and on again on the server; a closed screen or an error answer is no crash. */
    @Test
    public void notificationToggle() throws Exception {
        String name = Helpers.unique("Noisy");
        String uid = serverUser(name);
        FirebaseUser viewer = Helpers.signIn(Helpers.unique("Listener"), "Nowhere");
        // Followed before the screen opens, so it shows unsubscribe and the notification toggle
        // from the start.
        api.followingUser("follow_user", viewer.getUid(), uid).execute().body().close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("uid", uid);
        // This screen is destroyed before its answer arrives; the wait shows that the late answer
        // still fills its views without a crash.
        UserActivity gone = Robolectric.buildActivity(UserActivity.class, intent).create().destroy().get();
        Helpers.waitUntil("late header", () -> name.equals(text(gone, R.id.user_user_username)));
        UserActivity a = open(uid, name);
        assertEquals(a.getString(R.string.unsubscribe), text(a, R.id.user_follow));
        View toggle = a.findViewById(R.id.get_not_subs);
        assertEquals(View.VISIBLE, toggle.getVisibility());

        UserModel model = model(a);
        // The action is added only for this step and removed in finally, so a failed assertion
        // cannot leave it failing for the calls below.
        ApiServer.failing.add("follow_disable_notification");
        try {
            toggle.performClick();
            pressYes();
            // With no visible change to wait for, a fixed idle gives the error answer time to
            // arrive.
            Helpers.idleFor(300);
            // After the error answer the model still has notifications on.
            assertTrue(model.isIsnot());
        } finally {
            ApiServer.failing.remove("follow_disable_notification");
        }
        toggle.performClick();
        // The dialog's message follows the current state: notifications are on, so it asks to turn
        // them off.
        assertEquals(a.getString(R.string.turn_off_not_user_msg), message());
        pressYes();
        Helpers.waitUntil("turned off", () -> !model.isIsnot());
        assertFalse(relation(viewer, uid).isIsnot());
        toggle.performClick();
        assertEquals(a.getString(R.string.turn_on_not_user_msg), message());
        pressYes();
        Helpers.waitUntil("turned on", () -> model.isIsnot());
        assertTrue(relation(viewer, uid).isIsnot());
    }

    /** Signed out, a profile without posts shows the empty view, and following asks to sign in. */
    @Test
    public void signedOutViewerIsAskedToSignIn() throws Exception {
        String name = Helpers.unique("Quiet");
        // Still signed out from setUp.
        UserActivity a = open(serverUser(name), name);
        Helpers.waitUntil("empty view", () -> a.findViewById(R.id.user_empty_text).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.user_follow).performClick();
        assertEquals(a.getString(R.string.login_mess), message());
        pressYes();
        // Confirming only starts the sign-in screen; the follow state stays unchanged.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(a.getString(R.string.subscribe), text(a, R.id.user_follow));
        assertEquals(View.GONE, a.findViewById(R.id.get_not_subs).getVisibility());
    }

    /** The info popup (unknown fields as "Unknown") and each image opening in the photo view. */
    @Test
    public void infoPopupAndPhotoView() throws Exception {
        String name = Helpers.unique("Shown");
        String uid = serverUser(name);
        String face = "http://127.0.0.1:9/face-" + uid + ".jpg";
        String back = "http://127.0.0.1:9/back-" + uid + ".jpg";
        api.updateUserImage("update_profile_image", face, uid).execute().body().close();
        api.updateUserImage("update_background_image", back, uid).execute().body().close();
        // The two empty fields appear as "Unknown" in the popup, in the order checked below.
        api.updateUserInfo("update_user", name, "1990-03-05", "+100", "", "", uid).execute().body().close();
        Helpers.signIn(Helpers.unique("Reader"), "Nowhere");
        UserActivity a = open(uid, name);

        a.findViewById(R.id.user_info).performClick();
        // The popup is found through the application's shadow, as it is no dialog.
        View info = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(name + "\n1990-03-05\n+100\n" + name.toLowerCase() + "@example.com\nUnknown\nUnknown\nNowhere\n", Helpers.texts(info));

        a.findViewById(R.id.user_user_image).performClick();
        Helpers.idleFor(0);
        assertEquals(face, a.getSupportFragmentManager().findFragmentByTag("photo").getArguments().getString("uri"));
        // Closes the first photo view so that the lookup by "photo" below refers to the one opened
        // for the background.
        a.onBackPressed();
        a.findViewById(R.id.user_image_back).performClick();
        Helpers.idleFor(0);
        assertEquals(back, a.getSupportFragmentManager().findFragmentByTag("photo").getArguments().getString("uri"));
    }

    /** Opened from the own profile, the followed people, 25 a page and the next page on scrolling; a tap opens that profile. */
    @Test
    public void followsArePagedAndOpenProfiles() throws Exception {
        FirebaseUser viewer = Helpers.signIn(Helpers.unique("Follower"), "Nowhere");
        String lastName = null;
        String last = null;
        // 26 follows: a full first page of 25 and a second page holding one.
        for (int i = 0; i < 26; i++) {
            lastName = Helpers.unique("Followed" + i + "-");
            last = serverUser(lastName);
            api.followingUser("follow_user", viewer.getUid(), last).execute().body().close();
        }
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The follows list is opened from the signed-in viewer's own account screen, whose started
        // intent is replayed.
        account.findViewById(R.id.profile_follows).performClick();
        Intent follows = shadowOf(account).getNextStartedActivity();
        FollowActivity a = Robolectric.buildActivity(FollowActivity.class, follows).setup().get();
        RecyclerView list = a.findViewById(R.id.follow_list);
        Helpers.waitUntil("first page", () -> list.getAdapter().getItemCount() == 25);
        Helpers.idleFor(100);
        // The last follow recorded comes first in the list.
        assertEquals(lastName, ((TextView) list.getChildAt(0).findViewById(R.id.people_item_name)).getText().toString());

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(last, opened.getStringExtra("uid"));

        // Scrolling past the last of 25 loads the next page, making 25 + 1 = 26.
        list.scrollToPosition(24);
        Helpers.idleFor(100);
        list.smoothScrollBy(0, 50);
        Helpers.waitUntil("second page", () -> list.getAdapter().getItemCount() == 26);
        Helpers.idleFor(300);
        // After idling, the count is still 26.
        assertEquals(26, list.getAdapter().getItemCount());
    }
}
