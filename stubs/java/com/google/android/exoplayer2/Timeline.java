// Stand-in for ExoPlayer 2 (a renderer): a timeline with nothing in it.
package com.google.android.exoplayer2;

public final class Timeline {
}
