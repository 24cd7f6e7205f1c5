/*
 * Runs in the background on an asset's descriptor and returns TrackMetadata: the tags read through
 * readTags, or TrackMetadata.empty() when the retriever rejects the data.
 */
package id.norlavan.lagusundasedih;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's title and tags with MediaMetadataRetriever, then closes its descriptor. */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick out the asset's own bytes, since an asset descriptor can
            // point into a larger file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // not media the retriever can read
            return TrackMetadata.empty();
        } finally {
            // Runs on success and on failure alike, so the retriever and the descriptor are freed
            // even after an exception.
            try {
                retriever.release();
                fd.close();
            } catch (IOException e) {
                // nothing left to close
            }
        }
    }
}
