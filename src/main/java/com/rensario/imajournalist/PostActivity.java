/*
 * Shows one post, fetched by the uid given in the starting intent, and lets the user like it, open
 * its comments, reshare it or open its author's profile. onCreate wires the views and starts the
 * request. Its callback stores the first returned NewsModel in model and calls initializeModel,
 * which fills in the text and avatar, plus whichever of video, image pager and embedded YouTube
 * page the post has. onClick does nothing while model is still null. The ExoPlayer and its disk
 * cache are built together in createPlayer and released in onPause. onRestart rebuilds them and
 * reloads the web player that onPause blanked.
 */
package com.rensario.imajournalist;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.rensario.imajournalist.Adapters.ImagesAdapter;
import com.rensario.imajournalist.Connection.Api;
import com.rensario.imajournalist.Connection.ServiceCreator;
import com.rensario.imajournalist.Models.NewsModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostActivity extends AppCompatActivity implements View.OnClickListener {

  private RelativeLayout like,comment,share;
  /**
   * Captured when the activity is built and read again on each click, so a sign-in made after the
   * activity opened is seen by like and comment.
   */
  private FirebaseUser user= FirebaseAuth.getInstance().getCurrentUser();
  private ImageView like_that,user_image;
  private TextView like_count,username,komm_say,post_text;
  /**
   * Built when the activity is constructed; every request on this screen goes through this one
   * instance.
   */
  private Api api = ServiceCreator.CreateService(Api.class);
  /**
   * Stays null until the first post response arrives; initializeModel and onClick both depend on
   * it.
   */
  private NewsModel model;
  private String uid;
  private CardView user_card;
  /**
   * Assigned by createPlayer and cleared in onPause, so it is non-null only while a video post is
   * playing.
   */
  private SimpleExoPlayer player;
  private PlayerView playerView;
  /**
   * Stays null when no cache could be opened; createPlayer then streams the video without caching.
   */
  private SimpleCache cache;
  private ProgressBar player_progresas;
  private RelativeLayout youtubePlayerFrame;
  /**
   * Assigned only for posts with a YouTube link, so the null checks in onPause and onRestart skip
   * it for other posts.
   */
  private WebView webPlayerView;
  private ViewPager pager;
  private TabLayout dots;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_post);

    ///реклама
    MobileAds.initialize(PostActivity.this, "ca-app-pub-0000000000000000~0000000000");
    AdView adView = findViewById(R.id.adView);
    AdRequest adRequest= new AdRequest.Builder().build();
    adView.loadAd(adRequest);

    user_card=findViewById(R.id.user_card);
    user_card.setOnClickListener(this);
    komm_say=findViewById(R.id.post_details_сomment_count);

    // The post's own id, sent to the server as the key of the post to fetch.
    uid=getIntent().getStringExtra("uid");

    dots=findViewById(R.id.images_dots);


    // A signed-in user's uid is sent along with the post id; without a user, the two-argument
    // request is used. Both callbacks handle the reply the same way.
    if (user != null){
      Call<List<NewsModel>> call= api.getPost("post",uid,user.getUid());
      call.enqueue(new Callback<List<NewsModel>>() {
        @Override
        public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
          // Only the first element of a non-empty list is shown. A null or empty body leaves the
          // screen without post data and shows no message.
          if (response.body()!=null && !response.body().isEmpty()){
            model=response.body().get(0);
            initializeModel();
          }
        }

        @Override
        public void onFailure(Call<List<NewsModel>> call, Throwable t) {
          // Only a transport failure shows the toast; the screen then stays empty.
          Toast.makeText(PostActivity.this,R.string.error_connect,Toast.LENGTH_SHORT).show();
        }
      });

    }else {
      Call<List<NewsModel>> call= api.getPost("post",uid);
      call.enqueue(new Callback<List<NewsModel>>() {
        @Override
        public void onResponse(Call<List<NewsModel>> call, Response<List<NewsModel>> response) {
          if (response.body()!=null && !response.body().isEmpty()){
            model=response.body().get(0);
            initializeModel();
          }
        }

        @Override
        public void onFailure(Call<List<NewsModel>> call, Throwable t) {
          Toast.makeText(PostActivity.this,R.string.error_connect,Toast.LENGTH_SHORT).show();
        }
      });
    }

    ///Панель
    Toolbar toolbar_content=findViewById(R.id.post_details_toolbar);
    // The toolbar becomes the action bar so its up arrow reaches onSupportNavigateUp.
    setSupportActionBar(toolbar_content);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    /// кнопки лайк коммент шер
    Glide.with(getApplicationContext()).load(R.drawable.liked).into((ImageView) findViewById(R.id.likes_details));

    Glide.with(getApplicationContext()).load(R.drawable.comment).into((ImageView)findViewById(R.id.comment_details_that));

    Glide.with(getApplicationContext()).load(R.drawable.share).into((ImageView)findViewById(R.id.share_details_that));

    // These views are looked up after the request is queued. That is safe because Retrofit
    // delivers callbacks on the main thread, which stays busy with onCreate until it returns.
    user_image=findViewById(R.id.post_details_user_image);
    username=findViewById(R.id.post_details_username);
    post_text=findViewById(R.id.post_details_text);
    // Lets links in the HTML-formatted post text be tapped.
    post_text.setMovementMethod(LinkMovementMethod.getInstance());
    playerView=findViewById(R.id.post_details_video);
    pager=findViewById(R.id.post_details_images);
    like=findViewById(R.id.post_details_like);
    comment=findViewById(R.id.post_details_comment);
    share=findViewById(R.id.post_details_share);
    like.setOnClickListener(this);
    comment.setOnClickListener(this);
    share.setOnClickListener(this);
    like_that=findViewById(R.id.like_details_that);
    like_count=findViewById(R.id.post_details_likes);
    player_progresas=findViewById(R.id.player_progress);
    youtubePlayerFrame=findViewById(R.id.youtube_player_frame);

  }


  /**
   * Fills every view from model, and shows a media view only when its field is present. A field
   * counts as absent when it is null or holds the text "null".
   */
  private void initializeModel(){
    if (model!=null){
      username.setText(model.getUsername());
      // Newlines become <br> before HTML parsing, because HTML would otherwise collapse them;
      // "a\nb" shows as two lines.
      post_text.setText(Html.fromHtml(model.getText().replaceAll("\n", "<br>")));
      // A missing avatar falls back to the bundled account drawable, cropped to a circle like real
      // avatars.
      if (model.getUser_image()!= null && !model.getUser_image().equals("null")){
        Glide.with(getApplicationContext())
                .load(model.getUser_image())
                .apply(new RequestOptions().placeholder(R.color.gray500))
                .apply(new RequestOptions()
                        .circleCrop())
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(user_image);
      }else {
        Glide.with(getApplicationContext())
                .load(R.drawable.account)
                .apply(new RequestOptions().circleCrop())
                .apply(new RequestOptions().placeholder(R.color.gray700))
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(user_image);
      }

      // A video post gets a player, a fullscreen button and a listener that mirrors the buffering
      // state.
      if (model.getVideo()!= null && !model.getVideo().equals("null")){
        playerView.setVisibility(View.VISIBLE);
        createPlayer();
        ImageView fullScreenButton = findViewById(R.id.exo_fullscreen);
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent=new Intent(PostActivity.this,VideoPlayerActivity.class);
            intent.putExtra("video_url",model.getVideo());
            // The position is sent as text, for example "12345" for 12.345 seconds in.
            intent.putExtra("position",player.getCurrentPosition() + "");
            startActivity(intent);
          }
        });
        player.addListener(new Player.EventListener() {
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
            // The spinner shows only while buffering and hides in every other state, including
            // ready and ended.
            if (playbackState == Player.STATE_BUFFERING){
              player_progresas.setVisibility(View.VISIBLE);
            }else {
              player_progresas.setVisibility(View.GONE);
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
            // Playback errors only raise a toast; the player is not rebuilt here.
            Toast.makeText(PostActivity.this,R.string.error_when_playing,Toast.LENGTH_SHORT).show();
          }

          @Override
          public void onPositionDiscontinuity(int reason) {

          }

          @Override
          public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

          }

          @Override
          public void onSeekProcessed() {

          }
        });
      }

      if (model.getImage()!=null && !model.getImage().equals("null")){
        pager.setVisibility(View.VISIBLE);
        dots.setVisibility(View.VISIBLE);
        String image=model.getImage();
        // The image field holds URIs joined by ';'. For example, "a.jpg;b.jpg" gives two pager
        // pages and two dots.
        ArrayList<String> uri_array=new ArrayList<>(Arrays.asList(image.split(";")));

        ImagesAdapter adapter = new ImagesAdapter(PostActivity.this,uri_array);
        pager.setAdapter(adapter);
        // Links the dots to the pager so each page gets one tab indicator that follows swipes.
        dots.setupWithViewPager(pager);

      }

      // Unlike the other media fields, only null is checked here, not the text "null".
      if (model.getYoutubeWatchLink() != null){


        youtubePlayerFrame.setVisibility(View.VISIBLE);
        webPlayerView=findViewById(R.id.youtube_player);
        ProgressBar webViewProgress=findViewById(R.id.webViewProgress);


        webPlayerView.setWebChromeClient(new WebChromeClient(){
          @Override
          public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            webViewProgress.setProgress(newProgress);
            // The web view is shown only once loading reports 100 percent, and the progress bar is
            // hidden at the same moment.
            if (newProgress == 100){
              webViewProgress.setVisibility(View.GONE);
              webPlayerView.setVisibility(View.VISIBLE);
            }
          }
        });

        // The embed page needs JavaScript to play, and the two viewport settings fit the page to
        // the view's width.
        webPlayerView.getSettings().setJavaScriptEnabled(true);
        webPlayerView.getSettings().setUseWideViewPort(true);
        webPlayerView.getSettings().setLoadWithOverviewMode(true);

        // %1$s receives the stored link value as the last path segment of the embed URL.
        webPlayerView.loadUrl(String.format("https://www.youtube.com/embed/%1$s",model.getYoutubeWatchLink()));

      }

      // The heart reflects the liked flag returned for this user; onClick flips it later.
      if (model.isLiked()){
        Glide.with(getApplicationContext()).load(R.drawable.liked).into(like_that);
      }else {
        Glide.with(getApplicationContext()).load(R.drawable.not_liked).into(like_that);
      }

      // Both counters use format strings whose placeholders take the like count and the comment
      // count.
      like_count.setText(String.format(getString(R.string.like_count_text),model.getLike()));
      komm_say.setText(String.format(komm_say.getContext().getString(R.string.comm_count_text),model.getKomm_say()));
    }
  }

  /**
   * Opens a SimpleCache in a folder under the external cache directory, but only if that folder
   * resolves inside the directory; otherwise cache is left unchanged. A cache this activity
   * already holds that triggers IllegalStateException is released and creation is attempted again
   * by calling this method once more.
   */
  private void createCache(@NonNull String video) {
    try {
      // cache folder is named after the token part of the video URL
      File cacheDir = new File(String.valueOf(getExternalCacheDir()));
      File cacheFolder = new File(getExternalCacheDir() + "/" + video.split("token=")[1]);
      // Rejects names that resolve outside the cache directory, for example a segment containing
      // "../".
      if (!isInsideFolder(cacheDir, cacheFolder)) {
        return;
      }
      // The evictor removes the least recently used data once the cache passes 10485760 bytes (10
      // × 1024 × 1024, i.e. 10 MiB).
      cache = new SimpleCache(cacheFolder,
              new LeastRecentlyUsedCacheEvictor(10485760L));
    }catch (IllegalStateException e){
      try {
        // The retry happens only when this activity still holds a cache; otherwise the exception
        // is swallowed and cache stays as it was.
        if (cache != null) {
          cache.release();
          cache=null;
          createCache(video);
        }
      } catch (Cache.CacheException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Compares canonical paths, so ".." segments and symbolic links are resolved first. With base
   * "/c", "/c/v" passes but "/c/../x", which resolves to "/x", fails. The trailing separator keeps
   * a sibling such as "/c2" from matching. Any I/O error counts as outside.
   */
  private static boolean isInsideFolder(File base, File child) {
    try {
      String basePath = base.getCanonicalPath();
      return child.getCanonicalPath().startsWith(basePath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Builds an adaptive track selector, opens the cache, then prepares the post's video and starts
   * it playing as soon as it is ready. The cache must be created first because the data source
   * chosen below depends on it.
   */
  private void createPlayer(){
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
    DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
    createCache(model.getVideo());

    player = ExoPlayerFactory.newSimpleInstance(this,trackSelector);
    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "IamaJournalist"));

    // Reads pass through the disk cache when one exists and go straight to the network otherwise.
    DataSource.Factory cacheDataSourceFactory = cache != null
            ? new CacheDataSourceFactory(cache, dataSourceFactory)
            : dataSourceFactory;
    playerView.setVisibility(View.VISIBLE);
    MediaSource videoSource = new ExtractorMediaSource.Factory(cacheDataSourceFactory).createMediaSource(Uri.parse(model.getVideo()));
    playerView.setPlayer(player);
    player.prepare(videoSource);
    player.setPlayWhenReady(true);
  }


  /**
   * The toolbar's up arrow behaves like the back button; returning true marks the event as
   * handled.
   */
  @Override
  public boolean onSupportNavigateUp() {
    Log.i("backpressed ", "pressed");
    onBackPressed();
    return true;
  }

  @Override
  public void onClick(View view) {
    Call<ResponseBody> callLike;
    // Nothing acts on the post before it has loaded.
    if (model == null){
      return;
    }
    // The sign-in state is read again here rather than trusted from the field's value.
    user = FirebaseAuth.getInstance().getCurrentUser();
    switch (view.getId()){
      case R.id.post_details_like:
        if (user != null){
          // The like is applied to the screen at once and undone if the server rejects it. For
          // example, 5 likes becomes 6 on tap, and 6 is sent; a rejection brings the count back to
          // 5.
          if (!model.isLiked()){
            Glide.with(getApplicationContext()).load(R.drawable.liked).into(like_that);
            model.setLike(model.getLike()+1);
            like_count.setText(String.format(getString(R.string.like_count_text),model.getLike()));
            model.setLiked(true);
            // The server receives the new state, the post and user ids, and the already updated
            // like count.
            callLike=api.setLike("liked",true,model.getUid(),user.getUid(),model.getLike());
            callLike.enqueue(new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                  // An error status or any reply other than exactly "Success" undoes the like. If
                  // the body cannot be read, the optimistic state stays.
                  if (!response.isSuccessful() || !response.body().string().equals("Success")){
                    model.setLike(model.getLike()-1);
                    like_count.setText(String.format(getString(R.string.like_count_text),model.getLike()));
                    model.setLiked(false);
                    Glide.with(getApplicationContext()).load(R.drawable.not_liked).into(like_that);
                  }
                } catch (IOException e) {
                }
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                model.setLike(model.getLike()-1);
                like_count.setText(String.format(getString(R.string.like_count_text),model.getLike()));
                model.setLiked(false);
                Glide.with(getApplicationContext()).load(R.drawable.not_liked).into(like_that);
              }
            });
          }else {
            Glide.with(getApplicationContext()).load(R.drawable.not_liked).into(like_that);
            model.setLike(model.getLike()-1);
            like_count.setText(String.format(getString(R.string.like_count_text),model.getLike()));
            model.setLiked(false);
            // Unliking mirrors liking: 6 becomes 5, 5 is sent, and a rejection restores 6.
            callLike=api.setLike("liked",false,model.getUid(),user.getUid(),model.getLike());
            callLike.enqueue(new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                  // An error status or a reply other than "Success" restores the like, and a
                  // failure below does the same.
                  if (!response.isSuccessful() || !response.body().string().equals("Success")){
                    Glide.with(like_count.getContext().getApplicationContext()).load(R.drawable.liked).into(like_that);
                    model.setLike(model.getLike()+1);
                    like_count.setText(String.format(getString(R.string.like_count_text),model.getLike()));
                    model.setLiked(true);
                  }
                } catch (IOException e) {

                }
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                Glide.with(like_count.getContext().getApplicationContext()).load(R.drawable.liked).into(like_that);
                model.setLike(model.getLike()+1);
                like_count.setText(String.format(getString(R.string.like_count_text),model.getLike()));
                model.setLiked(true);
              }
            });

          }

        }else {
          // Signed-out users are sent to sign in, and the tap is not queued for later.
          startActivity(new Intent(comment.getContext(), LoginActivity.class));
        }
        break;
      case R.id.post_details_comment:
        if (user != null){
          Intent comm_intent = new Intent(view.getContext(),CommentsActivity.class);
          // The comments screen gets both the post id and its author's uid.
          comm_intent.putExtra("post_user_uid",model.getUser_uid());
          comm_intent.putExtra("uid",model.getUid());
          view.getContext().startActivity(comm_intent);
        }else {
          view.getContext().startActivity(new Intent(view.getContext(), LoginActivity.class));
        }
        break;
      case R.id.post_details_share: {
        // Reads the current user into a local that the dialog callback uses.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null){
          new AlertDialog.Builder(PostActivity.this).setTitle(R.string.share_post).setMessage(R.string.share_that_post).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // A copy, so the post shown here keeps its own author, likes and uid.
              NewsModel newModel=new Gson().fromJson(new Gson().toJson(model),NewsModel.class);
              // The reshared post takes the current user's name and photo, or "null" when there is
              // no photo, matching how initializeModel treats an absent avatar.
              newModel.setUsername(user.getDisplayName());
              newModel.setUser_image(user.getPhotoUrl()==null? "null":user.getPhotoUrl().toString());
              newModel.setUser_uid(user.getUid());
              // A new uid, zero likes and the current time make it a separate post. Its text wraps
              // the original author's shown name and the original text in the shared_post_of
              // format.
              newModel.setLike(0);
              newModel.setTimestamp(System.currentTimeMillis());
              newModel.setText(String.format(getResources().getString(R.string.shared_post_of),username.getText().toString(),model.getText()));
              newModel.setUid(UUID.randomUUID().toString());

              Call<ResponseBody> call=api.insertNews(newModel);
              call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                  try {
                    // Only the exact reply "Success" gives feedback; any other reply or a failure
                    // passes silently.
                    if (response.isSuccessful() && response.body().string().equals("Success")){
                      Toast.makeText(PostActivity.this,R.string.complete,Toast.LENGTH_SHORT).show();
                    }
                  } catch (IOException e) {
                  }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
              });
            }
          }).setNegativeButton(R.string.no, null).show();

        }else {
          startActivity(new Intent(this,LoginActivity.class));
        }
        break;
      }
      case R.id.user_card: {
        // Playback and the cache are released before leaving for the profile, but only when a
        // cache exists.
        if (cache!=null){
          if (player!=null){
            player.release();
          }
          try {
            cache.release();
          } catch (Cache.CacheException e) {
            e.printStackTrace();
          }
        }
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser != null){
          // Opening your own post's author leads to your account screen; any other author, or any
          // author when signed out, opens their user page by uid.
          if (model.getUser_uid().equals(currentUser.getUid())){
            startActivity(new Intent(this, AccountActivity.class));
          }else {
            Intent userIntent = new Intent(this, UserActivity.class);
            userIntent.putExtra("uid", model.getUser_uid());
            startActivity(userIntent);
          }
        }else {
          Intent userIntent = new Intent(this, UserActivity.class);
          userIntent.putExtra("uid", model.getUser_uid());
          startActivity(userIntent);
        }
        break;
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The cache is released only along with a live player, and the field is cleared only if its
    // release succeeds.
    if (player != null) {
      player.release();
      player = null;
      if (cache != null) {
        try {
          cache.release();
          cache = null;
        } catch (Cache.CacheException e) {
          e.printStackTrace();
        }
      }
    }

    if (webPlayerView!=null){
      // Loading a blank page stops the embedded video.
      webPlayerView.loadUrl("about:blank");
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Rebuilds the player only for a video post whose cache was released in onPause.
    if (cache == null && model != null && model.getVideo() != null && !model.getVideo().equals("null")) {
      createPlayer();
    }
    // onPause blanked the embedded player; the video page is loaded again.
    if (webPlayerView != null) {
      webPlayerView.loadUrl(String.format("https://www.youtube.com/embed/%1$s",model.getYoutubeWatchLink()));
    }

  }
}
