package id.norlavan.lagusundasedih;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable in a long toast (1 is
 * Toast.LENGTH_LONG).
 */
final class Audio475695$19 implements Runnable {

    Audio475695$19(Audio524599 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    private final Audio524599 audio;
}
