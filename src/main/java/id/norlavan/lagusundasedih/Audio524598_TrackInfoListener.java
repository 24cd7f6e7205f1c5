/*
 * Fills the Audio524598 activity's track-info fields for one audio item from a TrackInfo result,
 * then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from the result, or become empty strings when it is null. The shoutcast field is always
 * cleared.
 */
package id.norlavan.lagusundasedih;

final class Audio524598_TrackInfoListener implements TrackInfoListener {
    final Audio524598 activity;
    final AudioItem item;

    Audio524598_TrackInfoListener(Audio524598 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio524598.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with only the title and description filled.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio524598.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        Audio524598.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
