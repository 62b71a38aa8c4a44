// Stand-in for ExoPlayer 2 (a renderer): a media cache.
package com.google.android.exoplayer2.upstream.cache;

import java.io.IOException;

public interface Cache {

    class CacheException extends IOException {
    }
}
