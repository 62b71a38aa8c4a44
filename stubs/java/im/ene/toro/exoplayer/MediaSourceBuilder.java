// Stand-in for Toro (plays videos in a list): builds the source of an item; the renderer never ends, so looping changes nothing.
package im.ene.toro.exoplayer;

import android.net.Uri;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSourceBuilder {

    MediaSource buildMediaSource(Uri uri, DataSource.Factory dataSourceFactory);

    MediaSourceBuilder DEFAULT = new MediaSourceBuilder() {
        @Override
        public MediaSource buildMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
            return new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
    };

    MediaSourceBuilder LOOPING = DEFAULT;
}
