// Stand-in for Toro (plays videos in a list): where a player should resume.
package im.ene.toro.media;

public class PlaybackInfo {
    private final long resumePosition;

    public PlaybackInfo() {
        this(0);
    }

    public PlaybackInfo(long resumePosition) {
        this.resumePosition = resumePosition;
    }

    public long getResumePosition() {
        return resumePosition;
    }
}
