/*
 * Gives the audio pages a fixed player type; the context is never read.
 */
package id.norlavan.lagusundasedih;

import android.content.Context;

/**
 * Player settings of the audio pages.
 */
public class PodcastPreferences {

    /** AudioService streams every track, so that is the one player type. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
