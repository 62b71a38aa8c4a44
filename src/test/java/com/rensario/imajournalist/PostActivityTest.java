/*
 * Tests the post detail screen (PostActivity) and the full-screen video and profile photo views
 * reached from it, each against the API built by api(). A test signs users in with Helpers and
 * stores posts through Helpers.post or insert. It then opens the activity with the post uid as the
 * "uid" extra and waits with Helpers.waitUntil until the asynchronous load or server write shows.
 * Navigation is checked by popping the next started Intent from the application's shadow. The
 * static helpers here are also imported by PostsAdapterTest, so changing their signatures affects
 * both classes.
 */
package com.rensario.imajournalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.NewsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

    /** Made on use: Helpers, touched first in each test, points ServiceCreator at the server stand-in. */
    static Api api() {
        return ServiceCreator.CreateService(Api.class);
    }

    /**
     * Like Callable, but get may throw any checked exception, so server calls can be written as
     * lambdas inside waitUntil conditions.
     */
    interface Io<T> {
        T get() throws Exception;
    }

    /**
     * Wraps any checked exception in an AssertionError, so the test fails with the cause attached
     * and lambdas need no throws clause.
     */
    static <T> T call(Io<T> io) {
        try {
            return io.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Stores a post of the author's with these media fields and link address and returns its uid. */
    static String insert(FirebaseUser author, String text, String image, String video, String link) throws Exception {
        // The model from Helpers.post serves as a template. It is turned into a Gson tree so its
        // media fields can be overwritten, then read back as a NewsModel before it is stored.
        JsonObject json = new Gson().toJsonTree(Helpers.post(author, text, "PA")).getAsJsonObject();
        // image may hold several addresses separated by ';'. The first test passes two and expects
        // two pager pages and two dots.
        json.addProperty("image", image);
        json.addProperty("video", video);
        json.addProperty("link_url", link);
        api().insertNews(new Gson().fromJson(json, NewsModel.class)).execute();
        // The uid is read from the same tree, so it is the one Helpers.post generated.
        return json.get("uid").getAsString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Each call pops one Intent from the application's queue of started activities and returns
     * null when the queue is empty. This is why tests drain the queue before checking a click.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Checks both the target screen class and the "uid" extra, the key every screen here is opened
     * with.
     */
    static void assertOpens(Class<?> screen, String uid) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(uid, intent.getStringExtra("uid"));
    }

    /**
     * Takes the latest popup window's content as a ListView and clicks the row at position,
     * passing that row's adapter id as a real tap would.
     */
    static void pickPopupItem(int position) {
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, position, menu.getAdapter().getItemId(position));
    }

    private static ActivityController<PostActivity> open(String uid) {
        // setup runs create, start and resume. The post loads asynchronously, so the helper waits
        // until the username view is filled before any assertion reads the screen.
        ActivityController<PostActivity> c = Robolectric.buildActivity(PostActivity.class,
                new Intent().putExtra("uid", uid)).setup();
        Helpers.waitUntil("post", () -> text(c.get(), R.id.post_details_username).length() > 0);
        return c;
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * The stored like count comes back as raw body text, so callers compare it with strings such
     * as "1".
     */
    private static String likeCount(String postUid) {
        return call(() -> api().getLikeCount("like_count", postUid).execute().body().string());
    }

    /** Text, image pager with a dot a page, video, YouTube frame and counts show; like and unlike reach the server. */
    @Test
    public void postDetailsShowMediaAndLike() throws Exception {
        String authorName = Helpers.unique("Author");
        FirebaseUser author = Helpers.signIn(authorName, Helpers.unique("PA"));
        // Two ';'-joined images, a video address made unique by its token, and a short YouTube
        // link give every media view something to show.
        String uid = insert(author, "First line\nsecond line", "file:///p1.jpg;file:///p2.jpg",
                "http://127.0.0.1:9/v.mp4?alt=media&token=" + Helpers.unique("t"), "https://youtu.be/dQw4w9WgXcQ");
        // A single comment by the author makes the count read "1 comments".
        CommentsActivityTest.comment(author, uid, "hi");
        // A second user views the post, so the post is not the viewer's own.
        Helpers.signIn(Helpers.unique("Viewer"), "PA");
        PostActivity a = open(uid).get();

        assertEquals(authorName, text(a, R.id.post_details_username));
        assertEquals("First line\nsecond line", text(a, R.id.post_details_text));
        assertEquals(2, ((ViewPager) a.findViewById(R.id.post_details_images)).getAdapter().getCount());
        assertEquals(2, ((TabLayout) a.findViewById(R.id.images_dots)).getTabCount());
        PlayerView video = a.findViewById(R.id.post_details_video);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The inline player is set to play by itself once the screen is set up.
        assertTrue(video.getPlayer().getPlayWhenReady());
        assertEquals(View.VISIBLE, a.findViewById(R.id.youtube_player_frame).getVisibility());
        // The short youtu.be link is loaded into the WebView in its /embed/ form, with the same
        // video id.
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ",
                shadowOf((WebView) a.findViewById(R.id.youtube_player)).getLastLoadedUrl());
        assertEquals("1 comments", text(a, R.id.post_details_\u0441omment_count));
        assertEquals("0 likes", text(a, R.id.post_details_likes));

        // The count changes at once, before the server answers. The test then waits until the
        // server has stored the like.
        a.findViewById(R.id.post_details_like).performClick();
        assertEquals("1 likes", text(a, R.id.post_details_likes));
        Helpers.waitUntil("like stored", () -> likeCount(uid).equals("1"));
        // A second click on the same button unlikes, bringing both the shown and the stored count
        // back to zero.
        a.findViewById(R.id.post_details_like).performClick();
        assertEquals("0 likes", text(a, R.id.post_details_likes));
        Helpers.waitUntil("like removed", () -> likeCount(uid).equals("0"));
    }

    /** Comments open for the post, the author card opens the author's profile (own card: the account), share stores a credited copy and leaves the shown post alone. */
    @Test
    public void postDetailsCommentsCardAndShare() throws Exception {
        String authorName = Helpers.unique("Writer");
        FirebaseUser author = Helpers.signIn(authorName, "PA");
        String uid = Helpers.post(author, "Shared words", "PA").getUid();
        // When the author opens the post, the user card leads to AccountActivity rather than a
        // user profile.
        PostActivity own = open(uid).get();
        own.findViewById(R.id.user_card).performClick();
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());

        FirebaseUser viewer = Helpers.signIn(Helpers.unique("Sharer"), "PA");
        viewer.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Sharer").build());
        PostActivity a = open(uid).get();
        a.findViewById(R.id.post_details_comment).performClick();
        assertOpens(CommentsActivity.class, uid);
        a.findViewById(R.id.user_card).performClick();
        assertOpens(UserActivity.class, author.getUid());

        // Share asks for confirmation in an AlertDialog. Only its positive button stores the copy,
        // and the "Complete" toast marks that the request has finished.
        a.findViewById(R.id.post_details_share).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Helpers.waitUntil("share toast", () -> "Complete".equals(ShadowToast.getTextOfLatestToast()));
        // The copy is stored under the viewer, so the viewer's own post list holds exactly one
        // post. Its text is "Shared from " plus the author name and ":\n", followed by the
        // original text.
        List<NewsModel> shared = api().getUserPosts("user_posts", viewer.getUid(), viewer.getUid(), 0).execute().body();
        assertEquals(1, shared.size());
        assertEquals("Shared from " + authorName + ":\nShared words", shared.get(0).getText());
        // After sharing, the card still opens the original author, so the shown post was not
        // replaced by the copy.
        a.findViewById(R.id.user_card).performClick();
        assertOpens(UserActivity.class, author.getUid());
    }

    /** A refused or failed like is taken back; a deleted post opens empty; signed out, a text post shows no media and like asks to log in, then works once signed in. */
    @Test
    public void refusedLikeAndSignedOut() throws Exception {
        FirebaseUser author = Helpers.signIn(Helpers.unique("Gone"), "PA");
        String uid = Helpers.post(author, "Soon deleted", "PA").getUid();
        PostActivity a = open(uid).get();
        // The post is deleted on the server while the screen still shows it, so the next like is
        // refused.
        api().deleteFeed("deleteFeed", uid).execute();
        a.findViewById(R.id.post_details_like).performClick();
        // The like shows at once and drops back to 0 once the refusal arrives.
        assertEquals("1 likes", text(a, R.id.post_details_likes));
        Helpers.waitUntil("like taken back", () -> text(a, R.id.post_details_likes).equals("0 likes"));
        // With "liked" in ApiServer.failing, the like gets an error answer. The finally block
        // removes the name so later requests and tests get normal answers.
        ApiServer.failing.add("liked");
        try {
            a.findViewById(R.id.post_details_like).performClick();
            Helpers.waitUntil("error taken back", () -> text(a, R.id.post_details_likes).equals("0 likes"));
        } finally {
            ApiServer.failing.remove("liked");
        }
        // Opened after the deletion, the screen has no post to fill, so open(), which waits for a
        // username, cannot be used here. A fixed idle lets the load finish, and the click
        // afterwards must not throw.
        PostActivity gone = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("uid", uid)).setup().get();
        Helpers.idleFor(500);
        gone.findViewById(R.id.post_details_like).performClick();

        String kept = Helpers.post(author, "Plain", "PA").getUid();
        // The user signs out before the screen opens. A text-only post then hides all three media
        // views.
        FirebaseAuth.getInstance().signOut();
        PostActivity out = open(kept).get();
        assertEquals(View.GONE, out.findViewById(R.id.post_details_images).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.post_details_video).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.youtube_player_frame).getVisibility());
        // While signed out, like starts LoginActivity instead of liking.
        out.findViewById(R.id.post_details_like).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After signing in, the same screen instance likes without being reopened, so the current
        // user is read when the button is clicked.
        Helpers.signIn(Helpers.unique("Back"), "PA");
        out.findViewById(R.id.post_details_like).performClick();
        assertEquals("1 likes", text(out, R.id.post_details_likes));
    }

    /** The post's full-screen button opens the player at the current position; its button closes it. */
    @Test
    public void fullScreenVideoResumesAndCloses() throws Exception {
        FirebaseUser author = Helpers.signIn(Helpers.unique("Filmer"), "PA");
        String video = "http://127.0.0.1:9/v.mp4?alt=media&token=" + Helpers.unique("t");
        // image is the text "null" and the link is a Java null, so only the video view has
        // content.
        String uid = insert(author, "Clip", "null", video, null);
        ActivityController<PostActivity> post = open(uid);
        Player player = ((PlayerView) post.get().findViewById(R.id.post_details_video)).getPlayer();
        // Seeking to 4200 ms sets the position that the full-screen player must resume from.
        player.seekTo(4200);
        post.get().findViewById(R.id.exo_fullscreen).performClick();
        // The same Intent is used to build VideoPlayerActivity, so whatever extras the post screen
        // attached reach the full-screen player.
        Intent intent = nextStarted();
        assertEquals(video, intent.getStringExtra("video_url"));
        // The post screen is paused before the full-screen screen starts, the order Android uses
        // when one activity covers another.
        post.pause();

        VideoPlayerActivity full = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        Player fullPlayer = ((PlayerView) full.findViewById(R.id.full_player)).getPlayer();
        // The full-screen player starts at 4200 and plays. Its own full-screen button then
        // finishes the activity.
        assertEquals(4200, fullPlayer.getCurrentPosition());
        assertTrue(fullPlayer.getPlayWhenReady());
        full.findViewById(R.id.exo_fullscreen).performClick();
        assertTrue(full.isFinishing());
    }

    /** Tapping a profile's photo shows it in a PhotoFragment over the screen; Back closes it. */
    @Test
    public void profilePhotoOpensPhotoView() throws Exception {
        // An 8x8 PNG written to disk with javax.imageio gives the profile a file URI whose image
        // can be decoded.
        File png = File.createTempFile("photo", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        String name = Helpers.unique("Pictured");
        FirebaseUser other = Helpers.signIn(name, "PA");
        // The other user's profile image is set directly on the server to that file URI, without
        // any upload screen.
        api().updateUserImage("update_profile_image", png.toURI().toString(), other.getUid()).execute();
        Helpers.signIn(Helpers.unique("Looker"), "PA");
        UserActivity u = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("uid", other.getUid())).setup().get();
        Helpers.waitUntil("profile", () -> text(u, R.id.user_user_username).equals(name));

        u.findViewById(R.id.user_user_image).performClick();
        // idleFor(0) runs the queued fragment transaction so the "photo" tag can be found.
        Helpers.idleFor(0);
        Fragment photo = u.getSupportFragmentManager().findFragmentByTag("photo");
        ImageView view = photo.getView().findViewById(R.id.photo);
        // The image is loaded asynchronously, so the test waits until a drawable is set.
        Helpers.waitUntil("photo shown", () -> view.getDrawable() != null);
        u.onBackPressed();
        Helpers.idleFor(0);
        assertNull(u.getSupportFragmentManager().findFragmentByTag("photo"));
    }
}
