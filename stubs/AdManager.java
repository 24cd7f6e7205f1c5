/*
 * Stand-in for the ad service, which is not rebuilt here: the pages' ad calls show nothing.
 */
package id.norlavan.lagusundasedih;

final class AdManager {
    private AdManager() {
    }

    /** Would load an ad into the page's contentAdLayout. */
    static void load() {
    }

    /** Would resume the ads of a page that comes back. */
    static void resume() {
    }
}
