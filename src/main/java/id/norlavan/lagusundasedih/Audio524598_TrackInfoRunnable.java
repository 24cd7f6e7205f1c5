/*
 * Shows dialog 2 for one audio item with only its title and description, after removing dialog 3
 * and emptying the artist, album, year and shoutcast fields. Unlike the listener, it resets the
 * dialog before assigning the fields and takes no TrackInfo.
 */
package id.norlavan.lagusundasedih;

final class Audio524598_TrackInfoRunnable implements Runnable {
    final Audio524598 activity;
    final AudioItem item;

    Audio524598_TrackInfoRunnable(Audio524598 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Audio524598.clearTrackInfo(this.activity);
        Audio524598.resetTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio524598.updateTrackInfoText(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
