// Stand-in for ExoPlayer 2 (a renderer): stream metadata, always empty.
package com.google.android.exoplayer2.metadata;

public final class Metadata {
}
