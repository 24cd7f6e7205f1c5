/*
 * Wraps the failure handling for one page's track info request in a Runnable, so it can be posted
 * and run later.
 */
package id.norlavan.lagusundasedih;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable in a long toast.
 */
final class Audio475695_TrackErrorRunnable implements Runnable {

    Audio475695_TrackErrorRunnable(Audio524599 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed, not just dismissed, before the message appears.
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    private final Audio524599 audio;
}
