// Stand-in for Toro (plays videos in a list): runs one item's player (the ExoPlayer stand-in) in its PlayerView.
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

public class ExoPlayerViewHelper {
    private final ToroPlayer toroPlayer;
    private final Uri uri;
    private final Config config;
    private final List<Playable.EventListener> listeners = new ArrayList<>();
    private SimpleExoPlayer player;
    private PlaybackInfo latest = new PlaybackInfo();
    private float volume = 1f;

    /**
     * fileExt is ignored, whereas the real helper passes it to its media source builder to pick
     * the kind of source.
     */
    public ExoPlayerViewHelper(ToroPlayer toroPlayer, Uri uri, String fileExt, Config config) {
        this.toroPlayer = toroPlayer;
        this.uri = uri;
        this.config = config;
    }

    public void initialize(Container container, PlaybackInfo playbackInfo) {
        if (player == null) {
            if (playbackInfo != null) {
                latest = playbackInfo;
            }
            Context context = container.getContext();
            player = ExoPlayerFactory.newSimpleInstance(context, null);
            player.setVolume(volume);
            for (Playable.EventListener listener : listeners) {
                player.addListener(listener);
            }
            DataSource.Factory factory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "Toro"));
            if (config.cache != null) {
                factory = new CacheDataSourceFactory(config.cache, factory);
            }
            player.prepare(config.mediaSourceBuilder.buildMediaSource(uri, factory));
            player.seekTo(latest.getResumePosition());
        }
        setViewPlayer(player);
    }

    private void setViewPlayer(SimpleExoPlayer player) {
        View view = toroPlayer.getPlayerView();
        if (view instanceof PlayerView) {
            ((PlayerView) view).setPlayer(player);
        }
    }

    public void addEventListener(Playable.EventListener listener) {
        listeners.add(listener);
        if (player != null) {
            player.addListener(listener);
        }
    }

    public void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public PlaybackInfo getLatestPlaybackInfo() {
        if (player != null) {
            latest = new PlaybackInfo(player.getCurrentPosition());
        }
        return latest;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public float getVolume() {
        return volume;
    }

    public void release() {
        if (player != null) {
            getLatestPlaybackInfo();
            setViewPlayer(null);
            player.release();
            player = null;
        }
    }
}
