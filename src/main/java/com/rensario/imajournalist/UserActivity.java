/*
 * Shows another user's profile: header images, name, a shortened follower count, subscribe and
 * notification controls, and a paged list of that user's posts. onCreate reads the profile id from
 * the launching Intent and starts two independent Retrofit requests, one for the profile model and
 * one for the first page of posts. Their callbacks fill the views and the shared list that
 * PostsAdapter renders. The model field stays null until the profile reply arrives, so every click
 * path that needs it checks for null first. Notification toggles change local state only after the
 * server answers "Success", while follow toggles flip the button at once and adjust the count only
 * after that answer.
 */
package com.rensario.imajournalist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensario.imajournalist.Adapters.PostsAdapter;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.NewsModel;
import com.rensario.imajournalist.Models.UserModel;

import im.ene.toro.CacheManager;
import im.ene.toro.widget.Container;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One click listener serves the five header controls registered in onCreate; onClick picks the
 * action by view id.
 */
public class UserActivity extends AppCompatActivity implements View.OnClickListener{

    private Container recyclerView;
    /**
     * The adapter is built with this same list instance, and getFeed appends to it and notifies
     * the adapter, so the list must be mutated in place rather than replaced.
     */
    private List<NewsModel> list = new ArrayList<>();
    private PostsAdapter adapter = new PostsAdapter(list,this);
    /**
     * Read once, when the activity object is created; null means signed out, which sends null
     * viewer ids and makes the follow button open a login prompt instead of following.
     */
    private FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    private ProgressBar user_progress;
    private ImageView no_image;
    private TextView no_text;
    private ImageView empty_image;
    private TextView empty_text;
    private ImageButton user_info;
    private ImageButton get_not_subs;

    private ImageView user_back_image;
    private ImageView user_prof_image;
    private TextView username;
    private Button follower_count;
    private Button subs;

    /**
     * Id of the profile being viewed, taken from the "uid" Intent extra and passed to both server
     * calls as is, null included.
     */
    private String uid;
    /**
     * Null until getUserModel receives a non-empty list; after that its subscription and
     * notification flags are also changed locally by the click handlers.
     */
    private UserModel model;
    private Api api = ServiceCreator.CreateService(Api.class);

