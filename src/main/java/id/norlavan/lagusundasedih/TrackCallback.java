/*
 * Receives the metadata an InfoTask produces, such as StreamMetadataTask's.
 */
package id.norlavan.lagusundasedih;

/** Receives the result of an InfoTask on the main thread. */
public interface TrackCallback {
    void onTrackInfoReady(TrackMetadata result);
}
