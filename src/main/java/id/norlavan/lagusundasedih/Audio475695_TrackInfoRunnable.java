/*
 * Fills audio's trackInfo fields for one item without any fetched data and opens dialog 2.
 */
package id.norlavan.lagusundasedih;

/**
 * Shows dialog 2 with only the item's title and description. Every other info field is blank.
 */
final class Audio475695_TrackInfoRunnable implements Runnable {

    Audio475695_TrackInfoRunnable(Audio524599 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio524599.clearTrackInfo(audio);
        // Here the dialog is reset before the fields are filled; removing dialog 3 still comes
        // first and showing dialog 2 last.
        Audio524599.resetTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio524599.updateTrackInfoText(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio524599 audio;
    private final AudioItem item;
}
