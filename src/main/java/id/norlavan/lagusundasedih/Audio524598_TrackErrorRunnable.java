/*
 * Runnable that removes dialog 3 on the Audio524598 activity and shows a long toast saying track
 * info could not be obtained.
 */
package id.norlavan.lagusundasedih;

import android.widget.Toast;

final class Audio524598_TrackErrorRunnable implements Runnable {
    final Audio524598 activity;

    Audio524598_TrackErrorRunnable(Audio524598 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
