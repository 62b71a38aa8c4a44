/*
 * Tests the post rows shown by PostsAdapter in the main feed and on the saved-posts screen. Each
 * test keeps its data apart with a unique country or unique users and fills the server through the
 * shared helpers. It then finds a rendered row by its text and clicks that row's views. Results
 * are checked both on screen and on the server: saved returns the user's saved uids and
 * getLikeCount the stored likes. Navigation is read from the application's queue of started
 * activities, which drainStarted empties first so earlier launches don't match.
 */
package com.rensario.imajournalist;

import static com.rensario.imajournalist.PostActivityTest.api;
import static com.rensario.imajournalist.PostActivityTest.assertOpens;
import static com.rensario.imajournalist.PostActivityTest.call;
import static com.rensario.imajournalist.PostActivityTest.insert;
import static com.rensario.imajournalist.PostActivityTest.nextStarted;
import static com.rensario.imajournalist.PostActivityTest.pickPopupItem;
import static com.rensario.imajournalist.PostActivityTest.text;
import static com.rensario.imajournalist.Helpers.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Adapters.PostsAdapter;
import com.rensario.imajournalist.Models.NewsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PostsAdapterTest {

    /**
     * Saves the post for the user straight through the API, with the flag set to true, without
     * touching any screen.
     */
    private static void bookmark(String postUid, FirebaseUser user) throws Exception {
        api().bookmark("bookmark", true, postUid, user.getUid()).execute();
    }

    /**
     * Reads page 0 of the user's savedPosts listing from the server and keeps only the uids, in
     * the order the server returns them.
     */
    private static List<String> saved(FirebaseUser user) {
        return call(() -> api().getWorldNews(user.getUid(), 0, "savedPosts").execute().body())
                .stream().map(NewsModel::getUid).collect(Collectors.toList());
    }

    /**
     * MainActivity reads Country from the "first" preferences. Writing a unique country first
     * therefore shows only this test's posts. commit writes synchronously, so the value is in
     * place before the activity starts.
     */
    private static MainActivity feed(String country) {
        RuntimeEnvironment.getApplication().getSharedPreferences("first", Context.MODE_PRIVATE)
                .edit().putString("Country", country).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Scans only the rows attached to the RecyclerView, so a post scrolled out of view is not
     * found. Returns null when no row's post_text matches.
     */
    private static View find(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView postText = list.getChildAt(i).findViewById(R.id.post_text);
            if (postText.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Waits until the row is laid out, then looks it up again, because the wait condition's result
     * is not kept.
     */
    private static View item(RecyclerView list, String text) {
        Helpers.waitUntil("item " + text, () -> find(list, text) != null);
        return find(list, text);
    }

    /**
     * Pops started intents until none remain, running the looper between pops. After this, the
     * next nextStarted call sees only what the following click starts.
     */
    private static void drainStarted() {
        while (nextStarted() != null) {
            Helpers.idleFor(0);
        }
    }

    /**
     * Calls the refresh listener directly instead of simulating a drag gesture. The listener is
     * read from the private mListener field by reflection.
     */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // The name must match the library's internal field. If it does not, getDeclaredField
        // throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Nothing saved shows the empty view; a refresh lists the saves; un-saving removes a post, the last one bringing the empty view back; after an un-save the bottom still loads, and an empty page keeps the list. */
    @Test
    public void savedPostsRefreshAndUnsave() throws Exception {
        FirebaseUser author = Helpers.signIn(unique("Keeper"), "SP");
        String first = Helpers.post(author, "Keep first", "SP").getUid();
        String second = Helpers.post(author, "Keep second", "SP").getUid();
        FirebaseUser viewer = Helpers.signIn(unique("Saver"), "SP");
        // The viewer has saved nothing yet, so the first load ends on the empty view.
        SavedPostsActivity a = Robolectric.buildActivity(SavedPostsActivity.class).setup().get();
        View empty = a.findViewById(R.id.saved_empty_text);
        Helpers.waitUntil("empty view", () -> empty.getVisibility() == View.VISIBLE);

        // These saves are made on the server after the screen has loaded, so only a refresh can
        // show them.
        bookmark(first, viewer);
        bookmark(second, viewer);
        pullToRefresh(a.findViewById(R.id.swipe_saved));
        RecyclerView list = a.findViewById(R.id.saved_recycler);
        item(list, "Keep second");
        assertEquals(View.GONE, empty.getVisibility());
        // On a saved post, the bookmark icon un-saves it: the row leaves the list and the server
        // keeps only the second post.
        item(list, "Keep first").findViewById(R.id.add_to_bookmark).performClick();
        Helpers.waitUntil("unsaved", () -> list.getAdapter().getItemCount() == 1 && find(list, "Keep first") == null);
        assertEquals(List.of(second), saved(viewer));

        item(list, "Keep second").findViewById(R.id.add_to_bookmark).performClick();
        Helpers.waitUntil("empty again", () -> list.getAdapter().getItemCount() == 0 && empty.getVisibility() == View.VISIBLE);
        assertTrue(saved(viewer).isEmpty());

        // Twenty-five saves fill the list after the refresh. Un-saving "Keep 24" leaves 24 rows
        // and 24 saves, so the page asked for at the bottom has nothing more to add.
        for (int i = 0; i < 25; i++) {
            bookmark(Helpers.post(author, "Keep " + i, "SP").getUid(), viewer);
        }
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_saved);
        pullToRefresh(swipe);
        item(list, "Keep 24").findViewById(R.id.add_to_bookmark).performClick();
        Helpers.waitUntil("24 left", () -> list.getAdapter().getItemCount() == 24);
        list.scrollToPosition(23);
        // Once isEnd reports the last row is reached, a 1-pixel scroll fires the scroll listener.
        // That starts the bottom load, which shows the refresh spinner until the answer arrives.
        Helpers.waitUntil("end", () -> ((PostsAdapter) list.getAdapter()).isEnd());
        list.smoothScrollBy(0, -1);
        assertTrue(swipe.isRefreshing());
        Helpers.waitUntil("next page", () -> !swipe.isRefreshing());
        // An empty next page must not bring back the empty view while rows remain.
        assertEquals(View.GONE, empty.getVisibility());
    }

    /** In the main feed, an item is liked (an error answer takes it back), saved and shared (a credited copy under the sharer; the item stays the original). */
    @Test
    public void feedItemLikeSaveShare() throws Exception {
        // A unique country keeps other tests' posts out of this feed.
        String country = unique("FI");
        String authorName = unique("Feeder");
        FirebaseUser author = Helpers.signIn(authorName, country);
        String uid = Helpers.post(author, "Feed words", country).getUid();
        FirebaseUser viewer = Helpers.signIn(unique("Reader"), country);
        RecyclerView list = feed(country).findViewById(R.id.news_feed);
        View item = item(list, "Feed words");
        // The like fails on the server, so the item must drop back to 0 likes. The finally block
        // removes the failure for everything that follows.
        ApiServer.failing.add("liked");
        try {
            item.findViewById(R.id.post_like).performClick();
            Helpers.waitUntil("like undone", () -> text(item, R.id.post_likes).equals("0 likes"));
        } finally {
            ApiServer.failing.remove("liked");
        }

        // Without the failure, the count rises at once, and the server stores 1 a little later.
        item.findViewById(R.id.post_like).performClick();
        assertEquals("1 likes", text(item, R.id.post_likes));
        Helpers.waitUntil("like stored", () -> call(() -> api().getLikeCount("like_count", uid).execute().body().string()).equals("1"));
        // In the feed, the bookmark icon saves the post. This shows in a "Saved" toast and in the
        // server's saved list.
        item.findViewById(R.id.add_to_bookmark).performClick();
        Helpers.waitUntil("saved toast", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(uid), saved(viewer));

        // Sharing works as on the post screen, and the first post in the viewer's list is the
        // credited copy.
        item.findViewById(R.id.post_share).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Helpers.waitUntil("share toast", () -> "Complete".equals(ShadowToast.getTextOfLatestToast()));
        List<NewsModel> shared = api().getUserPosts("user_posts", viewer.getUid(), viewer.getUid(), 0).execute().body();
        assertEquals("Shared from " + authorName + ":\nFeed words", shared.get(0).getText());
        // The row still holds the original post, already liked once, so another click unlikes it
        // back to 0.
        item.findViewById(R.id.post_like).performClick();
        assertEquals("0 likes", text(item, R.id.post_likes));
    }

    /** An item opens its author's profile, the post and its comments; one's own post opens the account and is deleted from its menu. */
    @Test
    public void feedItemNavigatesAndDeletesOwn() throws Exception {
        String country = unique("FN");
        FirebaseUser author = Helpers.signIn(unique("Other"), country);
        // The viewer signs in last, so the feed is seen as the viewer, and "My post" is the
        // viewer's own post.
        FirebaseUser viewer = Helpers.signIn(unique("Owner"), country);
        String mine = Helpers.post(viewer, "My post", country).getUid();
        String theirs = Helpers.post(author, "Their post", country).getUid();
        RecyclerView list = feed(country).findViewById(R.id.news_feed);
        View other = item(list, "Their post");
        // Launches left over from setting up MainActivity are cleared, so each assertOpens below
        // reads the intent its own click started.
        drainStarted();

        other.findViewById(R.id.user_card).performClick();
        assertOpens(UserActivity.class, author.getUid());
        other.findViewById(R.id.popup_menu).performClick();
        // Row 0 of another user's menu opens that user's profile, the same as the user card.
        pickPopupItem(0);
        assertOpens(UserActivity.class, author.getUid());
        other.findViewById(R.id.item_card).performClick();
        assertOpens(PostActivity.class, theirs);
        other.findViewById(R.id.post_comment).performClick();
        assertOpens(CommentsActivity.class, theirs);

        // Only attached rows can be found, so the list scrolls to position 1 before looking for
        // the own post.
        list.scrollToPosition(1);
        View own = item(list, "My post");
        own.findViewById(R.id.user_card).performClick();
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());
        own.findViewById(R.id.popup_menu).performClick();
        // On an own post, row 1 of the menu deletes it: the row leaves the list and the server's
        // lookup for that post comes back empty.
        pickPopupItem(1);
        Helpers.waitUntil("deleted", () -> find(list, "My post") == null && list.getAdapter().getItemCount() == 1);
        assertTrue(api().getPost("post", mine).execute().body().isEmpty());
    }

    /** Signed out, like, save, comment and share ask to log in. */
    @Test
    public void feedItemSignedOutAsksToLogIn() throws Exception {
        String country = unique("FO");
        FirebaseUser author = Helpers.signIn(unique("Poster"), country);
        Helpers.post(author, "Public post", country);
        // The user signs out before the feed opens, so every item action goes to login.
        FirebaseAuth.getInstance().signOut();
        View item = item(feed(country).findViewById(R.id.news_feed), "Public post");
        drainStarted();
        // Each of the four buttons must start LoginActivity. The like is never counted, so the row
        // stays at 0 likes.
        for (int id : new int[]{R.id.post_like, R.id.add_to_bookmark, R.id.post_comment, R.id.post_share}) {
            item.findViewById(id).performClick();
            assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        assertEquals("0 likes", text(item, R.id.post_likes));
    }

    /** A video item plays muted when in view and stops when scrolled out; volume toggles; full screen opens the player. */
    @Test
    public void feedVideoPlaysInView() throws Exception {
        FirebaseUser author = Helpers.signIn(unique("Filmer"), "VP");
        String second = "http://127.0.0.1:9/b.mp4?alt=media&token=" + unique("t");
        // "Second clip" is stored first, and the saves go second then first. The test finds "First
        // clip" at the top and scrolls to position 1 for "Second clip".
        String secondUid = insert(author, "Second clip", "null", second, null);
        String firstUid = insert(author, "First clip", "null", "http://127.0.0.1:9/a.mp4?alt=media&token=" + unique("t"), null);
        FirebaseUser viewer = Helpers.signIn(unique("Watcher"), "VP");
        bookmark(secondUid, viewer);
        bookmark(firstUid, viewer);
        SavedPostsActivity a = Robolectric.buildActivity(SavedPostsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.saved_recycler);
        View first = item(list, "First clip");
        PlayerView firstVideo = first.findViewById(R.id.post_video);
        // Autoplay starts only once the row is in view, and the player is attached later. The wait
        // therefore covers both a null player and one not yet playing.
        Helpers.waitUntil("first plays", () -> firstVideo.getPlayer() != null && firstVideo.getPlayer().getPlayWhenReady());
        // Feed videos start muted at volume 0, and the volume button raises the volume to 1.
        assertEquals(0f, ((SimpleExoPlayer) firstVideo.getPlayer()).getVolume(), 0f);
        first.findViewById(R.id.volume_control).performClick();
        assertEquals(1f, ((SimpleExoPlayer) firstVideo.getPlayer()).getVolume(), 0f);

        list.smoothScrollToPosition(1);
        View secondItem = item(list, "Second clip");
        PlayerView secondVideo = secondItem.findViewById(R.id.post_video);
        Helpers.waitUntil("second plays", () -> secondVideo.getPlayer() != null && secondVideo.getPlayer().getPlayWhenReady());
        // Scrolling the second clip in stops the first clip: its player is either removed (null)
        // or no longer set to play.
        assertTrue(firstVideo.getPlayer() == null || !firstVideo.getPlayer().getPlayWhenReady());

        secondItem.findViewById(R.id.fullscreen_video).performClick();
        Intent full = nextStarted();
        assertEquals(VideoPlayerActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(second, full.getStringExtra("video_url"));
        // Opening full screen leaves the row's PlayerView without a player.
        assertNull(secondVideo.getPlayer());
    }
}
