/*
 * A mutable cache record with public fields. empty() returns a new record holding the field
 * defaults, with state NONE and cached false.
 */
package id.norlavan.lagusundasedih;

/**
 * One record of the audio cache: the key it is stored under (the track's URI), the path of its
 * downloaded file, whether that file is complete, and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    // The key, which AudioCacheMap.getPath takes back to find the file
    public String fileName = "";
    public String path = "";
    public int size;
    public boolean cached;
    public CacheState state = CacheState.NONE;

    /**
     * Each call makes a new instance, so a caller may change it without touching any other record.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
