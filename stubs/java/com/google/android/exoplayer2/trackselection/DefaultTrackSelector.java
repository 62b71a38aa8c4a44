// Stand-in for ExoPlayer 2 (a renderer): selects nothing.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory factory) {
    }
}
