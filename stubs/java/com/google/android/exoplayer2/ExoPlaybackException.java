// Stand-in for ExoPlayer 2 (a renderer): a playback error.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
