/*
 * Both settings are constants, so any branch on them always takes the same path.
 */
package id.norlavan.lagusundasedih;

/**
 * The cache settings: caching is on and automatic downloads are off. The app has no screen that
 * changes them.
 */
public final class CachePreferences {

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
