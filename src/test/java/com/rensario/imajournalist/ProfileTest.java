/*
 * Tests the signed-in user's account screen, its info popup and photo view, image changes through
 * pick and crop, and the profile edit form. Before each test, setUp runs pending looper work,
 * signs out and builds a fresh Api, so no session carries over. Server state is read back with
 * record, and uploaded images are downloaded and measured with size. The error paths add a request
 * name to ApiServer.failing inside try/finally. They check only that the screen stays usable and
 * that the stored record keeps its old values.
 */
package com.rensario.imajournalist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.UserModel;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private Api api;

    @Before
    public void setUp() {
        // Callbacks still queued from earlier work run now, before the sign-out, rather than
        // during this test.
        Helpers.idleFor(0);
        FirebaseAuth.getInstance().signOut();
        api = ServiceCreator.CreateService(Api.class);
    }

    private UserModel record(FirebaseUser user) throws Exception {
        // The user endpoint answers with a list, and index 0 is this user's row. An empty list
        // would throw IndexOutOfBoundsException.
        return api.getUserInfo("user", user.getUid()).execute().body().get(0);
    }

    /**
     * The header shows the name only after the profile request returns, so waiting for it means
     * the profile has loaded.
     */
    private static AccountActivity openAccount(String username) {
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Helpers.waitUntil("header", () -> username.equals(((TextView) a.findViewById(R.id.profile_profile_username)).getText().toString()));
        return a;
    }

    /** Clicks an item of the latest shown popup list (an androidx PopupMenu). */
    private static void popupItem(int position) {
        // PopupMenu may nest its ListView inside other views, so findList searches the content
        // tree. position is passed as the item id too. idleFor(0) then runs the work the click
        // posts.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        list.performItemClick(null, position, position);
        Helpers.idleFor(0);
    }

    /**
     * A depth-first search that returns the first ListView found, checking the view itself first.
     * It returns null when none exists in the tree.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Downloads the image and describes it as width x height, for example "200x200". If the body
     * is not an image, BitmapFactory returns null and the next line throws NullPointerException.
     */
    private static String size(String address) throws Exception {
        try (InputStream in = new URL(address).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap.getWidth() + "x" + bitmap.getHeight();
        }
    }

    /** Picks a 300x200 picture for the request the activity started, runs the cropper and hands its answer back. */
    private static void pickAndCrop(Activity a, int expectedRequest) throws Exception {
        // The pick's request code tells which image is being changed: the tests below expect 5 for
        // the profile image and 10 for the background.
        ShadowActivity shadow = shadowOf(a);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(expectedRequest, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picked picture is a 300x200 JPEG. A square crop gives 200x200 and a 2:1 crop gives
        // 300x150, the sizes asserted later.
        File file = new File(a.getCacheDir(), Helpers.unique("pick") + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering the pick result makes the activity start the cropper, expected with request
        // code 203.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        // The cropper is built from the intent it was started with and, as asserted, finishes with
        // RESULT_OK by itself. Its result intent is handed back as the crop answer.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    }

    /** The header and the own posts, 25 a page, the next page on scrolling to the end. */
    @Test
    public void accountShowsHeaderAndPagesPosts() throws Exception {
        String name = Helpers.unique("Acc");
        String country = Helpers.unique("Land");
        FirebaseUser user = Helpers.signIn(name, country);
        // Twenty-six posts are one more than a 25-item page, so the second page must bring exactly
        // one post.
        for (int i = 0; i < 26; i++) {
            Helpers.post(user, "own post " + i, country);
        }
        AccountActivity a = openAccount(name);
        RecyclerView feed = a.findViewById(R.id.profile_news_feed);
        Helpers.waitUntil("first page", () -> feed.getAdapter().getItemCount() == 25);
        // Opening the account stores the user's country under Country in the "first" preferences.
        assertEquals(country, a.getSharedPreferences("first", Context.MODE_PRIVATE).getString("Country", null));
        assertEquals(View.GONE, a.findViewById(R.id.account_empty_text).getVisibility());

        // The list scrolls to the last row of the first page, settles, then scrolls further so the
        // scroll listener asks for the next page.
        feed.scrollToPosition(24);
        Helpers.idleFor(100);
        feed.smoothScrollBy(0, 50);
        Helpers.waitUntil("second page", () -> feed.getAdapter().getItemCount() == 26);
        // Extra idle time checks that the second page is not appended twice: the count stays at
        // 26.
        Helpers.idleFor(300);
        assertEquals(26, feed.getAdapter().getItemCount());
    }

    /** The empty view without posts, the info popup (unknown fields as "Unknown") and the background's photo view (none before the profile loads). */
    @Test
    public void accountInfoPopupAndPhotoView() throws Exception {
        String name = Helpers.unique("Info");
        String country = Helpers.unique("Land");
        FirebaseUser user = Helpers.signIn(name, country);
        String back = "http://127.0.0.1:9/back-" + name + ".jpg";
        // The background address and birth date are stored before the screen opens, and the other
        // three fields are sent as empty strings. Each response body is closed after use.
        api.updateUserImage("update_background_image", back, user.getUid()).execute().body().close();
        api.updateUserInfo("update_user", name, "1990-03-05", "", "", "", user.getUid()).execute().body().close();
        // With the user request failing, the profile never loads. Row 0 of the image menu must
        // then open no photo fragment.
        ApiServer.failing.add("user");
        try {
            AccountActivity early = Robolectric.buildActivity(AccountActivity.class).setup().get();
            early.findViewById(R.id.profile_profile_image).performClick();
            popupItem(0);
            assertNull(early.getSupportFragmentManager().findFragmentByTag("photo"));
        } finally {
            ApiServer.failing.remove("user");
        }
        AccountActivity a = openAccount(name);
        Helpers.waitUntil("empty view", () -> a.findViewById(R.id.account_empty_text).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.profile_info).performClick();
        View info = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The birth date shows as stored. The three fields saved as empty strings read "Unknown",
        // and the email and country come from the sign-in.
        assertEquals(name + "\n1990-03-05\nUnknown\n" + user.getEmail() + "\nUnknown\nUnknown\n" + country + "\n", Helpers.texts(info));

        a.findViewById(R.id.profile_image_back).performClick();
        // Row 0 of the background's menu opens the photo view, with the stored background address
        // as its "uri" argument.
        popupItem(0);
        Fragment photo = a.getSupportFragmentManager().findFragmentByTag("photo");
        assertEquals(back, photo.getArguments().getString("uri"));
        a.onBackPressed();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("photo"));
    }

    /** A new profile image is cropped square and a background 2:1; each is uploaded and recorded in its own field; an error answer is no crash. */
    @Test
    public void accountChangesProfileAndBackgroundImages() throws Exception {
        String name = Helpers.unique("Pic");
        FirebaseUser user = Helpers.signIn(name, Helpers.unique("Land"));
        AccountActivity a = openAccount(name);

        a.findViewById(R.id.change_prof_image).performClick();
        // After the crop, the image is uploaded. The stored user_image then equals the Firebase
        // photo URL.
        pickAndCrop(a, 5);
        Helpers.waitUntil("profile uploaded", () -> a.getString(R.string.profile_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        UserModel after = record(user);
        assertEquals(user.getPhotoUrl().toString(), after.getUser_image());
        // image_back still holds the text "null", so the profile upload changed only its own
        // field.
        assertEquals("null", after.getImage_back());
        assertEquals("200x200", size(after.getUser_image()));

        a.findViewById(R.id.profile_profile_image).performClick();
        // Row 1 of the profile image menu starts the same pick, request 5, as the change button.
        popupItem(1);
        assertEquals(5, shadowOf(a).getNextStartedActivityForResult().requestCode);

        // With the background update refused, the crop still completes, but the record keeps
        // "null". The fixed idle gives the failed request time to settle.
        ApiServer.failing.add("update_background_image");
        try {
            a.findViewById(R.id.change_back_image).performClick();
            pickAndCrop(a, 10);
            Helpers.idleFor(500);
            assertEquals("null", record(user).getImage_back());
        } finally {
            ApiServer.failing.remove("update_background_image");
        }

        a.findViewById(R.id.change_back_image).performClick();
        pickAndCrop(a, 10);
        Helpers.waitUntil("background uploaded", () -> a.getString(R.string.back_uploaded).equals(ShadowToast.getTextOfLatestToast()));
        UserModel last = record(user);
        // The background upload leaves the profile image as it was.
        assertEquals(after.getUser_image(), last.getUser_image());
        assertNotEquals("null", last.getImage_back());
        assertEquals("300x150", size(last.getImage_back()));
    }

    /** Opened from the profile, the form loads the profile ("null" as blank), a refused save is no crash, and saving updates the server and the display name. */
    @Test
    public void editProfileLoadsAndSaves() throws Exception {
        String name = Helpers.unique("Edit");
        FirebaseUser user = Helpers.signIn(name, Helpers.unique("Land"));
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.profile_edit).performClick();
        // The form is opened with the exact intent AccountActivity started, so any extras it
        // attaches reach the form.
        Intent edit = shadowOf(account).getNextStartedActivity();
        EditProfileInfoActivity a = Robolectric.buildActivity(EditProfileInfoActivity.class, edit).setup().get();
        EditText username = a.findViewById(R.id.edit_username);
        Helpers.waitUntil("loaded", () -> name.equals(username.getText().toString()));
        // The stored "null" phone and work show as blank fields.
        assertEquals("", ((EditText) a.findViewById(R.id.edit_phone)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.edit_work)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.edit_progress).getVisibility());

        String renamed = Helpers.unique("Renamed");
        username.setText(renamed);
        ((EditText) a.findViewById(R.id.edit_phone)).setText("+100200300");
        ((EditText) a.findViewById(R.id.edit_work)).setText("Desk");
        ((EditText) a.findViewById(R.id.edit_work_location)).setText("Town");
        // A refused save must hide the progress view again.
        ApiServer.failing.add("update_user");
        try {
            a.findViewById(R.id.okay_edit).performClick();
            Helpers.waitUntil("refused", () -> a.findViewById(R.id.edit_progress).getVisibility() == View.GONE);
        } finally {
            ApiServer.failing.remove("update_user");
        }
        a.findViewById(R.id.birth_date_edit).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 11 is December and the saved birth date reads
        // 1985-12-31.
        picker.updateDate(1985, 11, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Helpers.idleFor(0);
        a.findViewById(R.id.okay_edit).performClick();
        Helpers.waitUntil("saved", () -> a.getString(R.string.info_updated).equals(ShadowToast.getTextOfLatestToast()));
        // The Firebase display name changes apart from the toast, so the test waits for it on its
        // own.
        Helpers.waitUntil("display name", () -> renamed.equals(user.getDisplayName()));

        UserModel saved = record(user);
        // After saving, the server record holds all five edited values.
        assertEquals(renamed + " 1985-12-31 +100200300 Desk Town", saved.getUsername() + " " + saved.getBirth() + " "
                + saved.getPhone() + " " + saved.getWork() + " " + saved.getWork_location());
        assertEquals(View.GONE, a.findViewById(R.id.edit_progress).getVisibility());
    }
}
