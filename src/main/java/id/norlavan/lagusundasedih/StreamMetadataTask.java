/*
 * In doInBackground it points MediaMetadataRetriever at the first URL, with no extra headers, and
 * hands the retriever to readTags. The retriever is always released, even when reading fails. A
 * URL the retriever cannot read yields the shared empty result rather than an exception.
 */
package id.norlavan.lagusundasedih;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote file's title and tags over HTTP with MediaMetadataRetriever. */
public class StreamMetadataTask extends InfoTask<String> {

    public StreamMetadataTask(TrackCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // the file could not be read or is not media
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
