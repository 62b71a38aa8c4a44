/*
 * Shows a feed of NewsModel posts in a RecyclerView. It picks one of six row layouts from whether
 * a post has a video or how many ';'-separated image URLs it holds, then fills in text, link
 * preview, embedded YouTube frame, author, date, counters and icons. For signed-in users, like and
 * bookmark taps change the model and the row at once, call the Api, and undo the change unless the
 * response body reads "Success". Each ViewHolder is also a Toro player: its Container calls
 * initialize, play, pause and release, and the holder plays the post's video through an
 * ExoPlayerViewHelper backed by a SimpleCache. Taps that start another activity first release that
 * cache and helper when a cache exists.
 */
package com.rensario.imajournalist.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.rensario.imajournalist.AccountActivity;
import com.rensario.imajournalist.CommentsActivity;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.LoginActivity;
import com.rensario.imajournalist.Models.NewsModel;
import com.rensario.imajournalist.PostActivity;
import com.rensario.imajournalist.R;
import com.rensario.imajournalist.Tasks.OnRemovedListener;
import com.rensario.imajournalist.UserActivity;
import com.rensario.imajournalist.VideoPlayerActivity;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.Config;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.exoplayer.MediaSourceBuilder;
import im.ene.toro.exoplayer.Playable;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the caller's list object and context, and removes entries from that list itself when a
 * delete succeeds, so the list and the rows stay in step. The end flag, the Api client and the
 * single removal listener are shared by all rows.
 */