    /**
     * Paging window of 25: start is the offset sent to the server, and end is the list size
     * expected once the requested page has fully arrived.
     */
    private int start = 0;
    private int end = 25;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        uid = getIntent().getStringExtra("uid");
        follower_count = findViewById(R.id.follower_count);
        no_image = findViewById(R.id.no_connection_user);
        no_text = findViewById(R.id.no_connect_user_text);
        empty_image = findViewById(R.id.user_empty_image);
        empty_text = findViewById(R.id.user_empty_text);
        user_progress = findViewById(R.id.user_progress);
        user_info = findViewById(R.id.user_info);
        user_info.setOnClickListener(this);
        get_not_subs = findViewById(R.id.get_not_subs);
        get_not_subs.setOnClickListener(this);
        user_back_image = findViewById(R.id.user_image_back);
        user_back_image.setOnClickListener(this);
        user_prof_image = findViewById(R.id.user_user_image);
        user_prof_image.setOnClickListener(this);
        subs = findViewById(R.id.user_follow);
        subs.setOnClickListener(this);
        username = findViewById(R.id.user_user_username);
        Toolbar toolbar = findViewById(R.id.user_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Both requests are queued before the RecyclerView is set up; Retrofit posts callbacks to
        // the main thread, so they run only after onCreate returns, and the adapter already exists
        // as a field.
        getUserModel();
        getFeed();

        recyclerView = findViewById(R.id.user_news_feed);
        recyclerView.setCacheManager(CacheManager.DEFAULT);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Loads the next page when a scroll state change finds the adapter reporting its end and
        // the last page was full.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Example: the first page returns 25 posts, so list.size() is 25 and equals end;
                // start becomes 25, end becomes 50, and the next request asks from offset 25. If a
                // page returns fewer than 25, list.size() never reaches end and no further page is
                // requested. While a page is in flight, size is below the new end, so repeated
                // scroll events do not request it twice.
                if(adapter.isEnd() && end == list.size()){
                    adapter.setEnd(false);
                    start = end;
                    end += 25;
                    getFeed();
                }

            }
        });
    }

    /**
     * Fetches the profile shown in the header and fills the name, images, follower count and, for
     * signed-in viewers, the subscription controls.
     */
    private void getUserModel() {
        user_progress.setVisibility(View.VISIBLE);
        // The signed-in viewer's id is sent alongside the profile id, or null when signed out.
        api.getUserInfo("user_info",user != null ? user.getUid() : null,uid).enqueue(new Callback<List<UserModel>>() {
            @Override
            public void onResponse(Call<List<UserModel>> call, Response<List<UserModel>> response) {
                // On an error status the progress bar stays visible and model stays null, unless
                // getFeed hides the bar.
                if(!response.isSuccessful()){
                    return;
                }
                // Only the first element is used; an empty list leaves the screen as it was, with
                // model still null.
                if(response.body().size() > 0){
                    model = response.body().get(0);
                    username.setText(model.getUsername());

                    // Both images get centre crop, automatic disk caching, a gray placeholder and
                    // a 150 ms cross-fade; the application context ties the loads to the
                    // application's lifecycle rather than this activity's.
                    Glide.with(getApplicationContext())
                            .load(model.getUser_image())
                            .apply(new RequestOptions().centerCrop())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                            .apply(new RequestOptions().placeholder(R.color.gray700))
                            .transition(DrawableTransitionOptions.withCrossFade(150))
                            .into(user_prof_image);
                    Glide.with(getApplicationContext())
                            .load(model.getImage_back())
                            .apply(new RequestOptions().centerCrop())
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                            .apply(new RequestOptions().placeholder(R.color.gray700))
                            .transition(DrawableTransitionOptions.withCrossFade(150))
                            .into(user_back_image);
                    // Counts are cut, not rounded, to one decimal: 1,234,567 gives "1.2m.", and
                    // 12,999 gives "12.9k" rather than "13k".
                    DecimalFormat df = new DecimalFormat("#.#");
                    df.setRoundingMode(RoundingMode.DOWN);
                    if(model.getFollower_count() >= 1000000){
                        follower_count.setText(df.format(((double) model.getFollower_count())/1000000) + "m.");
                    }
                    else if(model.getFollower_count() >= 1000){
                        follower_count.setText(df.format(((double) model.getFollower_count())/ 1000) + "k");
                    }
                    else{
                        // Below 1000 the pattern drops the decimal, so 999 is shown as "999".
                        df.applyPattern("#");
                        follower_count.setText(df.format(((double) model.getFollower_count())));
                    }
                    user_progress.setVisibility(View.GONE);
                    // Signed-out viewers get no subscription state; the button and bell keep
                    // whatever the layout sets.
                    if(user == null){
                        return;
                    }
                    // When subscribed, the button offers unsubscribe and the bell appears; isIsnot
                    // chooses the active or inactive bell icon.
                    if(model.isSubsed()){
                        subs.setText(R.string.unsubscribe);
                        get_not_subs.setVisibility(View.VISIBLE);
                        if(model.isIsnot()){
                            Glide.with(getApplicationContext()).load(R.drawable.not_active_black).into(get_not_subs);
                        }
                        else{
                            Glide.with(getApplicationContext()).load(R.drawable.not_black).into(get_not_subs);
                        }
                    }
                    else{
                        subs.setText(R.string.subscribe);
                    }
                }


            }

            @Override
            public void onFailure(Call<List<UserModel>> call, Throwable t) {

            }
        });
    }

    /**
     * Requests the page of posts starting at start; the two branches differ only in sending the
     * viewer's id or null.
     */
    private void getFeed() {
        if(user != null){
            api.getUserPosts("user_posts",uid,user.getUid(),start).enqueue(new Callback<List<NewsModel>>() {
                @Override
                public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
                    if(!response.isSuccessful()){
                        return;
                    }
                    // A non-empty page hides the progress bar and every empty and offline view
                    // before appending.
                    if(response.body().size() > 0){
                        user_progress.setVisibility(View.GONE);
                        no_image.setVisibility(View.GONE);
                        no_text.setVisibility(View.GONE);
                        empty_image.setVisibility(View.GONE);
                        empty_text.setVisibility(View.GONE);
                        // notifyDataSetChanged runs once per appended item, and each call rebinds
                        // the whole list.
                        for(NewsModel i : response.body()){
                            list.add(i);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else{
                        // A reply with no posts swaps the progress bar for the empty-state views,
                        // unless earlier pages are already listed.
                        user_progress.setVisibility(View.GONE);
                        no_image.setVisibility(View.GONE);
                        no_text.setVisibility(View.GONE);
                        empty_image.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                        empty_text.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<List<NewsModel>> call, Throwable t) {
                    // A network failure shows the offline views; posts already in the list stay
                    // there.
                    user_progress.setVisibility(View.GONE);
                    no_image.setVisibility(View.VISIBLE);
                    no_text.setVisibility(View.VISIBLE);
                    empty_image.setVisibility(View.GONE);
                    empty_text.setVisibility(View.GONE);
                }
            });
        }
        else{
            // Same handling as the signed-in branch above, with null as the viewer id.
            api.getUserPosts("user_posts",uid,null,start).enqueue(new Callback<List<NewsModel>>() {
                @Override
                public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
                    if(!response.isSuccessful()){
                        return;
                    }
                    if(response.body().size() > 0){
                        user_progress.setVisibility(View.GONE);
                        no_image.setVisibility(View.GONE);
                        no_text.setVisibility(View.GONE);
                        empty_image.setVisibility(View.GONE);
                        empty_text.setVisibility(View.GONE);
                        for(NewsModel i : response.body()){
                            list.add(i);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else{
                        user_progress.setVisibility(View.GONE);
                        no_image.setVisibility(View.GONE);
                        no_text.setVisibility(View.GONE);
                        empty_image.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                        empty_text.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void onFailure(Call<List<NewsModel>> call, Throwable t) {
                    user_progress.setVisibility(View.GONE);
                    no_image.setVisibility(View.VISIBLE);
                    no_text.setVisibility(View.VISIBLE);
                    empty_image.setVisibility(View.GONE);
                    empty_text.setVisibility(View.GONE);
                }
            });
        }

    }
    /**
     * Opens PhotoFragment for the given image address, passed under the "uri" argument key.
     */
    private void showPhotoFragment(String uri) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        PhotoFragment fragment = new PhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("uri",uri);
        fragment.setArguments(bundle);
        // Adding to android.R.id.content draws the fragment over the whole layout, and the back
        // stack entry makes Back remove it instead of closing the activity.
        transaction.add(android.R.id.content,fragment,"photo");
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * The toolbar's up arrow acts as Back, so with a photo open it first removes the photo
     * fragment.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    @Override
    public void onClick(View v) {
        // Views whose ids match no case do nothing.
        switch (v.getId()){
            case R.id.user_info:
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.user_info_layout,null,false);
                Display display = getWindowManager().getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                // The popup is the screen size minus 50 px wide and 300 px tall; on a 1080 by 1920
                // screen that is 1030 by 1620. Focusable and outside-touchable let a tap outside
                // dismiss it.
                PopupWindow window = new PopupWindow(view,point.x - 50,point.y - 300,true);
                window.setFocusable(true);
                window.setOutsideTouchable(true);
                window.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_layout));
                window.setAnimationStyle(R.style.info_pop);
                // Bottom gravity with a y offset of 100 places the popup 100 px above the bottom
                // edge.
                window.showAtLocation(v, Gravity.BOTTOM,0,100);
                TextView user_name = view.findViewById(R.id.info_username);
                TextView birth = view.findViewById(R.id.info_birth);
                TextView phone = view.findViewById(R.id.info_phone);
                TextView email = view.findViewById(R.id.info_email);
                TextView work = view.findViewById(R.id.info_work);
                TextView work_location = view.findViewById(R.id.info_work_location);
                TextView location = view.findViewById(R.id.info_location);
                // If the profile has not loaded yet, the popup keeps the layout's default texts.
                if(model != null){
                    user_name.setText(model.getUsername());
                    birth.setText(model.getBirth());
                    // The text "null" in phone, work or work location is shown as the not-known
                    // string; these three getters must return non-null values, since equals is
                    // called on them. The other fields are shown as received.
                    phone.setText(model.getPhone().equals("null") ? getResources().getString(R.string.not_know) :  model.getPhone());
                    email.setText(model.getEmail());
                    work.setText(model.getWork().equals("null") ? getResources().getString(R.string.not_know) : model.getWork());
                    work_location.setText(model.getWork_location().equals("null") ? getResources().getString(R.string.not_know) : model.getWork_location());
                    location.setText(model.getLocation());
                }
                break;
            // Toggles notifications for this followed user after a confirmation dialog; nothing
            // happens before the profile has loaded.
            case R.id.get_not_subs:
                if(model == null){
                    break;
                }
                // isIsnot true means notifications are on, so this dialog offers to turn them off.
                if(model.isIsnot()){
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.turn_off_not_user);
                    builder.setMessage(R.string.turn_off_not_user_msg);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The action name tells the server what to change; the viewer and the
                            // profile owner are identified by their uids.
                            api.followingUser("follow_disable_notification",user.getUid(),model.getUid()).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    try {
                                        // string() consumes the body, so it is read once here;
                                        // only the exact text "Success" clears the flag and swaps
                                        // to the inactive bell, and any other reply or a failure
                                        // leaves both unchanged.
                                        if(response.body() != null && response.body().string().equals("Success")){
                                            model.setIsnot(false);
                                            Glide.with(getApplicationContext()).load(R.drawable.not_black).into(get_not_subs);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {

                                }
                            });
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
                else{
                    // Mirror of the branch above, offering to turn notifications on.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.turn_on_not_user);
                    builder.setMessage(R.string.turn_on_not_user_msg);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            api.followingUser("follow_enable_notification",user.getUid(),model.getUid()).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    try {
                                        // Only an exact "Success" sets the flag and shows the
                                        // active bell.
                                        if(response.body() != null && response.body().string().equals("Success")){
                                            model.setIsnot(true);
                                            Glide.with(getApplicationContext()).load(R.drawable.not_active_black).into(get_not_subs);
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {

                                }
                            });
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
                break;
            // Tapping the profile image opens it full screen, once the profile has loaded.
            case R.id.user_user_image:
                if(model == null){
                    break;
                }
                showPhotoFragment(model.getUser_image());
                break;
            // The header background opens the same way.
            case R.id.user_image_back:
                if(model == null){
                    break;
                }
                showPhotoFragment(model.getImage_back());
                break;
            // Follow toggle: the flags, bell and button label change before the request is sent,
            // and the follower count changes only on a "Success" reply.
            case R.id.user_follow:
                if(user != null){
                    if(model == null){
                        break;
                    }
                    // Unfollowing also clears the notification flag and hides the bell, since the
                    // bell is meant only for subscribed viewers.
                    if(model.isSubsed()){
                        model.setSubsed(false);
                        model.setIsnot(false);
                        get_not_subs.setVisibility(View.GONE);
                        subs.setText(R.string.subscribe);
                        api.followingUser("unfollow_user",user.getUid(),model.getUid()).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    if(response.body() != null && response.body().string().equals("Success")){
                                        // The count is adjusted from the locally held value, not
                                        // re-read from the server: 1000 becomes 999, and the text
                                        // changes from "1k" to "999".
                                        model.setFollower_count(model.getFollower_count() - 1);
                                        DecimalFormat df = new DecimalFormat("#.#");
                                        df.setRoundingMode(RoundingMode.DOWN);
                                        if(model.getFollower_count() >= 1000000){
                                            follower_count.setText(df.format(((double) model.getFollower_count())/1000000) + "m.");
                                        }
                                        else if(model.getFollower_count() >= 1000){
                                            follower_count.setText(df.format(((double) model.getFollower_count())/ 1000) + "k");
                                        }
                                        else{
                                            df.applyPattern("#");
                                            follower_count.setText(df.format(((double) model.getFollower_count())));
                                        }
                                    }
                                } catch (IOException e) {
                                    // the count is left unchanged when the reply can't be read
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                            }
                        });
                    }
                    else{
                        // Following turns notifications on locally too, so the bell appears
                        // already in its active state.
                        model.setSubsed(true);
                        model.setIsnot(true);
                        get_not_subs.setVisibility(View.VISIBLE);
                        Glide.with(UserActivity.this).load(R.drawable.not_active_black)
                                .into(get_not_subs);
                        subs.setText(R.string.unsubscribe);
                        api.followingUser("follow_user",user.getUid(),model.getUid()).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    if(response.body() != null && response.body().string().equals("Success")){
                                        // Example: 999 becomes 1000 and the text switches from
                                        // "999" to "1k".
                                        model.setFollower_count(model.getFollower_count() + 1);
                                        DecimalFormat df = new DecimalFormat("#.#");
                                        df.setRoundingMode(RoundingMode.DOWN);
                                        if(model.getFollower_count() >= 1000000){
                                            follower_count.setText(df.format(((double) model.getFollower_count())/1000000) + "m.");
                                        }
                                        else if(model.getFollower_count() >= 1000){
                                            follower_count.setText(df.format(((double) model.getFollower_count())/ 1000) + "k");
                                        }
                                        else{
                                            df.applyPattern("#");
                                            follower_count.setText(df.format(((double) model.getFollower_count())));
                                        }
                                    }
                                } catch (IOException e) {
                                    // the count is left unchanged when the reply can't be read
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                            }
                        });
                    }
                }
                else{
                    // Signed-out viewers are asked to log in instead.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.login_title);
                    builder.setMessage(R.string.login_mess);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // LoginActivity opens on top, and this profile stays on the back stack
                            // beneath it.
                            startActivity(new Intent(UserActivity.this,LoginActivity.class));
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
                }
                break;
        }
    }
}
