// Stand-in for ExoPlayer 2 (a renderer): what a player plays.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
