// Stand-in for ExoPlayer 2 (a renderer): keeps state, decodes and draws nothing; prepare() reports buffering, then ready.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private long position;
    private float volume = 1f;
    private boolean released;

    SimpleExoPlayer() {
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        // Nothing is loaded from the source; ExoPlayer loads and decodes it before reporting
        // ready.
        report(STATE_BUFFERING);
        report(STATE_READY);
    }

    // Listeners hear of the new state later, on the main thread, as from a real renderer.
    private void report(final int newState) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, newState);
                }
            }
        });
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        position = positionMs;
    }

    @Override
    public long getCurrentPosition() {
        return position;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void stop() {
        // Only drops state reports not yet delivered, while ExoPlayer also moves the player to its
        // idle state.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void release() {
        stop();
        released = true;
        listeners.clear();
    }
}
