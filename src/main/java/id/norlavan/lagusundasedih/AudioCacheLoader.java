/*
 * Ends every request with one of three broadcasts: FILE_NOT_FOUND when the file is absent, LOADED
 * after the map is registered, or ERROR when reading or parsing fails. Requests are queued and
 * handled one at a time on the service's single worker thread.
 */
package id.norlavan.lagusundasedih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads a cache file from the app's files directory on its worker thread and registers the map
 * with AudioCacheService under the file's name before it broadcasts LOADED. Each broadcast
 * carries the request's FILENAME and MERGE_AND_DELETE extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "id.norlavan.lagusundasedih.AudioCacheLoader.broadcast.";
    private static final String FILENAME_EXTRA = "id.norlavan.lagusundasedih.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no file name, so it is ignored without a broadcast.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(FILENAME_EXTRA);
        // Checked first, so a missing file reports FILE_NOT_FOUND rather than ERROR.
        if (!getFileStreamPath(filename).exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            broadcast("LOADED", intent);
        } catch (IOException | JSONException e) {
            broadcast("ERROR", intent);
        }
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcastIntent(BROADCAST_PREFIX + name, request));
    }
}
