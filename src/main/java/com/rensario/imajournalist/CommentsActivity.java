/*
 * Shows the comments of one post, identified by the "uid" intent extra, and lets the signed-in
 * user add comments; it also shows the post's like count and opens a LikesModalSheet for the post.
 * getComments fetches comments in pages, asking the server for rows from offset start. end is the
 * list size expected once the current page has arrived, and the "more" button appears only when a
 * page brings the list exactly to that target. Pull-to-refresh clears the list and resets start
 * and end. New comments are inserted at position 0 before the server confirms them and are removed
 * again if the insert fails.
 */
package com.rensario.imajournalist;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Adapters.CommentAdapter;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.CommentModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout comment_refresh;
    private EditText editText;
    private ImageButton send;
    private ProgressBar progressBar;
    private TextView more;
    private ImageView no_image;
    private TextView no_text;
    private ImageView empty_image;
    private TextView empty_text;

    /**
     * Backs the adapter directly, so every change to it is followed by an adapter notify call on
     * the main thread.
     */
    private List<CommentModel> list = new ArrayList<>();
    private CommentAdapter adapter = new CommentAdapter(list);
    private String uid;

    /**
     * start is the offset sent for the next page; end is start plus a page of 25, moved by one for
     * each comment added or removed locally. Example: after a full first page, list.size() is 25
     * and end is 25, so tapping more sets start to 25 and end to 50.
     */
    private int start = 0;
    private int end = 25;

    /**
     * Read once when the activity is created; if nobody is signed in it stays null and the send
     * button does nothing.
     */
    private FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private Api api = ServiceCreator.CreateService(Api.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commnets);
        LinearLayout post_reacts = findViewById(R.id.post_reacts);

        post_reacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // uid is read when the row is tapped, by which point onCreate has already assigned
                // it below.
                LikesModalSheet modalSheet = new LikesModalSheet(uid);
                modalSheet.show(getSupportFragmentManager(),modalSheet.getTag());
            }
        });
        uid = getIntent().getStringExtra("uid");
        // The like count is fetched once and the body text is shown as it comes; if reading the
        // body throws, the count stays empty and the label reads " liked this post". On failure or
        // an error status the label is left unchanged.
        api.getLikeCount("like_count",uid).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    TextView liked_count = findViewById(R.id.liked_count);
                    String count = "";

                    try {
                        count = response.body().string();
                    } catch (IOException e) {

                    }
                   liked_count.setText(String.format(Locale.ENGLISH,"%1$s liked this post",count));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });





        no_image = findViewById(R.id.no_connection_comment);
        no_text = findViewById(R.id.no_connect_comment_text);
        empty_image = findViewById(R.id.comment_empty_image);
        empty_text = findViewById(R.id.comment_empty_text);







        comment_refresh = findViewById(R.id.comment_refresh);
        comment_refresh.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN,Color.MAGENTA,Color.YELLOW);
        comment_refresh.setOnRefreshListener(this);

        send = findViewById(R.id.send_comment);
        editText = findViewById(R.id.comment_text);



        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user!=null)
                {
                    // Blank or whitespace-only input is ignored, but the stored comment text is
                    // not trimmed.
                    if (!editText.getText().toString().trim().isEmpty())
                    {
                        CommentModel model = new CommentModel();
                        model.setComment_user_uid(user.getUid());
                        // The comment gets a random UUID on the client before it is sent; the
                        // photo URL falls back to the literal string "null" when the user has
                        // none.
                        model.setUid(UUID.randomUUID().toString());
                        model.setComment_user_image(user.getPhotoUrl() == null?"null":user.getPhotoUrl().toString() );
                        model.setComment_username(user.getDisplayName());
                        model.setComment_timestamp(System.currentTimeMillis());
                        model.setComment_text(editText.getText().toString());
                        model.setComment_post_uid(uid);
                        editText.setText("");
                        // The comment is shown at once, without waiting for the server's reply. It
                        // also moves the server's later pages by one, so end grows with the list.
                        list.add(0,model);
                        adapter.notifyItemInserted(0);
                        end++;
                        empty_image.setVisibility(View.GONE);
                        empty_text.setVisibility(View.GONE);
                        no_image.setVisibility(View.GONE);
                        no_text.setVisibility(View.GONE);
                        api.insertComment(model).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (!response.isSuccessful()) {
                                    // An error status is routed into onFailure so the comment
                                    // shown early is rolled back the same way as after a network
                                    // error.
                                    onFailure(call, new IOException(response.message()));
                                    return;
                                }
                                try {
                                    Log.i("insert_comment",response.body().string());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                // Not saved: the comment leaves the list and its text goes back
                                // into the field.
                                if (list.remove(model)) {
                                    adapter.notifyDataSetChanged();
                                    end--;
                                }
                                editText.setText(model.getComment_text());
                                Toast.makeText(CommentsActivity.this,R.string.oh_error,Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });

        progressBar = findViewById(R.id.comment_progress);
        more = findViewById(R.id.loading_more);

        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A list holding exactly end items means the last page was full and more may
                // exist. Example: 25 loaded with end 25 fetches from offset 25, while 18 loaded
                // with end 25 hides the button and reports that all comments are loaded.
                if (list.size() == end)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    more.setVisibility(View.GONE);
                    start = end;
                    end+=25;


                    getComments();
                }
                else
                {
                    more.setVisibility(View.GONE);
                    Toast.makeText(CommentsActivity.this,R.string.all_comments_loaded,Toast.LENGTH_SHORT).show();
                }
            }
        });
       final RecyclerView recyclerView = findViewById(R.id.comments_recycler_comments);
       LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
       linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
       // Reverse layout draws position 0 at the bottom, so a comment inserted at index 0 appears
       // at the bottom next to the input, and appended pages extend upward.
       linearLayoutManager.setReverseLayout(true);
       recyclerView.setLayoutManager(linearLayoutManager);
       recyclerView.setAdapter(adapter);


       // Scrolls to each inserted range; this fires for the local insert at index 0, but page
       // loads use notifyDataSetChanged and do not trigger it.
       adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
           @Override
           public void onItemRangeInserted(int positionStart, int itemCount) {
               super.onItemRangeInserted(positionStart, itemCount);
               recyclerView.smoothScrollToPosition(positionStart);

           }
       });

       getComments();


    }

    private void getComments() {
        comment_refresh.setRefreshing(true);
        // Only start is sent to the server; end is kept on the client and compared with the result
        // to decide whether to offer more.
        Call<List<CommentModel>> commentsCall = api.getComments(uid,start,"comment");
        commentsCall.enqueue(new Callback<List<CommentModel>>() {
            @Override
            public void onResponse(Call<List<CommentModel>> call, Response<List<CommentModel>> response) {
                comment_refresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                if (!response.isSuccessful())
                {
                    return;
                }


                // A page with rows hides both the empty and the offline views; an empty page shows
                // the empty view even when earlier pages are already listed.
                if (response.body().size()>0)
                {
                    empty_image.setVisibility(View.GONE);
                    empty_text.setVisibility(View.GONE);
                    no_text.setVisibility(View.GONE);
                    no_image.setVisibility(View.GONE);

                    // more is shown only when this page brings the list exactly to end; for
                    // example, with start 25 and end 50, 25 existing rows plus 25 new rows equals
                    // 50.
                    if (response.body().size() + list.size() == end)
                    {
                        more.setVisibility(View.VISIBLE);

                    }

                    // Rows are appended after the existing ones, behind any comment added locally
                    // at index 0.
                    for (CommentModel model:response.body()) {

                       list.add(model);
                       adapter.notifyDataSetChanged();

                    }

                }
                else
                {
                    empty_image.setVisibility(View.VISIBLE);
                    empty_text.setVisibility(View.VISIBLE);
                    no_text.setVisibility(View.GONE);
                    no_image.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<CommentModel>> call, Throwable t) {
                // A failure shows the offline view and hides more, and start has already advanced,
                // so loading can resume only through a refresh.
                Log.i("Connection_serv", "response: " + t.getMessage());

                comment_refresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                more.setVisibility(View.GONE);
                no_image.setVisibility(View.VISIBLE);
                no_text.setVisibility(View.VISIBLE);

                empty_image.setVisibility(View.GONE);
                empty_text.setVisibility(View.GONE);

            }
        });
    }

    @Override
    public void onRefresh() {
        // Starts paging over from offset 0 with a target of 25, dropping everything currently
        // listed.
        list.clear();
        adapter.notifyDataSetChanged();
        start = 0;
        end = 25;
        getComments();
    }
}
