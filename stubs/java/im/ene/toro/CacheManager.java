// Stand-in for Toro (plays videos in a list): the playback cache setting a Container takes.
package im.ene.toro;

public interface CacheManager {
    CacheManager DEFAULT = new CacheManager() {
    };
}
