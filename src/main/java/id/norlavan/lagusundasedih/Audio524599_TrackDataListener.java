/*
 * Forwards metadata results for one audio item to the Audio524599 activity: metadata goes to
 * showTrackInfo, and the error string is stored as lastTrackInfoUrl only for codes -3 and -1.
 */
package id.norlavan.lagusundasedih;

final class Audio524599_TrackDataListener implements TrackDataFetcher.TrackDataListener {
    final Audio524599 activity;
    final AudioItem item;

    Audio524599_TrackDataListener(Audio524599 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void onTrackData(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public void onTrackDataError(String str, int code) {
        // Any other error code is ignored.
        if (code == -3 || code == -1) {
            this.activity.lastTrackInfoUrl = str;
        }
    }
}
