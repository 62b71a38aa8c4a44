// Stand-in for ExoPlayer 2 (a renderer): takes a size limit and evicts nothing.
package com.google.android.exoplayer2.upstream.cache;

public class LeastRecentlyUsedCacheEvictor {

    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    }
}
