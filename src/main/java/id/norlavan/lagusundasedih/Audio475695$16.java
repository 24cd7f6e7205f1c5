package id.norlavan.lagusundasedih;

/**
 * Forwards loaded metadata for the item. Of the errors, only codes -1 and -3 are recorded.
 */
final class Audio475695$16 implements TrackDataFetcher.TrackDataListener {

    Audio475695$16(Audio475695 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackmetadata) {
        Audio475695.access$3300(audio, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch(i) {
        // Code -2 and any unlisted code leave trackDataError unchanged.
        case -2: 
        default:
            return;

        case -1: 
        case -3: 
            audio.trackDataError = s;
            break;
        }
    }

    private final Audio475695 audio;
    private final AudioItem item;
}
