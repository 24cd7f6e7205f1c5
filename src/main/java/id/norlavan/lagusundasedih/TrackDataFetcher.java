/*
 * Declares only the nested listener; the class itself has no state or behaviour. Success and
 * failure arrive through separate methods.
 */
package id.norlavan.lagusundasedih;

/** Holds the listener of a track-data fetch, which the pages' Track*DataListener helpers implement. */
public class TrackDataFetcher {

    public interface TrackDataListener {
        void onTrackData(TrackMetadata trackMetadata);

        /** The failing URL and an error code (the helpers keep the URL for -1 and -3). */
        void onTrackDataError(String url, int code);
    }
}
