package id.norlavan.lagusundasedih;

/**
 * Marks a listener of the audio cache; AudioCacheService implements it. It declares no calls:
 * nothing is called through it.
 */
public interface CacheListener {
}
