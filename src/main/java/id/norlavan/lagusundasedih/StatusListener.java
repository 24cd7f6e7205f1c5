/*
 * Receives each cache item's key and its new state.
 */
package id.norlavan.lagusundasedih;

/**
 * Told by AudioCacheMap each time an item's cache state is set.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState state);
}
