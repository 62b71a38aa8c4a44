package com.rensario.imajournalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.NotificationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class FeedTabsTest {
    /** Starts the server stand-in before the app's ServiceCreator first loads. */
    @Before
    public void startServer() {
        Helpers.idleFor(0);
    }

    /** The chosen country's posts, 25 a page, the next page on scroll, pull to refresh, also after the end was reached. */
    @Test
    public void mainFeedPagesAndRefreshes() throws Exception {
        String country = Helpers.unique("Feedland");
        FirebaseUser user = Helpers.signIn(Helpers.unique("feeder"), country);
        Helpers.post(user, "elsewhere " + country, "Other" + country);
        for (int i = 0; i < 30; i++) {
            Helpers.post(user, "feed post " + i, country);
        }
        chooseCountry(country);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView feed = activity.findViewById(R.id.news_feed);
        Helpers.waitUntil("the first page", () -> feed.getAdapter().getItemCount() == 25);
        assertTrue(Helpers.texts(feed).contains("feed post 29"));
        // A post from the composer goes on top; the next page still follows, without repeats.
        ((EditText) activity.findViewById(R.id.status_text)).setText("composed");
        activity.findViewById(R.id.publicate).performClick();
        Helpers.waitUntil("the composed post", () -> feed.getAdapter().getItemCount() == 26);

        refreshAfterTheEnd(feed, activity.findViewById(R.id.refresh), 31, user, country);
        remakeAfterNextPage(activity, 0, feed, api().getNews(country, 0, "main").execute().body().get(0).getText());
    }

    /** A country without posts shows the empty state, a failed request the no-connection state. */
    @Test
    public void mainFeedEmptyAndNoConnection() throws Exception {
        FirebaseAuth.getInstance().signOut();
        chooseCountry(Helpers.unique("Emptyland"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Helpers.waitUntil("the empty state", () -> activity.findViewById(R.id.main_empty_text).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.no_connect_main_text).getVisibility());

        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Helpers.route("127.0.0.1", String.valueOf(closed.getLocalPort()));
        try {
            pull(activity.findViewById(R.id.refresh));
            Helpers.waitUntil("the no-connection state",
                    () -> activity.findViewById(R.id.no_connect_main_text).getVisibility() == View.VISIBLE);
        } finally {
            Helpers.route(null, null);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.main_empty_text).getVisibility());
    }

    /** The world tab lists the newest posts of every country. */
    @Test
    public void worldNewsListsAllCountries() throws Exception {
        FirebaseUser user = Helpers.signIn(Helpers.unique("globe"), "Worldland");
        for (int i = 0; i < 25; i++) {
            Helpers.post(user, "filler " + i, "Worldland");
        }
        String text = Helpers.unique("world news ");
        Helpers.post(user, text, Helpers.unique("Farland"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView world = select(activity, 1).findViewById(R.id.world_recycler);
        Helpers.waitUntil("world news", () -> Helpers.texts(world).contains(text));
        assertEquals(View.GONE, activity.findViewById(R.id.world_empty_text).getVisibility());

        // A last page shorter than 25 rows, so that its end is reached.
        int total = 0;
        for (int page; (page = api().getWorldNews(user.getUid(), total, "world").execute().body().size()) > 0; ) {
            total += page;
        }
        if (total % 25 == 0) {
            Helpers.post(user, "one more", "Worldland");
            total++;
        }
        refreshAfterTheEnd(world, activity.findViewById(R.id.swipe_world), total, user, "Worldland");

        String top = api().getWorldNews(user.getUid(), 0, "world").execute().body().get(0).getText();
        View page = remakeAfterNextPage(activity, 1, world, top);

        // A server error stops the spinner.
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_world);
        ApiServer.failing.add("world");
        try {
            pull(swipe);
            Helpers.waitUntil("no spinner", () -> !swipe.isRefreshing());
        } finally {
            ApiServer.failing.remove("world");
        }
    }

    /** The signed-in user's notifications, paged and refreshable; a tap marks one read and opens its post, or a follower's profile. */
    @Test
    public void notificationsPageRefreshAndOpenPost() throws Exception {
        String fanName = Helpers.unique("fan");
        FirebaseUser fan = Helpers.signIn(fanName, "Notland");
        FirebaseUser author = Helpers.signIn(Helpers.unique("author"), "Notland");
        String last = null;
        for (int i = 0; i < 26; i++) {
            last = Helpers.post(author, "liked post " + i, "Notland").getUid();
            api().setLike("liked", true, last, fan.getUid(), 1).execute();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(activity, 2);
        ListView list = activity.findViewById(R.id.not_recycler);
        Helpers.waitUntil("the first page", () -> list.getCount() == 25);
        list.setSelection(24);
        Helpers.waitUntil("the second page", () -> list.getCount() == 26);

        list.setSelection(0);
        Helpers.idleFor(100);
        pull(activity.findViewById(R.id.not_refresh));
        Helpers.waitUntil("the refreshed first page", () -> list.getCount() == 25 && list.getChildCount() > 0);

        NotificationModel first = (NotificationModel) list.getItemAtPosition(0);
        assertTrue(!first.isRead());
        list.getChildAt(0).performClick();
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(last, post.getStringExtra("uid"));
        Helpers.waitUntil("the read mark on the server", () -> firstRead(author.getUid()));

        // A follow has no post: its row opens the follower's profile.
        api().followingUser("follow_user", author.getUid(), fan.getUid()).execute();
        api().followingUser("follow_user", fan.getUid(), author.getUid()).execute();
        pull(activity.findViewById(R.id.not_refresh));
        Helpers.waitUntil("the follow on top", () -> list.getChildCount() > 0
                && ((NotificationModel) list.getItemAtPosition(0)).getType().equals("subsed"));
        list.getChildAt(0).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        UserActivity follower = Robolectric.buildActivity(UserActivity.class, profile).setup().get();
        Helpers.waitUntil("the follower's profile", () -> Helpers.texts(follower.getWindow().getDecorView()).contains(fanName + "\n")
                && follower.getString(R.string.unsubscribe).equals(((TextView) follower.findViewById(R.id.user_follow)).getText().toString()));
        Helpers.waitUntil("the follow read on the server", () -> firstRead(author.getUid()));

        ListView again = remake(activity, 2).findViewById(R.id.not_recycler);
        Helpers.idleFor(500);
        assertEquals(25, again.getCount());
    }

    /** A user without notifications sees the empty view; signed out, the not-logged-in view and no spinner. */
    @Test
    public void notificationsEmptyAndSignedOut() throws Exception {
        Helpers.signIn(Helpers.unique("quiet"), "Notland");
        View notifications = select(Robolectric.buildActivity(MainActivity.class).setup().get(), 2);
        Helpers.waitUntil("the empty view", () -> notifications.findViewById(R.id.empty_not).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, notifications.findViewById(R.id.not_logged_in).getVisibility());

        FirebaseAuth.getInstance().signOut();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View signedOut = select(activity, 2);
        assertEquals(View.VISIBLE, signedOut.findViewById(R.id.not_logged_in).getVisibility());
        assertFalse(((SwipeRefreshLayout) signedOut.findViewById(R.id.not_refresh)).isRefreshing());
        assertEquals(0, ((ListView) signedOut.findViewById(R.id.not_recycler)).getCount());
    }

    /** The signed-in section, a country change saved locally and on the server, and sign-out. */
    @Test
    public void menuChangesCountryAndSignsOut() throws Exception {
        String name = Helpers.unique("menu");
        FirebaseUser user = Helpers.signIn(name, "Menuland");
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View menu = select(activity, 3);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.logged_in).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.not_logged_in).getVisibility());
        assertTrue(Helpers.texts(menu).contains(name));

        menu.findViewById(R.id.change_country).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.ch_country_spin);
        String country = (String) spinner.getItemAtPosition(2);
        spinner.setSelection(2);
        Helpers.idleFor(100);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Helpers.waitUntil("the saved country",
                () -> country.equals(activity.getSharedPreferences("first", Context.MODE_PRIVATE).getString("Country", null)));
        Helpers.waitUntil("the country on the server", () -> {
            try {
                return country.equals(api().getUserInfo("user_info", user.getUid()).execute().body().get(0).getLocation());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        menu.findViewById(R.id.exit).performClick();
        Helpers.waitUntil("sign-out", () -> menu.findViewById(R.id.not_logged_in).getVisibility() == View.VISIBLE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, menu.findViewById(R.id.logged_in).getVisibility());
    }

    /** When the server cannot remove the token, the user stays signed in. */
    @Test
    public void menuSignOutWaitsForTokenRemoval() throws Exception {
        Helpers.signIn(Helpers.unique("stayer"), "Menuland");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View menu = select(activity, 3);
        ApiServer.failing.add("removeToken");
        try {
            menu.findViewById(R.id.exit).performClick();
            Helpers.idleFor(1000);
            Helpers.waitUntil("the refusal", PublishTest::answered);
        } finally {
            ApiServer.failing.remove("removeToken");
        }
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Helpers.route("127.0.0.1", String.valueOf(closed.getLocalPort()));
        try {
            menu.findViewById(R.id.exit).performClick();
            Helpers.idleFor(1000);
        } finally {
            Helpers.route(null, null);
        }
        assertTrue(FirebaseAuth.getInstance().getCurrentUser() != null);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.logged_in).getVisibility());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.exit_progress).getVisibility());
    }

    /**
     * Scrolls the list to its last row, pulls, adds a post and pulls again: one fresh first page shows
     * the new post on top, and no further page follows by itself.
     */
    private static void refreshAfterTheEnd(RecyclerView list, SwipeRefreshLayout layout, int total, FirebaseUser user, String country)
            throws Exception {
        Helpers.waitUntil("the last row", () -> {
            if (list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
            }
            return list.getAdapter().getItemCount() == total && list.findViewHolderForAdapterPosition(total - 1) != null;
        });
        Helpers.idleFor(300);
        assertEquals(total, list.getAdapter().getItemCount());

        list.scrollToPosition(0);
        Helpers.idleFor(100);
        pull(layout);
        Helpers.waitUntil("the refreshed first page", () -> list.getAdapter().getItemCount() == 25);
        String fresh = Helpers.unique("fresh news ");
        Helpers.post(user, fresh, country);
        pull(layout);
        Helpers.waitUntil("the new post on top", () -> list.getChildCount() > 0 && Helpers.texts(list.getChildAt(0)).contains(fresh));
        Helpers.idleFor(300);
        assertEquals(25, list.getAdapter().getItemCount());
    }

    /** Selects a tab as a tap does and returns that page's view once shown. */
    private static View select(MainActivity activity, int position) {
        TabLayout tabs = activity.findViewById(R.id.fragment_tab);
        tabs.getTabAt(position).view.performClick();
        Helpers.idleFor(100);
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getClass() == new Class<?>[]{MainFragment.class, WorldNewsFragment.class,
                        NotificationsFragment.class, MenuFragment.class}[position])
                .findFirst().get().getView();
    }

    /** Detaches and attaches a page's fragment, as the pager does with a page it dropped; returns the new view. */
    private static View remake(MainActivity activity, int position) {
        View old = select(activity, position);
        Fragment page = activity.getSupportFragmentManager().getFragments().stream().filter(f -> f.getView() == old).findFirst().get();
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        return page.getView();
    }

    /** After the list's next page, the page's view made again starts from the first page, with top on top. */
    private static View remakeAfterNextPage(MainActivity activity, int position, RecyclerView list, String top) {
        Helpers.waitUntil("the next page", () -> {
            int count = list.getAdapter().getItemCount();
            if (count <= 25 && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                list.smoothScrollToPosition(count - 1);
            }
            return count > 25;
        });
        View page = remake(activity, position);
        RecyclerView again = page.findViewById(list.getId());
        Helpers.waitUntil("the top row", () -> {
            again.scrollToPosition(0);
            return again.getChildCount() > 0 && Helpers.texts(again.getChildAt(0)).contains(top);
        });
        return page;
    }

    private static void chooseCountry(String country) {
        RuntimeEnvironment.getApplication().getSharedPreferences("first", Context.MODE_PRIVATE).edit().putString("Country", country).commit();
    }

    /**
     * A finger pulling the list down from its top. Robolectric runs the spinner's animation but never
     * calls View.onAnimationEnd, where SwipeRefreshLayout calls its listener, so that call is made here.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 1200; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, 1200, 0));
        assertTrue(layout.isRefreshing());
        Helpers.idleFor(500);
        java.lang.reflect.Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                animationEnd.invoke(layout.getChildAt(i));
            }
        }
    }

    /** Whether the user's newest notification is read on the server. */
    private static boolean firstRead(String uid) {
        try {
            return api().getNotifications("notifications", uid, 0).execute().body().get(0).isRead();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The app's Api; first used after Helpers has started the server stand-in. */
    private static Api api() {
        return ServiceCreator.CreateService(Api.class);
    }

}
