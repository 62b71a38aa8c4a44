// Stand-in for ExoPlayer 2 (a renderer): playback speed settings, unused here.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
