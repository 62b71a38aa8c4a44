// Stand-in for ExoPlayer 2 (a renderer): the selected tracks, always none.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
