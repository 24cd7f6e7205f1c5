/*
 * Handles only SET_DOWNLOADED requests, each naming a cache file, a track key and the downloaded
 * file's path. It finds the map to change in three steps (registered map, file on disk, new empty
 * map), records the download and saves the whole map back under the same file name.
 */
package id.norlavan.lagusundasedih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: the item KEY becomes
 * downloaded at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in the map read
 * from that file, and the map is written back. Broadcasts SAVED or ERROR with the request's
 * extras. It is started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "id.norlavan.lagusundasedih.";
    private static final String SET_DOWNLOADED_ACTION = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String AUDIO_CACHE_FILENAME_EXTRA = PREFIX + "extra.AUDIO_CACHE_FILENAME",
            KEY_EXTRA = PREFIX + "extra.KEY",
            PATH_EXTRA = PREFIX + "extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action end without a broadcast.
        if ((intent == null) || !SET_DOWNLOADED_ACTION.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME_EXTRA);
        String key = intent.getStringExtra(KEY_EXTRA);
        try {
            // A file that does not exist yet starts as an empty map
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // A registered map is changed in place, so its in-memory copy and the file agree after
            // the save.
            if (map == null)
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.load(this, filename)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // setPath creates the item when the key is new, which can evict the map's oldest item
            // under the capacity rule.
            map.setPath(key, intent.getStringExtra(PATH_EXTRA));
            map.setDownloaded(key, true);
            // Status is set last, so a registered map's statusListener hears DOWNLOADED only after
            // the path and the flag are in place.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            broadcast("SAVED", intent);
        } catch (IOException | JSONException e) {
            broadcast("ERROR", intent);
        }
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.broadcastIntent(BROADCAST_PREFIX + name, request));
    }
}
