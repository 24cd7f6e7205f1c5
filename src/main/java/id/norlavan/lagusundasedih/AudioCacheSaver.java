/*
 * Persists one registered map per request, and the key names both the registry entry and the file.
 * AudioCacheUpdater shares workNotification, so both workers show the same notification content
 * under their own ids, 2 here and 3 there.
 */
package id.norlavan.lagusundasedih;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a key to the file of that name in the
 * app's files directory, on its worker thread, and broadcasts SAVED or ERROR with FILENAME. It is
 * started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "id.norlavan.lagusundasedih.AudioCacheSaver.broadcast.";
    private static final String FILENAME_EXTRA = "id.norlavan.lagusundasedih.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done before any intent is handled, since a service started in the foreground must call
        // startForeground soon after it starts.
        startForeground(NOTIFICATION_ID, workNotification(this));
    }

    /**
     * What the cache workers show while they run in the foreground, on the channel that
     * AudioCacheService, which starts them, creates.
     */
    static Notification workNotification(Context context) {
        // The title is the channel's name string and the icon is the system sync icon.
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_SERVICE_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String key = intent.getStringExtra(FILENAME_EXTRA);
        AudioCacheMap map = AudioCacheService.getCache(key);
        // Nothing is registered under the key, so nothing is written and the existing file is left
        // as it is.
        if (map == null) {
            broadcast("ERROR", key);
            return;
        }
        try {
            map.save(this, key);
            broadcast("SAVED", key);
        } catch (IOException | JSONException e) {
            broadcast("ERROR", key);
        }
    }

    /**
     * Unlike the loader and the updater, it builds its own intent, which carries only FILENAME.
     */
    private void broadcast(String name, String key) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
