// Stand-in for ExoPlayer 2 (a renderer): a track selection; nothing is selected.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