public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder> {
    private List<NewsModel> list;
    private Context context;

    /**
     * Becomes true when the row at the last position is bound; the adapter never sets it back to
     * false, so that is left to callers through setEnd.
     */
    private boolean end = false;

    /**
     * One Api client per adapter, created with it and used by every row's like, bookmark, share
     * and delete calls.
     */
    private Api api = ServiceCreator.CreateService(Api.class);

    /**
     * Reports whether the last list position has been bound since end was last cleared.
     */
    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    /**
     * Only one listener is kept; it receives the post uid after an un-bookmark succeeds, and when
     * it is null nobody is told.
     */
    private OnRemovedListener listener;

    /**
     * The list is kept by reference, so changes the caller later makes to it show up here once the
     * adapter is notified.
     */
    public PostsAdapter(List<NewsModel> list, Context context){
        this.list = list;
        this.context = context;
    }

    /**
     * Replaces any earlier listener rather than adding to a set of them.
     */
    public void addOnRemovedListener(OnRemovedListener listener) {
        this.listener = listener;
    }

    /**
     * Maps each view type from getItemViewType to its layout: 0 is text only, 1 to 3 are that many
     * images, 4 is four or more images and 5 is video. Any other value, such as -1, falls through
     * to return null. Every layout is wrapped in the same ViewHolder, and onBindViewHolder touches
     * views such as like, post_text, postLink and webPlayerFrame for every type, so each of these
     * layouts needs those ids.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType){
            case 0:
                //no media
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item, parent, false));

            case 1:
                //1 media
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_1, parent, false));

            case 2:
                //2 media
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_2, parent, false));

            case 3:
                //3 media
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_3, parent, false));

            case 4:
                //4 or more media
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_4, parent, false));

            case 5:
                //video media
                return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_video, parent, false));
        }
        // Reached only for a type outside 0 to 5; getItemViewType returns -1 when the image string
        // splits into no pieces.
        return null;
    }

    /**
     * Fills a new or recycled row for position: text, link preview, web player, counts, date,
     * author, like and bookmark state, click handlers, and finally the media for its view type.
     * The click listeners capture this model and holder and are replaced on each bind.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // For a list of 20 posts, binding position 19 sets end; binding any earlier position
        // leaves it as it is.
        if (list.size() - 1 == position){
            setEnd(true);
        }

        final NewsModel model = list.get(position);

        // The three action icons are loaded on every bind; using the application context ties
        // these Glide requests to the application rather than to an activity.
        Glide.with(holder.like.getContext().getApplicationContext()).load(R.drawable.liked).into(holder.like__);
        Glide.with(holder.like.getContext().getApplicationContext()).load(R.drawable.share).into(holder.share__that);
        Glide.with(holder.like.getContext().getApplicationContext()).load(R.drawable.comment).into(holder.comment__that);

        // Lets links produced by Html.fromHtml respond to taps inside the post text.
        holder.post_text.setMovementMethod(LinkMovementMethod.getInstance());
        if (model.getText() != null){
            // The 350 limit is checked on the raw text, but the cut is made after newlines become
            // <br>, so each newline adds three characters before the cut. A 350-character text
            // with five newlines becomes 365 characters and keeps only the first 350 of those,
            // while a 349-character text is shown whole however many newlines it has.
            if (model.getText().length() >= 350){
                holder.post_text.setText(Html.fromHtml(model.getText().replaceAll("\n", "<br>").substring(0, 350) + holder.komm_say.getContext().getString(R.string.get_more)));
            }
            else {
                holder.post_text.setText(Html.fromHtml(model.getText().replaceAll("\n", "<br>")));
            }
        }else {
            // Clears text left over from the previous post this holder showed.
            holder.post_text.setText(null);
        }



        // The strings "null" and "0" are treated like a missing title, so only a real title shows
        // the link card with its description and image.
        if (model.getLink_title() != null){
            if (!model.getLink_title().equals("null") && !model.getLink_title().equals("0")){
                holder.postLink.setVisibility(View.VISIBLE);
                holder.linkTitle.setText(model.getLink_title());
                holder.linkDescription.setText(model.getLink_description());
                Glide.with(holder.linkImage.getContext().getApplicationContext()).load(model.getLink_image()).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).into(holder.linkImage);
            }else {
                holder.postLink.setVisibility(View.GONE);
            }
        }else {
            holder.postLink.setVisibility(View.GONE);
        }

        if (model.getYoutubeWatchLink() != null){
            //video media
            holder.webPlayerFrame.setVisibility(View.VISIBLE);
            holder.webPlayerView.loadUrl(String.format("https://www.youtube.com/embed/%1$s", model.getYoutubeWatchLink()));
            // The progress bar follows page loading. Only at 100 percent is the bar hidden and the
            // WebView shown; until then the view keeps whatever visibility the layout or a
            // previous bind gave it.
            holder.webPlayerView.setWebChromeClient(new WebChromeClient(){
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    holder.webPlayerProgress.setProgress(newProgress);
                    if (newProgress == 100){
                        holder.webPlayerProgress.setVisibility(View.GONE);
                        holder.webPlayerView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // JavaScript, wide viewport and overview mode are set on each bind for the embedded
            // player page.
            holder.webPlayerView.getSettings().setJavaScriptEnabled(true);
            holder.webPlayerView.getSettings().setUseWideViewPort(true);
            holder.webPlayerView.getSettings().setLoadWithOverviewMode(true);
        }else {
            // Without a video link the frame is hidden and the WebView reloads its current URL,
            // the same call most click handlers make before opening another screen.
            holder.webPlayerFrame.setVisibility(View.GONE);
            holder.webPlayerView.loadUrl(holder.webPlayerView.getUrl());
        }

        // Both strings are format resources; the counts come straight from the model, and a like
        // tap rewrites the like count.
        holder.komm_say.setText(String.format(holder.komm_say.getContext().getString(R.string.comm_count_text), model.getKomm_say()));
        holder.like_count.setText(String.format(holder.like_count.getContext().getString(R.string.like_count_text), model.getLike()));

        // The timestamp is read as epoch milliseconds and formatted in the device zone and locale;
        // 0 shows as 01.01.1970 00:00 on a device set to UTC.
        Date date = new Date(model.getTimestamp());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        String time = simpleDateFormat.format(date);

        holder.time.setText(time);

        holder.username.setText(model.getUsername());
        // A missing image or the string "null" falls back to the account drawable. Both paths crop
        // to a circle with a gray placeholder, and the separate apply calls merge into one set of
        // options.
        if (model.getUser_image() != null && !model.getUser_image().equals("null")){
            Glide.with(holder.post_user_image.getContext().getApplicationContext())
                    .load(model.getUser_image())
                    .apply(new RequestOptions().circleCrop())
                    .apply(new RequestOptions().placeholder(R.color.gray700))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .into(holder.post_user_image);
        }
        else {
            Glide.with(holder.post_user_image.getContext().getApplicationContext())
                    .load(R.drawable.account)
                    .apply(new RequestOptions().circleCrop())
                    .apply(new RequestOptions().placeholder(R.color.gray700))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                    .into(holder.post_user_image);
        }

        // The icons reflect the model's flags, which the click handlers below change before the
        // server confirms.
        if (model.isLiked()){
            Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.liked).into(holder.like_that);
        }else {
            Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.not_liked).into(holder.like_that);
        }

        if (model.isSaved()){
            Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.bookmark_remove).into(holder.add_to_bookmark);
        } else {
            Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.bookmark_add).into(holder.add_to_bookmark);
        }

        // Optimistic like toggle for signed-in users. With like at 5 and not liked, the row shows
        // 6 and the liked icon at once and sends setLike with true and the new total 6; any answer
        // but "Success" turns it back to 5. Unliking mirrors this, sending false and the lowered
        // total.
        holder.like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null){

                    if (!model.isLiked()){
                        Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.liked).into(holder.like_that);
                        model.setLike(model.getLike() + 1);
                        holder.like_count.setText(String.format(holder.like_count.getContext().getString(R.string.like_count_text), model.getLike()));
                        model.setLiked(true);
                        // The first argument names the server action; the post uid, the user uid
                        // and the already updated count are sent together.
                        api.setLike("liked", true, model.getUid(), user.getUid(), model.getLike()).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    // A non-2xx response becomes an empty string, so it takes the
                                    // undo branch. An IOException while reading the body is passed
                                    // to onFailure, which runs the same undo.
                                    String r = response.isSuccessful() ? response.body().string() : "";
                                    if (r.equals("Success")){

                                    }else{
                                        // Undo: subtracts the 1 added before the request and
                                        // restores the not-liked icon.
                                        model.setLike(model.getLike() - 1);
                                        holder.like_count.setText(String.format(holder.like_count.getContext().getString(R.string.like_count_text), model.getLike()));
                                        model.setLiked(false);
                                        Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.not_liked).into(holder.like_that);
                                    }
                                } catch (IOException e) {
                                    onFailure(call, e);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                model.setLike(model.getLike() - 1);
                                holder.like_count.setText(String.format(holder.like_count.getContext().getString(R.string.like_count_text), model.getLike()));
                                model.setLiked(false);
                                Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.not_liked).into(holder.like_that);
                            }
                        });
                    }else {
                        Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.not_liked).into(holder.like_that);
                        model.setLike(model.getLike() - 1);
                        holder.like_count.setText(String.format(holder.like_count.getContext().getString(R.string.like_count_text), model.getLike()));
                        model.setLiked(false);
                        // Sends the already lowered count; the callbacks add the 1 back if the
                        // server does not answer "Success".
                        api.setLike("liked", false, model.getUid(), user.getUid(), model.getLike()).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String r = response.isSuccessful() ? response.body().string() : "";
                                    if (r.equals("Success")){

                                    }else {
                                        Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.liked).into(holder.like_that);
                                        model.setLike(model.getLike() + 1);
                                        holder.like_count.setText(String.format(holder.like_count.getContext().getString(R.string.like_count_text), model.getLike()));
                                        model.setLiked(true);
                                    }
                                } catch (IOException e) {
                                    onFailure(call, e);
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.liked).into(holder.like_that);
                                model.setLike(model.getLike() + 1);
                                holder.like_count.setText(String.format(holder.like_count.getContext().getString(R.string.like_count_text), model.getLike()));
                                model.setLiked(true);
                            }
                        });
                    }

                }else {
                    // Signed-out users are sent to login, with video resources released first. A
                    // CacheException from the cache release skips the helper lines and is only
                    // printed.
                    if (holder.cache != null){
                        try {
                            holder.cache.release();
                            holder.cache = null;
                            holder.helper.release();
                            holder.helper = null;
                        } catch (Cache.CacheException e) {
                            e.printStackTrace();
                        }
                    }
                    holder.webPlayerView.loadUrl(holder.webPlayerView.getUrl());
                    holder.item_card.getContext().startActivity(new Intent(holder.comment.getContext(), LoginActivity.class));
                }
            }
        });

        // Bookmark toggle with the same optimistic pattern: the icon and saved flag change first,
        // the Api call follows, and a non-"Success" answer or a failure restores them. An
        // IOException while reading the body is ignored, leaving the new state in place.
        holder.add_to_bookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null){
                    if (!model.isSaved()){
                        Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.bookmark_remove).into(holder.add_to_bookmark);
                        model.setSaved(true);
                        api.bookmark("bookmark", true, model.getUid(), user.getUid()).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String r = response.isSuccessful() ? response.body().string() : "";
                                    if (r.equals("Success")){
                                        // Only the save path shows a toast; the unsave path tells
                                        // the listener instead.
                                        Toast.makeText(holder.like_count.getContext(), R.string.saved, Toast.LENGTH_SHORT).show();
                                    }else {
                                        model.setSaved(false);
                                        Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.bookmark_add).into(holder.add_to_bookmark);
                                    }
                                } catch (IOException ignored) {

                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                model.setSaved(false);
                                Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.bookmark_add).into(holder.add_to_bookmark);
                            }
                        });
                    }
                    else {
                        Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.bookmark_add).into(holder.add_to_bookmark);
                        model.setSaved(false);
                        api.bookmark("bookmark", false, model.getUid(), user.getUid()).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                try {
                                    String r = response.isSuccessful() ? response.body().string() : "";
                                    if (r.equals("Success")){
                                        // The listener receives the post uid only after the server
                                        // confirms the removal.
                                        if (listener != null){
                                            listener.onRemoved(model.getUid());
                                        }
                                    }else {
                                        model.setSaved(true);
                                        Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.bookmark_remove).into(holder.add_to_bookmark);
                                    }
                                } catch (IOException ignored) {

                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                model.setSaved(true);
                                Glide.with(holder.like_count.getContext().getApplicationContext()).load(R.drawable.bookmark_remove).into(holder.add_to_bookmark);
                            }
                        });
                    }
                }
                else {
                    if (holder.cache != null){
                        try {
                            holder.cache.release();
                            holder.cache = null;
                            holder.helper.release();
                            holder.helper = null;
                        } catch (Cache.CacheException e) {
                            e.printStackTrace();
                        }
                    }
                    holder.webPlayerView.loadUrl(holder.webPlayerView.getUrl());
                    holder.item_card.getContext().startActivity(new Intent(holder.comment.getContext(), LoginActivity.class));
                }
            }
        });

        // Opens the author's profile. Signed-out users, and signed-in users on other people's
        // posts, go to UserActivity with the author uid under "uid"; the signed-in user's own post
        // opens AccountActivity. The two equals checks are complementary, so exactly one branch
        // runs for a signed-in user.
        holder.user_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.cache != null){
                    try {
                        holder.cache.release();
                        holder.cache = null;
                        holder.helper.release();
                        holder.helper = null;
                    } catch (Cache.CacheException e) {
                        e.printStackTrace();
                    }
                }
                holder.webPlayerView.loadUrl(holder.webPlayerView.getUrl());

                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null){
                    Intent profile = new Intent(holder.user_card.getContext(), UserActivity.class);
                    profile.putExtra("uid", model.getUser_uid());
                    holder.user_card.getContext().startActivity(profile);
                }else {
                    if (model.getUser_uid().equals(user.getUid())){
                        holder.user_card.getContext().startActivity(new Intent(holder.user_card.getContext(), AccountActivity.class));
                    }else if (!model.getUser_uid().equals(user.getUid())){
                        Intent profile = new Intent(holder.user_card.getContext(), UserActivity.class);
                        profile.putExtra("uid", model.getUser_uid());
                        holder.user_card.getContext().startActivity(profile);
                    }
                }
            }
        });

        // The current user is read before resources are released. Signed-in users open
        // CommentsActivity with the post author's uid and the post uid; everyone else goes to
        // login.
        holder.comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (holder.cache != null){
                    try {
                        holder.cache.release();
                        holder.cache = null;
                        holder.helper.release();
                        holder.helper = null;
                    } catch (Cache.CacheException e) {
                        e.printStackTrace();
                    }
                }
                holder.webPlayerView.loadUrl(holder.webPlayerView.getUrl());

                if (user != null){
                    Intent intent = new Intent(view.getContext(), CommentsActivity.class);
                    intent.putExtra("post_user_uid", model.getUser_uid());
                    intent.putExtra("uid", model.getUid());
                    view.getContext().startActivity(intent);
                }
                else{
                    view.getContext().startActivity(new Intent(view.getContext(), LoginActivity.class));
                }
            }
        });

        // Tapping the card opens the full post by its uid, after video resources are released.
        holder.item_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (holder.cache != null){
                    try {
                        holder.cache.release();
                        holder.cache = null;
                        holder.helper.release();
                        holder.helper = null;
                    } catch (Cache.CacheException e) {
                        e.printStackTrace();
                    }
                }
                holder.webPlayerView.loadUrl(holder.webPlayerView.getUrl());

                Intent post = new Intent(holder.user_card.getContext(), PostActivity.class);
                post.putExtra("uid", model.getUid());
                holder.item_card.getContext().startActivity(post);
            }
        });

        // Sharing needs a signed-in user. The dialog's yes button reposts the post under that
        // user's name, and no simply closes it.
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user != null){
                    new AlertDialog.Builder(holder.share.getContext())
                            .setTitle(R.string.share_post)
                            .setMessage(R.string.share_that_post)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // A copy, so the post shown in the list keeps its own author, likes and uid.
                                    NewsModel shared = new Gson().fromJson(new Gson().toJson(model), NewsModel.class);
                                    shared.setUsername(user.getDisplayName());
                                    // A missing photo is stored as the string "null", which the
                                    // bind code above treats like no image.
                                    shared.setUser_image(user.getPhotoUrl() == null ? "null" : user.getPhotoUrl().toString());
                                    shared.setUser_uid(user.getUid());
                                    // The repost starts with zero likes and the current time as
                                    // its timestamp.
                                    shared.setLike(0);
                                    shared.setTimestamp(System.currentTimeMillis());
                                    // Wraps the original text with the name shown in this row,
                                    // which the bind set from the original author, using the
                                    // shared_post_of format. The full text is used, not the
                                    // 350-character cut.
                                    shared.setText(String.format(holder.user_card.getContext().getResources().getString(R.string.shared_post_of),
                                            holder.username.getText().toString(),
                                            model.getText()));
                                    // A fresh random uid keeps the repost from replacing the
                                    // original on the server.
                                    shared.setUid(UUID.randomUUID().toString());

                                    // Only a "Success" answer gets feedback, a toast; other
                                    // answers and failures show nothing.
                                    api.insertNews(shared).enqueue(new Callback<ResponseBody>() {
                                        @Override
                                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                            try {
                                                String r = response.isSuccessful() ? response.body().string() : "";
                                                if (r.equals("Success")){
                                                    Toast.makeText(holder.share.getContext().getApplicationContext(), R.string.complete, Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (IOException ignored) {

                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                                        }
                                    });

                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                }else {
                    if (holder.cache != null){
                        try {
                            holder.cache.release();
                            holder.cache = null;
                            holder.helper.release();
                            holder.helper = null;
                        } catch (Cache.CacheException e) {
                            e.printStackTrace();
                        }
                    }
                    holder.webPlayerView.loadUrl(holder.webPlayerView.getUrl());
                    view.getContext().startActivity(new Intent(view.getContext(), LoginActivity.class));
                }
            }
        });

        // Media branch. RecyclerView pools holders by view type, so a holder here only shows posts
        // of this same type. Image URLs come from splitting the image string on ';': for example,
        // "a.jpg;b.jpg" loads a.jpg into image and b.jpg into image2.
        switch (getItemViewType(position)){
            case 0:
                //text media
                break;
            case 1:
                //1 media
                holder.image.setVisibility(View.VISIBLE);
                Glide.with(holder.post_user_image.getContext().getApplicationContext())
                        .load(model.getImage().split(";")[0])
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .into(holder.image);
                break;
            case 2:
                //2 media
                holder.images_lin2.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                Glide.with(holder.post_user_image.getContext().getApplicationContext())
                        .load(model.getImage().split(";")[0])
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().centerCrop())
                        .into(holder.image);
                holder.image2.setVisibility(View.VISIBLE);
                Glide.with(holder.post_user_image.getContext().getApplicationContext())
                        .load(model.getImage().split(";")[1])
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().centerCrop())
                        .into(holder.image2);
                break;
            case 3:
                //3 media
                holder.images_lin2.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                Glide.with(holder.post_user_image.getContext().getApplicationContext())
                        .load(model.getImage().split(";")[0])
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .into(holder.image);
                holder.image2.setVisibility(View.VISIBLE);
                Glide.with(holder.post_user_image.getContext().getApplicationContext())
                        .load(model.getImage().split(";")[1])
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().centerCrop())
                        .into(holder.image2);
                holder.image3.setVisibility(View.VISIBLE);
                Glide.with(holder.post_user_image.getContext().getApplicationContext())
                        .load(model.getImage().split(";")[2])
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().centerCrop())
                        .into(holder.image3);
                break;
            case 4:
                //4 or more media
                holder.frame_4.setVisibility(View.VISIBLE);
                holder.frame_4.setBackgroundColor(Color.TRANSPARENT);
                holder.text_4.setVisibility(View.GONE);
                holder.images_lin2.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.VISIBLE);
                Glide.with(holder.post_user_image.getContext().getApplicationContext())
                        .load(model.getImage().split(";")[0])
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .into(holder.image);
                holder.image2.setVisibility(View.VISIBLE);
                Glide.with(holder.post_user_image.getContext().getApplicationContext())
                        .load(model.getImage().split(";")[1])
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().centerCrop())
                        .into(holder.image2);
                holder.image3.setVisibility(View.VISIBLE);
                Glide.with(holder.post_user_image.getContext().getApplicationContext())
                        .load(model.getImage().split(";")[2])
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().centerCrop())
                        .into(holder.image3);
                holder.image4.setVisibility(View.VISIBLE);
                Glide.with(holder.post_user_image.getContext().getApplicationContext())
                        .load(model.getImage().split(";")[3])
                        .transition(DrawableTransitionOptions.withCrossFade(200))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                        .apply(new RequestOptions().centerCrop())
                        .into(holder.image4);

                // With six URLs, 6 - 4 = 2, so the fourth image is tinted with the frame color and
                // labelled "+2"; exactly four URLs leaves the overlay clear.
                if (model.getImage().split(";").length - 4 > 0) {
                    holder.text_4.setVisibility(View.VISIBLE);
                    holder.frame_4.setBackgroundColor(holder.add_to_bookmark.getResources().getColor(R.color.frame));
                    holder.text_4.setText("+" + (model.getImage().split(";").length - 4));
                }
                break;
            // Only stores the video URI; the player is built later in initialize, when the
            // Container picks this holder.
            case 5:
                //video media
                holder.bind(Uri.parse(model.getVideo()));
        }
        // The menu file depends on authorship: the signed-in author gets my_status_menu, and
        // everyone else, signed in or not, gets not_status_menu.
        holder.popup_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                PopupMenu popupMenu = new PopupMenu(holder.popup_menu.getContext(), holder.popup_menu);

                if (user != null) {
                    if (user.getUid().equals(model.getUser_uid())){
                        popupMenu.inflate(R.menu.my_status_menu);
                    }else{
                        popupMenu.inflate(R.menu.not_status_menu);
                    }
                }else {
                    popupMenu.inflate(R.menu.not_status_menu);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.delete_status:
                                // Delete asks the server first. Only a "Success" body removes the
                                // post from the list and the row from view; failures leave both as
                                // they are.
                                api.deleteFeed("deleteFeed", model.getUid()).enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        try {
                                            String r = response.isSuccessful() ? response.body().string() : "";
                                            if (r.equals("Success")){
                                                // Looks up the matching uid rather than using the
                                                // bound position, which may have shifted since
                                                // binding. With unique uids, one entry is removed
                                                // and notifyItemRemoved gets its index.
                                                for (int i = 0; i < list.size(); i++) {
                                                    if (model.getUid().equals(list.get(i).getUid())) {
                                                        list.remove(i);
                                                        notifyItemRemoved(i);
                                                    }
                                                }
                                            }
                                        } catch (IOException ignored) {

                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                                    }
                                });

                                break;

                            case R.id.go_profile:
                                // Same routing as the user card tap: release video, reload the web
                                // player, then open AccountActivity for the author or UserActivity
                                // for anyone else.
                                if (holder.cache != null){
                                    try {
                                        holder.cache.release();
                                        holder.cache = null;
                                        holder.helper.release();
                                        holder.helper = null;
                                    } catch (Cache.CacheException e) {
                                        e.printStackTrace();
                                    }
                                }
                                holder.webPlayerView.loadUrl(holder.webPlayerView.getUrl());

                                final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                                if (user == null){
                                    Intent profile = new Intent(holder.user_card.getContext(), UserActivity.class);
                                    profile.putExtra("uid", model.getUser_uid());
                                    holder.user_card.getContext().startActivity(profile);
                                }else {
                                    if (model.getUser_uid().equals(user.getUid())){
                                        holder.user_card.getContext().startActivity(new Intent(holder.user_card.getContext(), AccountActivity.class));
                                    }else if (!model.getUser_uid().equals(user.getUid())){
                                        Intent profile = new Intent(holder.user_card.getContext(), UserActivity.class);
                                        profile.putExtra("uid", model.getUser_uid());
                                        holder.user_card.getContext().startActivity(profile);
                                    }
                                }
                                break;
                        }
                        // Every item click is reported as handled, including ids neither case
                        // matches.
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * A video that is neither null nor "null" wins over images and gives 5. Otherwise the image
     * count after splitting on ';' picks 1 to 4; String.split drops trailing empty pieces, so
     * "a;b;" counts as 2. Posts with neither field give 0. The first condition groups as image
     * present or video present, since && binds tighter than ||.
     */
    @Override
    public int getItemViewType(int position) {
        if (list.get(position).getImage() != null && !list.get(position).getImage().equals("null") || list.get(position).getVideo() != null && !list.get(position).getVideo().equals("null")){
            if (list.get(position).getVideo() != null && !list.get(position).getVideo().equals("null")){
                // video media
                return 5;
            }
            if (list.get(position).getImage().split(";").length == 1){
                //1 media
                return 1;
            }
            else if (list.get(position).getImage().split(";").length == 2){
                //2 media
                return 2;
            }
            else if (list.get(position).getImage().split(";").length == 3){
                //3 media
                return 3;
            }
            else if (list.get(position).getImage().split(";").length >= 4){
                //4 or more media
                return 4;
            }
            // Reached only when the split leaves no pieces, as for ";;"; onCreateViewHolder has no
            // layout for -1.
            return -1;
        }else{
            //text media
            return 0;
        }
    }

    /**
     * One holder class for every layout; views that an id lookup does not find stay null. As a
     * ToroPlayer it lets the Container decide which video row plays: initialize builds the player,
     * play and pause follow scrolling, and release frees it.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements ToroPlayer {
        private ImageView popup_menu, share__that, comment__that, like__;
        private ImageButton volume, full;
        private TextView komm_say, text_4, username, post_text, like_count, time, linkTitle, linkDescription;
        private FrameLayout frame_4;
        private ImageView image, image2, image3, image4, add_to_bookmark, like_that, post_user_image, linkImage;
        private LinearLayout images_lin2;
        private RelativeLayout user_card, like, comment, share, postLink, webPlayerFrame;
        private CardView item_card;
        private PlayerView video;
        private ProgressBar video_progress, webPlayerProgress;
        private WebView webPlayerView;

        /**
         * Disk cache for the current video. It is created in initialize and released by pause,
         * release, the fullscreen button and the adapter's navigation taps.
         */
        private SimpleCache cache;

        /**
         * Looks up all views once; which ones exist depends on the inflated layout.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            popup_menu = itemView.findViewById(R.id.popup_menu);
            volume = itemView.findViewById(R.id.volume_control);
            video_progress = itemView.findViewById(R.id.video_progress);
            video = itemView.findViewById(R.id.post_video);
            share__that = itemView.findViewById(R.id.share__that);
            comment__that = itemView.findViewById(R.id.comment__that);
            komm_say = itemView.findViewById(R.id.komm_say);
            like__ = itemView.findViewById(R.id.likes_);
            frame_4 = itemView.findViewById(R.id.frame_4);
            text_4 = itemView.findViewById(R.id.text_4);
            image = itemView.findViewById(R.id.image);
            image2 = itemView.findViewById(R.id.image2);
            image3 = itemView.findViewById(R.id.image3);
            image4 = itemView.findViewById(R.id.image4);
            images_lin2 = itemView.findViewById(R.id.images_lin2);
            user_card = itemView.findViewById(R.id.user_card);
            item_card = itemView.findViewById(R.id.item_card);
            add_to_bookmark = itemView.findViewById(R.id.add_to_bookmark);
            like_that = itemView.findViewById(R.id.like__that);
            post_user_image = itemView.findViewById(R.id.post_user_image);
            username = itemView.findViewById(R.id.post_username);
            post_text = itemView.findViewById(R.id.post_text);
            like_count = itemView.findViewById(R.id.post_likes);
            time = itemView.findViewById(R.id.time);
            like = itemView.findViewById(R.id.post_like);
            comment = itemView.findViewById(R.id.post_comment);
            share = itemView.findViewById(R.id.post_share);
            full = itemView.findViewById(R.id.fullscreen_video);
            postLink = itemView.findViewById(R.id.post_link);
            linkTitle = itemView.findViewById(R.id.link_title);
            linkDescription = itemView.findViewById(R.id.link_description);
            linkImage = itemView.findViewById(R.id.link_image);
            webPlayerView = itemView.findViewById(R.id.webViewPlayer);
            webPlayerProgress = itemView.findViewById(R.id.webPlayerProgress);
            webPlayerFrame = itemView.findViewById(R.id.webPlayerFrame);
        }

        /**
         * helper is null until initialize runs and again after release or the fullscreen tap. uri
         * must be set by bind before initialize, since createCache and the helper both read it.
         */
        private ExoPlayerViewHelper helper;
        private Uri uri;

        @NonNull
        @Override
        public View getPlayerView() {
            return video;
        }

        /**
         * Without a helper there is no position to report, so a new default PlaybackInfo is
         * returned.
         */
        @NonNull
        @Override
        public PlaybackInfo getCurrentPlaybackInfo() {
            return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
        }

        /**
         * Builds the player only when there is no helper or the helper is not playing; a playing
         * helper is kept and just attached again.
         */
        @Override
        public void initialize(@NonNull Container container, @NonNull PlaybackInfo playbackInfo) {
            if (helper == null || !helper.isPlaying()) {
                if (helper != null) {
                    // Paused: the pause released the cache this helper plays from, so a new cache and
                    // helper take over, at the position the container passes in.
                    helper.release();
                }
                // Buffers at least 2 s and at most 10 s, starts playback after 1 s of data, and
                // resumes after a rebuffer at 2 s. Memory is handed out in blocks of 1024 * 64 =
                // 65536 bytes.
                DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(2000, 10 * 1000, 1000, 2000)
                        .setAllocator(new DefaultAllocator(true, 1024 * 64))
                        .createDefaultLoadControl();
                // Must run before the Config below, which takes the cache, and after bind, because
                // the cache folder name comes from uri.
                createCache();
                // LOOPING makes the video repeat; the cache and load control go into the same
                // Config.
                Config config = new Config.Builder().setMediaSourceBuilder(MediaSourceBuilder.LOOPING).setCache(cache).setLoadControl(loadControl).build();
                helper = new ExoPlayerViewHelper(this, uri, null, config);
            }
            // Attaches the helper to the container and resumes from the given playback info.
            helper.initialize(container, playbackInfo);

            // Fullscreen works only while a cache exists. It releases the cache and passes the URL
            // and the resume position, as a string, to VideoPlayerActivity.
            full.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cache != null){
                        try {
                            cache.release();
                            cache = null;
                        } catch (Cache.CacheException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(full.getContext(), VideoPlayerActivity.class);
                        intent.putExtra("video_url", uri.toString());
                        // The position must be read here, before helper.release and helper = null
                        // below.
                        intent.putExtra("position", "" + helper.getLatestPlaybackInfo().getResumePosition());
                        helper.release();
                        helper = null;
                        full.getContext().startActivity(intent);
                    }
                }
            });

            // Of all the events only the player state is used: the spinner shows during buffering
            // and hides in every other state.
            helper.addEventListener(new Playable.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_BUFFERING){
                        video_progress.setVisibility(View.VISIBLE);
                    }else {
                        video_progress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }

                @Override
                public void onRenderedFirstFrame() {

                }

                @Override
                public void onSeekProcessed() {

                }

                @Override
                public void onMetadata(Metadata metadata) {

                }

                @Override
                public void onCues(List<Cue> cues) {

                }

                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

                }
            });

            // Toggles between mute and full volume; play mutes on each start, so the first tap
            // after it turns sound on.
            volume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (helper.getVolume() == 0f){
                        helper.setVolume(1f);
                        volume.setImageResource(R.drawable.volume_on);
                    }else {
                        helper.setVolume(0f);
                        volume.setImageResource(R.drawable.volume_off);
                    }
                }
            });
        }

        /**
         * The cache folder is the external cache dir plus the text after "token=" in the URI, so
         * ".../v.mp4?token=xyz" maps to "<cache dir>/xyz". The LRU evictor caps it at 4 * 1024 *
         * 1024 = 4194304 bytes. A URI without "token=" has no index 1 and throws
         * ArrayIndexOutOfBoundsException, which this catch does not cover.
         */
        private void createCache() {
            try {
                cache = new SimpleCache(new File(itemView.getContext().getExternalCacheDir() + "/" +  uri.toString().split("token=")[1]),
                        new LeastRecentlyUsedCacheEvictor(4 * 1024 * 1024));
            } catch (IllegalStateException ex) {
                try {
                    if (cache != null) {
                        cache.release();
                        cache = null;
                        createCache();
                    }
                } catch (Cache.CacheException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Starts playback muted and shows the volume-off icon, so every resume after a pause is
         * silent until the volume button is tapped.
         */
        @Override
        public void play() {
            if (helper != null){
                helper.play();
                helper.setVolume(0f);
                volume.setImageResource(R.drawable.volume_off);
            }
        }

        /**
         * Releases the cache before pausing the helper and keeps both fields set; initialize later
         * sees a paused helper and rebuilds both.
         */
        @Override
        public void pause() {
            if (cache != null){
                try {
                    cache.release();
                } catch (Cache.CacheException e) {
                    e.printStackTrace();
                }
            }
            if (helper != null){
                helper.pause();
            }
        }

        @Override
        public boolean isPlaying() {
            return helper != null && helper.isPlaying();
        }

        /**
         * Frees the helper before its cache and clears both fields, so getCurrentPlaybackInfo and
         * isPlaying fall back to their no-helper answers.
         */
        @Override
        public void release() {
            if (helper != null) {
                helper.release();
            }
            helper = null;
            if (cache != null){
                try {
                    cache.release();
                    cache = null;
                } catch (Cache.CacheException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The row wants playback once at least 85 percent of it is visible in its parent.
         */
        @Override
        public boolean wantsToPlay() {
            return ToroUtil.visibleAreaOffset(this, itemView.getParent()) >= 0.85;
        }

        /**
         * The adapter position is the order Toro uses among candidate players.
         */
        @Override
        public int getPlayerOrder() {
            return getAdapterPosition();
        }

        /**
         * Only stores the URI. It takes effect the next time initialize builds a helper; a helper
         * that is already playing keeps its old source.
         */
        void bind(Uri uri) {
            this.uri = uri;
        }
    }
}
