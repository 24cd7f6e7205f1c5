/*
 * Holds the page and item a track data fetch was started for, so metadata reaches
 * audio.showTrackInfo with that same item and some error strings are kept on the page.
 */
package id.norlavan.lagusundasedih;

/**
 * Forwards loaded metadata for the item. Of the errors, only codes -1 and -3 are recorded.
 */
final class Audio475695_TrackDataListener implements TrackDataFetcher.TrackDataListener {

    Audio475695_TrackDataListener(Audio524599 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackMetadata trackmetadata) {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onTrackDataError(String str, int code) {
        switch(code) {
        // Code -2 and any unlisted code leave lastTrackInfoUrl unchanged.
        case -2: 
        default:
            return;

        case -1: 
        case -3: 
            // The string is stored as it arrives; a later -1 or -3 overwrites it.
            audio.lastTrackInfoUrl = str;
            break;
        }
    }

    private final Audio524599 audio;
    private final AudioItem item;
}
