package com.rensario.imajournalist;

import static com.rensario.imajournalist.PostActivityTest.api;
import static com.rensario.imajournalist.PostActivityTest.call;
import static com.rensario.imajournalist.PostActivityTest.pickPopupItem;
import static com.rensario.imajournalist.Helpers.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Models.CommentModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {

    static void comment(FirebaseUser by, String postUid, String text) throws Exception {
        CommentModel model = new CommentModel();
        model.setUid(UUID.randomUUID().toString());
        model.setComment_post_uid(postUid);
        model.setComment_user_uid(by.getUid());
        model.setComment_text(text);
        model.setComment_timestamp(System.currentTimeMillis());
        api().insertComment(model).execute();
    }

    private static List<CommentModel> stored(String postUid) throws Exception {
        return api().getComments(postUid, 0, "comment").execute().body();
    }

    private static CommentsActivity open(String postUid) {
        return Robolectric.buildActivity(CommentsActivity.class, new Intent().putExtra("uid", postUid)).setup().get();
    }

    private static RecyclerView list(CommentsActivity a) {
        return a.findViewById(R.id.comments_recycler_comments);
    }

    private static View item(CommentsActivity a, int position) {
        Helpers.waitUntil("comment " + position, () -> list(a).findViewHolderForAdapterPosition(position) != null);
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String itemText(CommentsActivity a, int position) {
        return PostActivityTest.text(item(a, position), R.id.comment_item_text);
    }

    /** 25 comments a page and "more" for the rest, the like count, the likers sheet and adding a comment, which "more" counts. */
    @Test
    public void commentsPageLikesAndAdd() throws Exception {
        FirebaseUser author = Helpers.signIn(unique("Poster"), "CA");
        String uid = Helpers.post(author, "Discuss", "CA").getUid();
        for (int i = 0; i < 26; i++) {
            comment(author, uid, "Comment " + i);
        }
        String likerName = unique("Liker");
        FirebaseUser liker = Helpers.signIn(likerName, "CA");
        api().setLike("liked", true, uid, liker.getUid(), 1).execute();
        CommentsActivity a = open(uid);

        Helpers.waitUntil("first page", () -> list(a).getAdapter().getItemCount() == 25);
        TextView more = a.findViewById(R.id.loading_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        Helpers.waitUntil("like count", () -> ((TextView) a.findViewById(R.id.liked_count)).getText().toString().equals("1 liked this post"));

        ((EditText) a.findViewById(R.id.comment_text)).setText("My own comment");
        a.findViewById(R.id.send_comment).performClick();
        assertEquals(26, list(a).getAdapter().getItemCount());
        assertEquals("My own comment", itemText(a, 0));
        Helpers.waitUntil("comment stored", () -> call(() -> stored(uid)).get(0).getComment_text().equals("My own comment"));
        more.performClick();
        Helpers.waitUntil("second page", () -> list(a).getAdapter().getItemCount() == 27);
        assertEquals(View.GONE, more.getVisibility());

        a.findViewById(R.id.post_reacts).performClick();
        Helpers.idleFor(0);
        Fragment sheet = a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LikesModalSheet).findFirst().get();
        RecyclerView likers = sheet.getView().findViewById(R.id.likes_list);
        Helpers.waitUntil("likers", () -> likers.getChildCount() == 1);
        assertTrue(Helpers.texts(likers).contains(likerName));
    }

    /** One's own comment is edited and deleted from its long-press menu; another's comment has no menu. */
    @Test
    public void ownCommentEditAndDelete() throws Exception {
        FirebaseUser author = Helpers.signIn(unique("Other"), "CA");
        String uid = Helpers.post(author, "Talk", "CA").getUid();
        comment(author, uid, "Theirs");
        FirebaseUser me = Helpers.signIn(unique("Me"), "CA");
        comment(me, uid, "Mine");
        CommentsActivity a = open(uid);

        assertFalse(item(a, 1).performLongClick());
        assertTrue(item(a, 0).performLongClick());
        pickPopupItem(0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) edit.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Mine, edited");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Helpers.waitUntil("edited", () -> itemText(a, 0).equals("Mine, edited"));
        assertEquals("Mine, edited", stored(uid).get(0).getComment_text());

        assertTrue(item(a, 0).performLongClick());
        pickPopupItem(1);
        Helpers.waitUntil("deleted", () -> list(a).getAdapter().getItemCount() == 1);
        assertEquals("Theirs", itemText(a, 0));
        assertEquals(1, stored(uid).size());
    }

    /** A post without comments shows the empty view; a refresh starts over and shows new ones; "more" on a short list says all are loaded; a refused comment is taken back, its text kept. */
    @Test
    public void emptyRefreshAndAllLoaded() throws Exception {
        FirebaseUser author = Helpers.signIn(unique("Quiet"), "CA");
        String uid = Helpers.post(author, "Nobody answers", "CA").getUid();
        CommentsActivity a = open(uid);
        Helpers.waitUntil("empty view", () -> a.findViewById(R.id.comment_empty_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.comment_empty_image).getVisibility());

        comment(author, uid, "Late reply");
        a.onRefresh();
        Helpers.waitUntil("refreshed", () -> list(a).getAdapter().getItemCount() == 1);
        assertEquals("Late reply", itemText(a, 0));
        assertEquals(View.GONE, a.findViewById(R.id.comment_empty_text).getVisibility());

        a.findViewById(R.id.loading_more).performClick();
        assertEquals("All comments are loaded", ShadowToast.getTextOfLatestToast());
        EditText field = a.findViewById(R.id.comment_text);
        field.setText("Lost");
        ApiServer.failing.add("insert_comment.php");
        try {
            a.findViewById(R.id.send_comment).performClick();
            Helpers.waitUntil("taken back", () -> list(a).getAdapter().getItemCount() == 1);
        } finally {
            ApiServer.failing.remove("insert_comment.php");
        }
        assertEquals("Lost", field.getText().toString());
    }
}
