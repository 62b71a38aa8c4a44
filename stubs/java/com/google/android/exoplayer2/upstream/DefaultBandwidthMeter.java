// Stand-in for ExoPlayer 2 (a renderer): measures nothing.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter {
}
