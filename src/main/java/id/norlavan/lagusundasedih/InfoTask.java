/*
 * Subclasses supply doInBackground, which turns their parameters into TrackMetadata. This base
 * class hands that result to the TrackCallback in onPostExecute. readTags serves subclasses that
 * read a local file: it turns a MediaMetadataRetriever's artist, title, album and year tags into
 * one display line.
 */
package id.norlavan.lagusundasedih;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: looks up in the background and hands the result to its callback
 * on the main thread. A cancelled task ends in onCancelled, so its callback is never called.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    /**
     * The order of these keys is the order of the parts in the joined line.
     */
    private static final int[] TAG_KEYS = {
            MediaMetadataRetriever.METADATA_KEY_ARTIST,
            MediaMetadataRetriever.METADATA_KEY_TITLE,
            MediaMetadataRetriever.METADATA_KEY_ALBUM,
            MediaMetadataRetriever.METADATA_KEY_YEAR
    };

    private final TrackCallback callback;

    InfoTask(TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        callback.onTrackInfoReady(result);
    }

    /**
     * The page shows only the now-playing line of a file, so the tags found are joined into it,
     * e.g. "Artist - Title - Album - 2015". No tag at all gives TrackMetadata.empty().
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        StringBuilder line = new StringBuilder();
        for (int key : TAG_KEYS) {
            String value = retriever.extractMetadata(key);
            // A missing or empty tag is skipped without leaving an empty slot, so a file with only
            // an artist and a year gives "Artist - 2015".
            if (value != null && value.length() > 0) {
                if (line.length() > 0) {
                    line.append(" - ");
                }
                line.append(value);
            }
        }
        return line.length() > 0 ? new TrackMetadata(line.toString()) : TrackMetadata.empty();
    }
}
