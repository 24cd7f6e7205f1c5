package id.norlavan.lagusundasedih;

/**
 * Closes dialog 3, fills the info fields for the item, then shows dialog 2.
 */
final class Audio475695$17 implements TrackInfoListener {

    Audio475695$17(Audio475695 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        Audio475695.access$5300(audio);
        audio.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blank.
        if(trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio475695.access$5100(audio);
        // The flag is set before showDialog(2), so it is already true when the dialog is created.
        audio.showingTrackInfo = true;
        Audio475695.access$5500(audio);
        audio.showDialog(2);
    }

    private final Audio475695 audio;
    private final AudioItem item;
}
