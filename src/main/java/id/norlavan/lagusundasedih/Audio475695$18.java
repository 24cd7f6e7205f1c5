package id.norlavan.lagusundasedih;

/**
 * Shows dialog 2 with only the item's title and description. Every other info field is blank.
 */
final class Audio475695$18 implements Runnable {

    Audio475695$18(Audio475695 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio475695.access$5300(audio);
        Audio475695.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio475695.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    private final Audio475695 audio;
    private final AudioItem item;
}
