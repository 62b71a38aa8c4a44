/*
 * Plays one video full screen from the URL and start position passed in the launching intent,
 * streaming it through a small on-disk cache. onCreate builds the whole pipeline once: a per-video
 * SimpleCache from createCache, an ExoPlayer with an adaptive track selector, and a media source
 * that reads through that cache before the network. The player and cache fields are shared by the
 * exit button, the pause and resume pair and onDestroy, which each check them for null before use.
 * The exit button and onDestroy are the two places that release both.
 */
package com.rensario.imajournalist;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class VideoPlayerActivity extends AppCompatActivity {
    private PlayerView playerView;
    private ExoPlayer player;
    private SimpleCache cache;
    private ImageView fullscreen_out;
    private ProgressBar video_progress;
    private String video_url;
    private String position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call has to stay
        // ahead of setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_player);
        playerView = findViewById(R.id.full_player);
        fullscreen_out = findViewById(R.id.exo_fullscreen);
        // The layout's fullscreen button gets the exit icon, since on this screen pressing it
        // leaves full screen.
        fullscreen_out.setImageDrawable(getResources().getDrawable(R.drawable.full_out));
        video_progress = findViewById(R.id.player_progress_full);

        video_url = getIntent().getStringExtra("video_url");

        // The start position arrives as a String and is parsed as milliseconds for seekTo further
        // down; a missing extra or non-numeric text makes Long.parseLong throw a
        // NumberFormatException.
        position = getIntent().getStringExtra("position");

        playerView.setVisibility(View.VISIBLE);

        AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
        DefaultTrackSelector defaultTrackSelector = new DefaultTrackSelector(factory);


        // Must run before the data source factories are built, because CacheDataSourceFactory
        // takes the cache field as it is at that moment.
        createCache(video_url);

        player = ExoPlayerFactory.newSimpleInstance(this,defaultTrackSelector);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this,"IamaJournalist"));
        // Reads go to the cache first and fall back to the default factory, with fetched data
        // written into the cache.
        CacheDataSourceFactory cacheDataSourceFactory = new CacheDataSourceFactory(cache,dataSourceFactory);


        playerView.setVisibility(View.VISIBLE);
        ExtractorMediaSource extractorMediaSource = new ExtractorMediaSource.Factory(cacheDataSourceFactory).createMediaSource(Uri.parse(video_url));

        playerView.setPlayer(player);
        // Prepare, then seek, then request play: the seek applies to the prepared source, and
        // playback starts at that position once enough data is buffered.
        player.prepare(extractorMediaSource);
        player.seekTo(Long.parseLong(position));
        player.setPlayWhenReady(true);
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
                // Only STATE_BUFFERING shows the spinner; idle, ready and ended all hide it.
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
                // A playback error only shows a short message; the player is left as it is and
                // nothing retries.
                Toast.makeText(VideoPlayerActivity.this,R.string.error_when_playing,Toast.LENGTH_SHORT).show();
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

        fullscreen_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops and releases the player, then the cache; onBackPressed is reached only
                // when cache is non-null and its release does not throw.
                if (player != null){
                    player.stop();
                    player.release();
                    if (cache != null){
                        try {
                            cache.release();
                            onBackPressed();
                        } catch (Cache.CacheException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });



    }

    // The cache folder is named after the token part of the video URL
    private void createCache(String url) {
        try {
            // 10 * 1024 * 1024 = 10,485,760 bytes, so least recently used data is evicted once
            // this folder holds more than 10 MiB. split("token=")[1] needs the URL to contain that
            // marker; the folder name is the text after its first occurrence up to any second one.
            cache = new SimpleCache(new File(getExternalCacheDir()+ "/" +url.split("token=")[1]), new LeastRecentlyUsedCacheEvictor(10* 1024 * 1024));

        } catch (IllegalStateException e){
            // SimpleCache throws IllegalStateException when its folder is already in use; the
            // retry runs only if this field still holds an earlier instance, which is released
            // before construction is tried again.
            try {
                if (cache!= null){
                    cache.release();
                    cache = null;
                    createCache(url);
                }
            } catch (Cache.CacheException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops while the screen is away; onResume goes on from the same position.
        if (player != null){
            player.setPlayWhenReady(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null){
            // onResume also runs right after onCreate, where play was already requested, so this
            // step only changes anything when coming back from onPause.
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache is released only together with the player, when the screen goes for good.
        if (player != null){
            player.release();
            // Nulling the fields makes the null checks elsewhere skip the released objects.
            player = null;
            if (cache != null){
                try {
                    cache.release();
                    cache = null;
                } catch (Cache.CacheException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
