// Stand-in for Toro (plays videos in a list): the listener of a playing item.
package im.ene.toro.exoplayer;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.Cue;

import java.util.List;

public interface Playable {

    interface EventListener extends Player.EventListener {
        default void onMetadata(Metadata metadata) {
        }

        default void onCues(List<Cue> cues) {
        }

        default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                        float pixelWidthHeightRatio) {
        }

        default void onRenderedFirstFrame() {
        }
    }
}
