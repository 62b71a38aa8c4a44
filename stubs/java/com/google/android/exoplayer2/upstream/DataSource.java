// Stand-in for ExoPlayer 2 (a renderer): reads nothing.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    interface Factory {
    }
}
