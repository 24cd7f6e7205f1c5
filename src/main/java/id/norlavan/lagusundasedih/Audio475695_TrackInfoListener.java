/*
 * Copies a track info result for one item into audio's trackInfo fields, mixing the item's own
 * title and description with the result's artist, album and year, and then opens the info dialog.
 */
package id.norlavan.lagusundasedih;

/**
 * Closes dialog 3, fills the info fields for the item, then shows dialog 2.
 */
final class Audio475695_TrackInfoListener implements TrackInfoListener {

    Audio475695_TrackInfoListener(Audio524599 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        // Clearing first leaves no field from an earlier track behind.
        Audio524599.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio524599.updateTrackInfoText(audio);
        // The flag is set before showDialog(2), so it is already true when the dialog is created.
        audio.showingTrackInfo = true;
        // The dialog is reset just before showDialog(2), so it is built from the fields set above.
        Audio524599.resetTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    private final Audio524599 audio;
    private final AudioItem item;
}
