// Stand-in for ExoPlayer 2 (a renderer): a subtitle cue, never produced.
package com.google.android.exoplayer2.text;

public final class Cue {
}
