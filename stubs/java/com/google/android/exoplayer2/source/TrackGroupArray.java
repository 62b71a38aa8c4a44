// Stand-in for ExoPlayer 2 (a renderer): the tracks of a source, always none.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
