/*
 * Drives the app's post composer end to end under Robolectric against a running ApiServer and
 * checks what reaches the server through Api. Each test signs in a fresh user and calls
 * openComposer to build MainActivity and find MainFragment's view. It then fills the composer
 * through type, view and picker results, presses publicate and polls the server with waitForPosts.
 * Every instance uses its own random country, so the feed count assertions see only that test's
 * posts. Text links are served by a local HttpServer kept in site, which tearDown stops; images
 * and MP4 files are generated on disk by jpeg and mp4MoovLast, and uploads are read back with
 * download.
 */
package com.rensario.imajournalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.Link;
import com.rensario.imajournalist.Models.NewsModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PublishTest {

    private Api api;
    /**
     * Random per instance, so the server's list for this country holds only this test's posts; the
     * waitForPosts counts rely on that.
     */
    private final String country = "Publand-" + UUID.randomUUID();
    /**
     * Local page server for link previews; it stays null unless a test starts one, hence the null
     * check in tearDown.
     */
    private HttpServer site;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Root view of MainFragment, set by openComposer; view() can't be used until it is.
     */
    private View root;

    @Before
    public void setUp() {
        Helpers.idleFor(0);
        api = ServiceCreator.CreateService(Api.class);
    }

    @After
    public void tearDown() {
        if (site != null) {
            // A delay of 0 stops the server at once, so the bound loopback port is released after
            // each test.
            site.stop(0);
        }
    }

    /** A link in the text shows a preview card, becomes an anchor and is stored once, then looked up; a YouTube one shows its frame. */
    @Test
    public void textPostWithLink() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back from getAddress
        // when url is built.
        site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/news", exchange -> {
            // The og:image is relative, so the stored link image is expected to be resolved
            // against the page address and end in /pic.png.
            byte[] page = ("<html><head><title>Local news</title><meta property=\"og:image\" content=\"/pic.png\">"
                    + "<meta name=\"description\" content=\"It's here\"></head><body></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        site.start();
        String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/news?a=1&b=2";
        // The app is expected to escape each ampersand in both the href and the shown text;
        // a=1&b=2 becomes a=1&amp;b=2.
        String encoded = url.replace("&", "&amp;");
        Helpers.signIn("linker" + UUID.randomUUID().toString().substring(0, 6), country);
        openComposer(null);

        type("Read " + url + " now");
        Helpers.waitUntil("preview card", () -> view(R.id.post_link).getVisibility() == View.VISIBLE);
        assertEquals("Local news", ((TextView) view(R.id.link_title)).getText().toString());
        // The expected description is the page's "It's here" without the apostrophe.
        assertEquals("Its here", ((TextView) view(R.id.link_description)).getText().toString());

        view(R.id.publicate).performClick();
        // Posts come back newest first in these tests, so index 0 is the one just published.
        NewsModel post = waitForPosts(1).get(0);
        assertEquals("Read <a href=\"" + encoded + "\">" + encoded + "</a> now", post.getText());
        assertEquals("Local news|Its here|null|null", post.getLink_title() + "|" + post.getLink_description() + "|"
                + post.getImage() + "|" + post.getVideo());
        assertTrue(post.getLink_image(), post.getLink_image().endsWith("/pic.png"));
        // Publishing empties the text field.
        assertEquals("", ((EditText) view(R.id.status_text)).getText().toString());
        RecyclerView feed = (RecyclerView) view(R.id.news_feed);
        Helpers.waitUntil("post in the feed", () -> feed.getAdapter().getItemCount() == 1);

        // The same url again: the preview and the post still carry the title, yet getLink below
        // must find just one stored record.
        type("Again " + url);
        Helpers.waitUntil("second preview", () -> view(R.id.post_link).getVisibility() == View.VISIBLE);
        view(R.id.publicate).performClick();
        assertEquals("Local news", waitForPosts(2).get(0).getLink_title());
        List<Link> links = api.getLink("link", url).execute().body();
        // One record after two posts with this url: the second post reuses the stored link instead
        // of adding a duplicate.
        assertEquals(1, links.size());
        assertEquals("Its here", links.get(0).getLink_description());

        // A YouTube address shows the video frame; its preview can't be fetched: https goes to a closed port here.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The closed ServerSocket left a port with nothing listening; routing https through it as
        // a proxy makes the preview fetch fail quickly instead of reaching the network. The
        // finally block clears both properties so later tests in the same JVM are unaffected.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        String uid;
        try {
            type("Watch https://www.youtube.com/watch?v=M7lc1UVf-VE today");
            view(R.id.publicate).performClick();
            // The uid of the video post, used below to open it in PostActivity.
            uid = waitForPosts(3).get(0).getUid();
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        String embed = "https://www.youtube.com/embed/M7lc1UVf-VE";
        // The composer puts its own copy on top; the server's copy, with the video id, comes with a refresh.
        feed.scrollToPosition(0);
        // Scroll to the top first so position 0 is bound, then pull to refresh.
        FeedTabsTest.pull(root.findViewById(R.id.refresh));
        // Three items means the refresh replaced the local copy instead of adding to it; position
        // 0 must be bound and its frame shown.
        Helpers.waitUntil("the frame in the feed", () -> feed.getAdapter().getItemCount() == 3 && feed.findViewHolderForAdapterPosition(0) != null
                && feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.webPlayerFrame).getVisibility() == View.VISIBLE);
        // The watch address is turned into the embed form with the same video id.
        assertEquals(embed, shadowOf((WebView) feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.webViewPlayer)).getLastLoadedUrl());
        feed.scrollToPosition(1);
        Helpers.waitUntil("the link post", () -> feed.findViewHolderForAdapterPosition(1) != null);
        // The earlier link post at position 1 has no video, so its frame stays gone.
        assertEquals(View.GONE, feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.webPlayerFrame).getVisibility());
        // The details screen finds the post by its uid extra and loads the same embed address into
        // its own player.
        PostActivity details = Robolectric.buildActivity(PostActivity.class,
                new Intent().putExtra("uid", uid)).setup().get();
        Helpers.waitUntil("the frame in the post", () -> embed.equals(shadowOf((WebView) details.findViewById(R.id.youtube_player)).getLastLoadedUrl()));

        // A link that can't be stored still leaves the post.
        ApiServer.failing.add("insert_link.php");
        try {
            type("Also " + url + "&c=3");
            view(R.id.publicate).performClick();
            waitForPosts(4);
        } finally {
            // Removed in finally so a failed wait doesn't leave the endpoint failing for the other
            // tests.
            ApiServer.failing.remove("insert_link.php");
        }
    }

    /** Picked images are downscaled, turned upright and uploaded; a removed one is left out of the post. */
    @Test
    public void imagePostFromPicker() throws Exception {
        Helpers.signIn("picker" + UUID.randomUUID().toString().substring(0, 6), country);
        openComposer(null);
        view(R.id.add_image).performClick();
        // The add_image click must have started a picker for any image type; its request is
        // answered below with the picked result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", request.intent.getType());
        Intent picked = new Intent();
        // Three files go in the ClipData: 2100x1000 tagged with EXIF orientation 6, 100x100 and
        // 300x200.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(jpeg(2100, 1000, "6")));
        clip.addItem(new ClipData.Item(Uri.fromFile(jpeg(100, 100, null))));
        clip.addItem(new ClipData.Item(Uri.fromFile(jpeg(300, 200, null))));
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);

        RecyclerView images = (RecyclerView) view(R.id.post_images_recycler);
        Helpers.waitUntil("thumbnails", () -> images.findViewHolderForAdapterPosition(1) != null);
        assertEquals(3, images.getAdapter().getItemCount());
        // While images are attached the video button is hidden; it comes back once the post is
        // sent.
        assertEquals(View.GONE, view(R.id.add_video).getVisibility());
        // Removing position 1 drops the 100x100 picture, leaving two to upload.
        images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.post_image_item_remove).performClick();
        assertEquals(2, images.getAdapter().getItemCount());

        type("Photos");
        view(R.id.publicate).performClick();
        NewsModel post = waitForPosts(1).get(0);
        // The image field lists addresses each followed by ';', so split drops the trailing empty
        // piece and yields one address per image.
        assertTrue(post.getImage(), post.getImage().endsWith(";"));
        List<String> sizes = new ArrayList<>();
        for (String address : post.getImage().split(";")) {
            byte[] bytes = download(address);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            sizes.add(bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        // The 2100x1000 picture comes back as 500x1050: halved to 1050x500 and turned upright,
        // which swaps the sides; 300x200 is kept as is. The size check next catches a duplicate
        // that the set would hide.
        assertEquals(new HashSet<>(Arrays.asList("500x1050", "300x200")), new HashSet<>(sizes));
        assertEquals(2, sizes.size());
        assertEquals(View.GONE, view(R.id.post_images_recycler).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.add_video).getVisibility());
    }

    /** Shared images fill the composer (signed out, the login screen opens); clear empties it, and an empty post is refused. */
    @Test
    public void sharedImagesAndClear() throws Exception {
        // The storage read permission is granted up front so the shared image doesn't wait on a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FirebaseAuth.getInstance().signOut();
        Intent one = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg(50, 50, null)));
        openComposer(one);
        // Signed out, sharing into the app opens the login screen and hides the status layout.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, view(R.id.status_layout).getVisibility());

        Helpers.signIn("sharer" + UUID.randomUUID().toString().substring(0, 6), country);
        // The activity is paused and resumed after signing in, as on return from the login screen.
        controller.pause().resume();
        view(R.id.publicate).performClick();
        // With no text, publishing is refused with the write_a_post toast.
        assertEquals(activity.getString(R.string.write_a_post), ShadowToast.getTextOfLatestToast());
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(jpeg(60, 40, null)), Uri.fromFile(jpeg(40, 60, null))));
        // A second activity is built with ACTION_SEND_MULTIPLE; openComposer replaces controller,
        // activity and root with the new ones.
        openComposer(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        RecyclerView images = (RecyclerView) view(R.id.post_images_recycler);
        Helpers.waitUntil("2 thumbnails", () -> images.getChildCount() == 2);
        assertEquals(View.VISIBLE, view(R.id.clear).getVisibility());

        type("Never sent");
        // clear drops the thumbnails and the typed text and hides its own button.
        view(R.id.clear).performClick();
        assertEquals(0, images.getAdapter().getItemCount());
        assertEquals(View.GONE, images.getVisibility());
        assertEquals(View.GONE, view(R.id.clear).getVisibility());
        assertEquals("", ((EditText) view(R.id.status_text)).getText().toString());

        ApiServer.failing.add("insert_news.php");
        try {
            type("Refused");
            view(R.id.publicate).performClick();
            // With insert_news.php failing, wait until the app has no HTTP calls running or
            // queued, so the refusal is handled before the endpoint is restored.
            Helpers.waitUntil("the refusal", PublishTest::answered);
        } finally {
            ApiServer.failing.remove("insert_news.php");
        }
        // Whitespace only counts as empty and gets the same toast as no text.
        type("   ");
        view(R.id.publicate).performClick();
        assertEquals(activity.getString(R.string.write_a_post), ShadowToast.getTextOfLatestToast());
        Helpers.idleFor(300);
        // After a short idle the server holds no post for this country: neither the refused post
        // nor the blank one was stored.
        assertTrue(api.getNews(country, 0, "main").execute().body().isEmpty());
    }

    /** A picked video goes through VideoCompressTask (copy, fast start), is uploaded and posted with its address. */
    @Test
    public void videoPostFromPicker() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Helpers.signIn("filmer" + UUID.randomUUID().toString().substring(0, 6), country);
        openComposer(null);
        view(R.id.add_video).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("video/*", request.intent.getType());
        File source = File.createTempFile("clip", ".mp4");
        // original holds the exact bytes written, with moov after mdat, to compare against the
        // upload.
        byte[] original = mp4MoovLast(source);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        // The chosen video shows in the player before publishing.
        assertEquals(View.VISIBLE, view(R.id.exo_player).getVisibility());

        view(R.id.publicate).performClick();
        NewsModel post = waitForPosts(1).get(0);
        // A video post with no images stores the image field as the text "null".
        assertEquals("null", post.getImage());
        assertTrue(post.getVideo(), post.getVideo().contains("?alt=media&token="));
        byte[] uploaded = download(post.getVideo());
        // Fast start reorders the atoms without changing the size, so the upload has the same 112
        // bytes but moov now comes before mdat.
        assertEquals(original.length, uploaded.length);
        // ISO-8859-1 maps each byte to one char, so indexOf positions equal byte offsets in the
        // file.
        String atoms = new String(uploaded, StandardCharsets.ISO_8859_1);
        assertTrue(atoms.indexOf("moov") < atoms.indexOf("mdat"));
        // The working copy video.mp4 in the files dir is deleted after upload, and the player is
        // hidden.
        assertFalse(new File(activity.getFilesDir(), "video.mp4").exists());
        assertEquals(View.GONE, view(R.id.exo_player).getVisibility());

        // A file that fast start can't read is posted as it was picked.
        File plain = File.createTempFile("plain", ".mp4");
        // 100 zero bytes hold no atoms the fast start step can parse; the upload must be those 100
        // bytes unchanged.
        Files.write(plain.toPath(), new byte[100]);
        view(R.id.add_video).performClick();
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plain)));
        view(R.id.publicate).performClick();
        assertEquals(100, download(waitForPosts(2).get(0).getVideo()).length);
    }

    /** A shared video waits for the storage permission, then fills the composer and is posted. */
    @Test
    public void sharedVideoAfterPermission() throws Exception {
        Helpers.signIn("forwarder" + UUID.randomUUID().toString().substring(0, 6), country);
        File source = File.createTempFile("shared", ".mp4");
        mp4MoovLast(source);
        openComposer(new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(source)));
        // Without the storage permission the player stays hidden, and the first requested
        // permission is READ_EXTERNAL_STORAGE.
        assertEquals(View.GONE, view(R.id.exo_player).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is made on the shadow application first, then the result is delivered by
        // calling onRequestPermissionsResult directly; the video then loads.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, view(R.id.exo_player).getVisibility());
        view(R.id.publicate).performClick();
        assertTrue(waitForPosts(1).get(0).getVideo().contains("token="));
    }

    private void openComposer(Intent intent) {
        // Country is written to the "first" preferences before the activity is built, so the app
        // starts already set to this test's country.
        RuntimeEnvironment.getApplication().getSharedPreferences("first", Context.MODE_PRIVATE).edit().putString("Country", country).commit();
        // Without an intent the activity starts plainly; with one it receives the share as its
        // launch intent.
        controller = (intent == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent))
                .setup();
        activity = controller.get();
        // The fragment's view appears after setup, so the fragment manager is polled until a
        // MainFragment has a view, which is kept as root.
        Helpers.waitUntil("composer", () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MainFragment && fragment.getView() != null) {
                    root = fragment.getView();
                    return true;
                }
            }
            return false;
        });
    }

    private View view(int id) {
        return root.findViewById(id);
    }

    private void type(String text) {
        ((EditText) view(R.id.status_text)).setText(text);
    }

    private List<NewsModel> waitForPosts(int count) {
        // The lambda can't assign a local, so each poll's list is inserted at index 0 of a holder,
        // and the last fetched list is returned once its size equals count. An IOException fails
        // the test at once instead of retrying.
        List<List<NewsModel>> found = new ArrayList<>();
        Helpers.waitUntil(count + " posts on the server", () -> {
            try {
                found.add(0, api.getNews(country, 0, "main").execute().body());
                return found.get(0).size() == count;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        return found.get(0);
    }

    private static File jpeg(int width, int height, String orientation) throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        // A blank ARGB bitmap of the given size, compressed to JPEG at quality 80.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        if (orientation != null) {
            // Bitmap.compress writes no orientation, so the EXIF tag is added to the saved file
            // afterwards; null leaves the file without one.
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    /** ftyp, mdat, then a moov holding one free atom. */
    private static byte[] mp4MoovLast(File file) throws Exception {
        // Each atom is a 4-byte big-endian size that counts its own 8-byte header, followed by the
        // type. ftyp is 16 bytes, mdat is 8 plus 64 zero bytes, and moov is 8 plus the 16-byte
        // free atom: 112 bytes in total. The file's bytes are returned for comparison.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeInt(8 + 64);
            out.writeBytes("mdat");
            out.write(new byte[64]);
            out.writeInt(8 + 16);
            out.writeBytes("moov");
            out.writeInt(16);
            out.writeBytes("free");
            out.writeLong(0);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** Whether the app's requests have all been answered. */
    static boolean answered() {
        try {
            // Helpers.client() can throw ReflectiveOperationException, which is turned into an
            // AssertionError so the method fits a wait condition; zero running plus zero queued
            // calls means nothing is still in flight.
            okhttp3.Dispatcher calls = Helpers.client().dispatcher();
            return calls.runningCallsCount() + calls.queuedCallsCount() == 0;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] download(String address) throws Exception {
        // Reads the whole body from an upload address; try-with-resources closes the stream.
        try (InputStream in = new URL(address).openStream()) {
            return in.readAllBytes();
        }
    }
}
