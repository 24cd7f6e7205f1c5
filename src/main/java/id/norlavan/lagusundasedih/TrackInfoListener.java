/*
 * One method, called with the tags once they have been read.
 */
package id.norlavan.lagusundasedih;

/** Receives a file's tags; the pages' Track*InfoListener helpers implement it. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
