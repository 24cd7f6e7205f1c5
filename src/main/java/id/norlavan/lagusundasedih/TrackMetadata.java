/*
 * Holds a lookup's listener counts and bitrate in public fields, and the now-playing text in a
 * final field set at construction.
 */
package id.norlavan.lagusundasedih;

/**
 * What a track-info lookup found: a live stream's SHOUTcast status, or a file's tags as the
 * now-playing line. The shared empty() instance means nothing was found.
 */
public class TrackMetadata {
    /**
     * Every empty() call returns this one instance, so callers must not change its public
     * counters.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    // SHOUTcast's stream status: 0 offline, 1 online
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    // kbit/s
    public int bitrate;

    private final String nowPlaying;

    TrackMetadata(String nowPlaying) {
        this.nowPlaying = nowPlaying;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song title, "" when none. */
    public String getNowPlaying() {
        return nowPlaying;
    }
}
