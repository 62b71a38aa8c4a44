// Stand-in for ExoPlayer 2 (a renderer): holds its folder; a second instance on it is refused until release().
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Locks the folder until release(); unlike ExoPlayer's SimpleCache, it ignores the evictor and
 * stores nothing.
 */
public class SimpleCache implements Cache {
    private static final Set<String> foldersInUse = new HashSet<>();

    private final String folder;
    private boolean released;

    public SimpleCache(File cacheDir, LeastRecentlyUsedCacheEvictor evictor) {
        folder = cacheDir.getAbsolutePath();
        synchronized (foldersInUse) {
            if (!foldersInUse.add(folder)) {
                throw new IllegalStateException("Another SimpleCache instance uses the folder: " + cacheDir);
            }
        }
        cacheDir.mkdirs();
    }

    public void release() throws CacheException {
        if (released) {
            return;
        }
        released = true;
        synchronized (foldersInUse) {
            foldersInUse.remove(folder);
        }
    }
}
