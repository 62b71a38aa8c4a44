// Stand-in for Toro (plays videos in a list): a RecyclerView that plays the items that want to play and pauses the rest.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import im.ene.toro.CacheManager;
import im.ene.toro.ToroPlayer;

public class Container extends RecyclerView {
    private final Runnable updatePlayers = new Runnable() {
        @Override
        public void run() {
            updatePlayers();
        }
    };

    public Container(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing; the real Container keeps players' playback positions through the cache
     * manager.
     */
    public void setCacheManager(CacheManager cacheManager) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Players start after the layout pass, not inside it.
        removeCallbacks(updatePlayers);
        post(updatePlayers);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) {
            updatePlayers();
        }
    }

    @Override
    public void onChildDetachedFromWindow(@NonNull View child) {
        super.onChildDetachedFromWindow(child);
        ViewHolder holder = getChildViewHolder(child);
        if (holder instanceof ToroPlayer) {
            ToroPlayer player = (ToroPlayer) holder;
            if (player.isPlaying()) {
                player.pause();
            }
            player.release();
        }
    }

    /** Plays, in player order, the attached items that want to play; pauses the others. */
    private void updatePlayers() {
        List<ToroPlayer> players = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder instanceof ToroPlayer) {
                players.add((ToroPlayer) holder);
            }
        }
        Collections.sort(players, new Comparator<ToroPlayer>() {
            @Override
            public int compare(ToroPlayer a, ToroPlayer b) {
                return Integer.compare(a.getPlayerOrder(), b.getPlayerOrder());
            }
        });
        // Starts every item that wants to play; the real Container hands these to a player
        // selector, whose default picks only the first in player order.
        for (ToroPlayer player : players) {
            if (player.wantsToPlay()) {
                if (!player.isPlaying()) {
                    player.initialize(this, player.getCurrentPlaybackInfo());
                    player.play();
                }
            } else if (player.isPlaying()) {
                player.pause();
            }
        }
    }
}
