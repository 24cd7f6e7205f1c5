/*
 * Tracks the cached state of audio files for the current cache key and starts, watches and cancels
 * their downloads. It keeps the results in AudioCacheMap objects held in a static registry by key.
 * Downloads go to the FileDownloader service. Persisting a map goes to AudioCacheSaver, reading
 * one back to AudioCacheLoader, and recording a finished download against a cache that is not
 * loaded goes to AudioCacheUpdater. Each of these answers with a local broadcast, which the four
 * inner receivers turn into map updates and this service's own AudioCache broadcasts. The shared
 * counters and names decide when to drop the foreground notification, when to save, and which
 * replies still matter: activeTransfers, pendingDownloads, savingFileName, loadingFileName,
 * currentKey and the change and save stamps.
 */
package id.norlavan.lagusundasedih;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

    /**
     * Built once by getNotificationBuilder and reused, so the start notification and every
     * progress update edit the same builder and only their text and progress change.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of started downloads still in flight. startForegroundNotification adds one per
     * download; each terminal result for a current or pending URI takes one away. Reaching zero
     * saves the map if it changed and leaves the foreground state. It is clamped at zero, so an
     * extra terminal broadcast cannot push it negative.
     */
    private int activeTransfers;
    /**
     * Key of the map in currentCache. It is also the filename sent to FileDownloader with each
     * download, so replies can be matched back. An empty value means no key has been chosen yet,
     * and setCurrentCache then adopts the first key by merging.
     */
    private String currentKey = "";
    /**
     * savingFileName and loadingFileName name the save or load now in flight: replies for any
     * other filename are ignored, and a second request for the same name is not started.
     * pendingFileName names a load to start once the running save ends.
     */
    private String savingFileName, loadingFileName, pendingFileName = "";
    /**
     * Millisecond stamps compared by hasChangedSinceSave. For example, a status change at 5000
     * after a save at 4000 makes the map dirty; a SAVED reply at 6000 makes it clean again.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * When non-null, it gets each status change after the local broadcast has been sent.
     */
    private StatusListener listener;
    /**
     * URIs this service started or saw reported as DOWNLOADING. Every removal site sets the set
     * back to null once it is empty, so readers must check for null first, as isPending does.
     */
    private Set<String> pendingDownloads;

    /**
     * Relays the outcome of a file removal by the map: success becomes a DELETED broadcast and
     * failure an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileRemovalListener removalListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public final void onFileRemoved(String key, String path, boolean ok) {
            if (ok)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Stamps lastChangeTime before broadcasting, so any status change marks the map dirty and the
     * next saveCurrentIfChanged starts a save.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Each receiver is created and registered in onCreate only while its field is null, then
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Process-wide registry of cache maps by key, shared by all instances and the static helpers.
     * registerCache creates it on first use, so it stays null until something is registered.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * The map that every public item method works on. It has no status listener until onCreate
     * attaches one.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, removalListener);
    /**
     * Set in onCreate. Every broadcast method sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Handles FileDownloader replies. A URI is acted on only when the reply's cache filename
     * equals currentKey or the current map already holds the URI; other replies are ignored,
     * except that DOWNLOADED is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra(AUDIO_CACHE_FILENAME_TAG);
            // A null filename counts as not current, so such replies depend only on hasItem.
            boolean current = ((file != null) && file.equals(currentKey));
            if ("id.norlavan.lagusundasedih.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(URI_EXTRA_TAG);
                if ((uri != null) && (uri.length() > 0) && (current || currentCache.hasItem(uri))) {
                    String path = intent.getStringExtra(PATH_EXTRA_TAG);
                    currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // Recording the URI as pending makes its later terminal reply count against
                    // activeTransfers, even if the reply carries another cache filename.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("id.norlavan.lagusundasedih.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(URI_EXTRA_TAG);
                boolean ok = ((uri != null) && (uri.length() > 0));
                if (ok && (current || currentCache.hasItem(uri))) {
                    String path = intent.getStringExtra(PATH_EXTRA_TAG);
                    currentCache.setDownloaded(uri, true);
                    currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    // Worked out before the pending set is changed below, because isPending reads
                    // the entry that is about to be removed.
                    boolean decrement = current || isPending(uri);
                    // When the download asked for autoplay, fire the PendingIntent that travelled
                    // with it; a cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra(AUTOPLAY_EXTRA_TAG, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT_TAG);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, path);
                    // Example: with one transfer left, the count drops from 1 to 0, so a dirty map
                    // is saved and the foreground notification is removed. With two left, it only
                    // drops to 1.
                    if (decrement) {
                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Hands the result for another cache key to AudioCacheUpdater, along with all the
                // original extras, so autoplay data travels too. A URI the current map also holds
                // takes both branches: it is marked here and handed off. Nothing is sent unless
                // file, URI and path are all non-empty.
                if (!current && ok) {
                    String path = intent.getStringExtra(PATH_EXTRA_TAG);
                    if (file != null && !file.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("id.norlavan.lagusundasedih.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra(AUDIO_CACHE_FILENAME_TAG, file);
                        updaterIntent.putExtra(KEY_EXTRA_TAG, uri);
                        updaterIntent.putExtra(UPDATER_PATH_EXTRA_TAG, path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            // Shows only the last path segment in the notification: the text after the last '/'
            // or, failing that, the last '\'. Example: "a/b/song.mp3" becomes "song.mp3", and a
            // path with no separator is shown whole.
            if ("id.norlavan.lagusundasedih.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(URI_EXTRA_TAG);
                if ((uri != null) && (uri.length() > 0) && (current || currentCache.hasItem(uri))) {
                    long bytes = intent.getLongExtra(PROGRESS_BYTES_EXTRA_TAG, 0);
                    long total = intent.getLongExtra(TOTAL_BYTES_EXTRA_TAG, 0);
                    String filename = "";
                    String path = intent.getStringExtra(PATH_EXTRA_TAG);
                    if (path != null) {
                        filename = path;
                        int n = filename.lastIndexOf('/');
                        if (n < 0)
                            n = filename.lastIndexOf('\\');
                        if (n >= 0)
                            filename = filename.substring(n + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) bytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Unlike DOWNLOADED, the pending entry is removed only inside the decrement branch,
            // which is also the only branch where it can be present.
            if ("id.norlavan.lagusundasedih.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(URI_EXTRA_TAG);
                if ((uri != null) && (uri.length() > 0) && (current || currentCache.hasItem(uri))) {
                    currentCache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    boolean decrement = current || isPending(uri);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A non-empty downloader message goes out through the one-argument
            // broadcastErrorMessage; otherwise a generic error with an empty FILE is sent.
            if ("id.norlavan.lagusundasedih.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(URI_EXTRA_TAG);
                if ((uri != null) && (uri.length() > 0) && (current || currentCache.hasItem(uri))) {
                    currentCache.setStatus(uri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra(ERROR_MESSAGE_EXTRA_TAG);
                    if ((message != null) && (message.length() > 0))
                        broadcastErrorMessage(message);
                    else
                        broadcastError();
                    boolean decrement = current || isPending(uri);
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save in flight. Each terminal reply clears
     * savingFileName and then starts a queued load, if any. Only SAVED updates lastSaveTime, so
     * after a cancelled or failed save the map stays dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("id.norlavan.lagusundasedih.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = i.getStringExtra(FILENAME_EXTRA_TAG);
                if ((filename != null) && filename.equals(savingFileName)) {
                    // The stamp is taken when the reply arrives, not when the save started.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(savingFileName);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("id.norlavan.lagusundasedih.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = i.getStringExtra(FILENAME_EXTRA_TAG);
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastCancelled(savingFileName);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("id.norlavan.lagusundasedih.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = i.getStringExtra(FILENAME_EXTRA_TAG);
                if ((filename != null) && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. The MERGE extra picks between two modes: folding a second
     * file into the current map, or installing the map for currentKey.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, final Intent i) {
            String action = i.getAction();
            if ("id.norlavan.lagusundasedih.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = i.getStringExtra(FILENAME_EXTRA_TAG);
                if ((filename != null) && (filename.length() > 0)) {
                    // Merge mode: the map registered under filename takes in the current map's
                    // items, becomes current and is registered under currentKey. The loaded file
                    // is then deleted, marked as not found and dropped from the registry under its
                    // own name.
                    if (i.getBooleanExtra(MERGE_EXTRA_TAG, false)) {
                        boolean success = false;
                        // A filename equal to currentKey is skipped, because that would merge a
                        // map into itself.
                        if ((filename.length() > 0) && !filename.equals(currentKey)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.removalListener = removalListener;
                                cache.statusListener = statusListener;
                                if ((cache != currentCache) && (currentCache != null))
                                    cache.merge(currentCache);
                                currentCache = cache;
                                AudioCacheService.registerCache(currentKey, currentCache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete callback ignores the result.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean result) {

                                        }
                                    })).execute(path);
                                // Once marked, loadAndMerge will never request this filename
                                // again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0)
                                    if (AudioCacheService.caches != null)
                                        AudioCacheService.caches.remove(filename);
                                success = true;
                            }
                        }
                        // The stamp makes the merged map dirty, so it is written under currentKey
                        // by the next saveCurrentIfChanged.
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if filename still equals currentKey, so a
                        // load that finishes after the key has changed is dropped. switchCache
                        // with resetKey true merges the current map into the loaded one when they
                        // differ.
                        if (filename.equals(currentKey)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName))
                                pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Only the load in flight is reported as cancelled; others are ignored.
            if ("id.norlavan.lagusundasedih.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = i.getStringExtra(FILENAME_EXTRA_TAG);
                if (filename != null) {
                    if (filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                }
            }
            // In merge mode a missing file is only recorded, so loadAndMerge skips it next time. A
            // missing file for a normal load is reported as a generic error.
            if ("id.norlavan.lagusundasedih.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = i.getStringExtra(FILENAME_EXTRA_TAG);
                if (i.getBooleanExtra(MERGE_EXTRA_TAG, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Errors in merge mode are dropped without any broadcast; normal-load errors are
            // reported only for the load in flight.
            if ("id.norlavan.lagusundasedih.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = i.getStringExtra(FILENAME_EXTRA_TAG);
                if (!i.getBooleanExtra(MERGE_EXTRA_TAG, false)) {
                    if (filename != null) {
                        if (filename.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for the hand-offs started by FileDownloaderReceiver. SAVED
     * fires autoplay and always broadcasts DOWNLOADED. For a pending key it also removes the entry
     * and takes one from activeTransfers. CANCELLED and ERROR only do that bookkeeping, and only
     * for pending keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("id.norlavan.lagusundasedih.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = i.getStringExtra(KEY_EXTRA_TAG);
                if ((key != null) && (key.length() > 0)) {
                    String path = i.getStringExtra(UPDATER_PATH_EXTRA_TAG);
                    if (i.getBooleanExtra(AUTOPLAY_EXTRA_TAG, false)) {
                        PendingIntent autoplayIntent = i.getParcelableExtra(AUTOPLAY_INTENT_TAG);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else
                        broadcastDownloaded(key, path);
                }
            }
            if ("id.norlavan.lagusundasedih.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = i.getStringExtra(KEY_EXTRA_TAG);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("id.norlavan.lagusundasedih.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = i.getStringExtra(KEY_EXTRA_TAG);
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeTransfers--;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * If the registry has no map for key, a new empty map is made, registered and filled by the
     * loader. The outgoing map's items are not carried into it in this branch. Otherwise this
     * instance's listeners are attached to the registered map, and with resetKey the outgoing map
     * is merged into it. currentKey changes in both cases.
     */
    private void switchCache(String key, boolean resetKey) {
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            currentCache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, removalListener);
            currentCache.statusListener = statusListener;
            AudioCacheService.registerCache(key, currentCache);
            startLoader(key);
        } else {
            cache.removalListener = removalListener;
            cache.statusListener = statusListener;
            if (resetKey && (currentCache != null) && (cache != currentCache))
                cache.merge(currentCache);
            currentCache = cache;
        }
        currentKey = key;
    }

    /**
     * Lets package code read the private default map size.
     */
    static int defaultCacheSize() {
        return AudioCacheService.DEFAULT_CACHE_SIZE;
    }

    /**
     * A null or empty key does nothing. A null cache removes the entry instead, since
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if ((key != null) && (key.length() > 0)) {
            if (AudioCacheService.caches == null)
                AudioCacheService.caches = new ConcurrentHashMap<>();
            if (AudioCacheService.caches != null) {
                if (cache != null)
                    AudioCacheService.caches.put(key, cache);
                else
                    AudioCacheService.caches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything is registered, or when the key is
     * absent.
     */
    public static AudioCacheMap getCache(String key) {
        if ((key != null) && (key.length() > 0)) {
            if (AudioCacheService.caches != null)
                return AudioCacheService.caches.get(key);
        }
        return null;
    }

    /**
     * Stores true under the prefix plus the filename in private preferences; for example,
     * "x.cache" becomes "notfound_x.cache". apply() writes to disk later, but isNotFound sees the
     * in-memory value at once.
     */
    private static void markNotFound(final Context context, final String file) {
        if ((file != null) && (file.length() > 0)) {
            final SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.SHARED_PREFERENCES_STRING, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(AudioCacheService.NOTFOUND_PREFS_PREFIX + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name, or when the flag was never written.
     */
    private static boolean isNotFound(final Context context, final String file) {
        if ((file != null) && (file.length() > 0)) {
            final SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.SHARED_PREFERENCES_STRING, Context.MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean(AudioCacheService.NOTFOUND_PREFS_PREFIX + file, false);
            }
        }
        return false;
    }

    /**
     * Returns false for a null item or while no download is pending.
     */
    final boolean isPending(final String item) {
        return ((pendingDownloads != null) && (item != null) && pendingDownloads.contains(item));
    }

    /**
     * The set is created on first use; adding a URI that is already there leaves it unchanged.
     */
    private void addPendingDownload(final String item) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(item);
    }

    /**
     * Strictly greater, so equal stamps count as saved. Both start at zero, so a new instance with
     * no changes is clean.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    private void saveCurrentIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentKey, currentCache);
        }
    }

    /**
     * Only content text and progress are changed by callers; the fields set here stay the same
     * across every notification built from it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_SERVICE_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Each call adds one transfer and posts the same notification id, so calls made while already
     * in the foreground only refresh it.
     */
    private void startForegroundNotification(Notification notification) {
        activeTransfers++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts a download with no overwrite and no autoplay, keeping any cached copy.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true if the URI is already pending, if a cached file still exists, or if a download
     * was started. Returns false for a null or empty URI, a missing map, or a disabled cache with
     * no cache hit. With overwrite, the cache-hit check is skipped.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPending(uri))
            return true;
        if ((currentCache != null) && (uri != null) && (uri.length() > 0)) {
            // A cached entry whose file no longer exists on disk falls through to a fresh
            // download.
            if (!overwrite && currentCache.isCached(uri)) {
                String path = currentCache.getPath(uri);
                if ((new File(path)).exists()) {
                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (CachePreferences.isCacheEnabled()) {
                // The foreground notification counts only a download that is started, so the
                // cache-hit and disabled-cache paths leave the counter alone.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);
                // The item is marked QUEUED and given a new path in the map before the downloader
                // starts, so that replies keyed by URI find the item through hasItem.
                currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);
                final File directory = new File(currentCache.getDirectory());
                directory.mkdirs();
                String downloadPath = currentCache.newPath(uri);
                currentCache.setPath(uri, downloadPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent
                        .putExtra(URI_EXTRA_TAG, uri)
                        .putExtra(PATH_EXTRA_TAG, currentCache.getPath(uri))
                        .putExtra(ACCEPT_HEADER_EXTRA_TAG, "audio/*")
                        .putExtra(AUTOPLAY_EXTRA_TAG, autoplay)
                        .putExtra(AUDIO_CACHE_FILENAME_TAG, currentKey)
                        .putExtra(TIMESTAMP_EXTRA_TAG, System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra(AUTOPLAY_INTENT_TAG, autoplayIntent);
                // The overwrite argument only controls the cache-hit check above; the downloader
                // is always sent false.
                downloadIntent.putExtra(OVERWRITE_EXTRA_TAG, false);
                ArrayList<String> mimeList = new ArrayList<String>();
                mimeList.add("text/html");           // Unacceptable Mime Types
                downloadIntent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA_TAG, mimeList);
                startService(downloadIntent);
                // The URI becomes pending only once a download has started, so early returns above
                // leave the set unchanged.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    public final boolean hasCacheItem(String key) {
        if (currentCache != null)
            return currentCache.hasItem(key);
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null)
            return currentCache.isCached(key);
        return false;
    }

    /**
     * When no map exists, as after onDestroy, an empty item is returned instead of null.
     */
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null)
            return currentCache.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items. Counter and pending bookkeeping happen later, when
     * FileDownloader replies with CANCELLED.
     */
    public final void cancelDownload(String key) {
        if ((currentCache != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState status = currentCache.getStatus(key);
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent i = new Intent(
                        "id.norlavan.lagusundasedih.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                i.putExtra(URI_EXTRA_TAG, key);
                i.putExtra(
                        TIMESTAMP_EXTRA_TAG,
                        System.currentTimeMillis()
                );
                i.putExtra(AUDIO_CACHE_FILENAME_TAG, currentKey);
                startService(i);
            }
        }
    }

    /**
     * Returns true for any cached URI while the cache is enabled, even when the path is empty or
     * the delete later fails. The real outcome arrives as a DELETED or ERROR broadcast. If the
     * file is already gone, the item is reset without any broadcast.
     */
    public final boolean deleteCache(final String uri) {
        if ((currentCache != null) && (uri != null) && (uri.length() > 0) && CachePreferences.isCacheEnabled())
            if (currentCache.isCached(uri)) {
                final String path = currentCache.getPath(uri);
                if ((path != null) && (path.length() > 0)) {
                    boolean exists = (new File(path)).exists();
                    if (exists) {
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean result) {
                                if (result) {
                                    currentCache.setDownloaded(uri, false);
                                    currentCache.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        })).execute(path);
                    } else {
                        currentCache.setDownloaded(uri, false);
                        currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        return false;
    }

    /**
     * The key must not be null, since its length is read directly. The same key does nothing. With
     * no current key yet, the key is adopted by merging, so items gathered before that are kept.
     * Otherwise the outgoing map is saved under its old key, then switched without a merge.
     */
    public final void setCurrentCache(final String key) {
        if (key.length() > 0) {
            if (currentCache != null) {
                if (key.equals(currentKey))
                    return;
                if ((currentKey == null) || (currentKey.length() <= 0)) {
                    switchCache(key, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(key, false);
        }
    }

    /**
     * The delegating getters below return an empty string when no map exists; the setters below do
     * nothing then.
     */
    public final String getCacheDirectory() {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    public final String getCachePath(String key) {
        if (currentCache != null)
            return currentCache.getPath(key);
        return "";
    }

    public final String getCacheName(String key) {
        if (currentCache != null)
            return currentCache.getName(key);
        return "";
    }

    public final void setItemStatus(String uri, CacheItem.CacheState newState) {
        if (currentCache != null)
            currentCache.setStatus(uri, newState);
    }

    public final void setItemSize(String uri, int newSize) {
        if (currentCache != null)
            currentCache.setSize(uri, newSize);
    }

    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (currentCache != null)
            currentCache.setDownloaded(uri, downloaded);
    }

    public final void setItemSizeAndStatus(String uri, int newSize, CacheItem.CacheState newState) {
        if (currentCache != null)
            currentCache.setSizeAndStatus(uri, newSize, newState);
    }

    /**
     * The status travels as the enum constant's name, so receivers must compare strings, for
     * example "READY".
     */
    final void broadcastStatusChange(String string, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA_TAG, status.name());
        intent.putExtra(FILE_EXTRA_TAG, string);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA_TAG, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA_TAG, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA_TAG, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is set to an empty string, so receivers can tell a generic error apart from one naming
     * a file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_EXTRA_TAG, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument form below, the message and the file travel in separate extras.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_MESSAGE_EXTRA_TAG, message);
        intent.putExtra(FILE_EXTRA_TAG, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each of the URI-and-path broadcasts below differs only in its action string.
     */
    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(URI_EXTRA_TAG, uri);
        intent.putExtra(PATH_EXTRA_TAG, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(URI_EXTRA_TAG, uri);
        intent.putExtra(PATH_EXTRA_TAG, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(URI_EXTRA_TAG, uri);
        intent.putExtra(PATH_EXTRA_TAG, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(DELETED_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(URI_EXTRA_TAG, uri);
        intent.putExtra(PATH_EXTRA_TAG, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // The downloader's error message travels in the FILE extra
    final void broadcastErrorMessage(String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_STRING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE_EXTRA_TAG, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename must not be null. It is skipped if it is marked as not found or equals
     * currentKey. The loader's reply with MERGE true is handled in AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(String filename) {
        if ((filename.length() > 0) && !AudioCacheService.isNotFound(this, filename))
            if (!filename.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(FILENAME_EXTRA_TAG, filename);
                intent.putExtra(MERGE_EXTRA_TAG, true);
                startService(intent);
            }
    }

    /**
     * loadingFileName is set before the service starts, so a second request for the same name is
     * ignored until a reply clears it. A queued name equal to this one is cleared as well.
     */
    final void startLoader(final String filename) {
        if ((filename != null) && (filename.length() > 0))
            if (!filename.equals(loadingFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra(FILENAME_EXTRA_TAG, filename);
                loadingFileName = filename;
                startService(i);
                if (filename.equals(pendingFileName))
                    pendingFileName = "";
            }
    }

    /**
     * Registers the current map under the current key, then saves it under that key.
     */
    private void saveCurrent() {
        AudioCacheService.registerCache(currentKey, currentCache);
        saveCache(currentKey);
    }

    private void saveCache(String key) {
        startSaver(key, currentCache);
    }

    /**
     * Skips a null or empty key, a null map, or a key whose save is already running.
     * ContextCompat.startForegroundService calls startForegroundService on API 26 and later and
     * startService before that.
     */
    private void startSaver(String key, AudioCacheMap cache) {
        if ((key != null) && (key.length() > 0)) {
            if ((cache != null) && !key.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(key, cache);
                intent.putExtra(FILENAME_EXTRA_TAG, key);
                savingFileName = key;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Each bind returns a new binder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients unbound with unbindService()
        return true;
    }

    /**
     * The broadcast manager is fetched first because the receivers registered below, and every
     * broadcast, depend on it. The map directory is static, so it applies to every map.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Downloads go to a folder in the app's files directory
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. A low-importance channel without lights,
        // vibration or badge keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel = new NotificationChannel(AUDIO_CACHE_SERVICE_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one before the status
        // listener is attached.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
            currentCache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE, removalListener);
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.lagusundasedih.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.norlavan.lagusundasedih.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.norlavan.lagusundasedih.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.norlavan.lagusundasedih.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.norlavan.lagusundasedih.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.lagusundasedih.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.norlavan.lagusundasedih.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.norlavan.lagusundasedih.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.lagusundasedih.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.norlavan.lagusundasedih.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("id.norlavan.lagusundasedih.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.norlavan.lagusundasedih.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("id.norlavan.lagusundasedih.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.norlavan.lagusundasedih.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.norlavan.lagusundasedih.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The intent and its action must not be null, since the action is read directly. START and
     * SET_ITEM do nothing. SAVE and LOAD fall back to currentKey when no filename is given, and
     * ONLY_IF_CHANGED limits the save to a dirty map. START_NOT_STICKY stops the system from
     * restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AudioCacheService.START_ACTION_STRING)) {

        } else if (action.equals(AudioCacheService.SAVE_CACHE_ACTION_STRING)) {
            String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA_TAG);
            if (((filename == null) || (filename.length() == 0)) && (currentKey != null) && (currentKey.length() > 0))
                filename = currentKey;
            if (!intent.getBooleanExtra(AudioCacheService.ONLY_IF_CHANGED_EXTRA_TAG, false) || hasChangedSinceSave())
                saveCache(filename);
        } else if (action.equals(AudioCacheService.LOAD_CACHE_ACTION_STRING)) {
            String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA_TAG);
            if (((filename == null) || (filename.length() == 0)) && (currentKey != null) && (currentKey.length() > 0))
                filename = currentKey;
            startLoader(filename);
        } else if (action.equals(AudioCacheService.SET_ITEM_ACTION_STRING)) {

        } else if (action.equals(AudioCacheService.DOWNLOAD_ACTION_STRING)) {
            String uri = intent.getStringExtra(AudioCacheService.URI_EXTRA_TAG);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.OVERWRITE_EXTRA_TAG, false),
                    autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA_TAG, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.AUTOPLAY_INTENT_TAG);
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(AudioCacheService.DELETE_ACTION_STRING)) {
            String uri = intent.getStringExtra(AudioCacheService.URI_EXTRA_TAG);
            deleteCache(uri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * The receivers are unregistered before the final save, so this instance never hears that
     * save's reply. The listeners are then cleared, because the map may live on in the static
     * registry after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.removalListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /* Static String Constants */

    private final static String PACKAGE_PREFIX = "id.norlavan.lagusundasedih.";

    /**
     * Actions this service accepts in onStartCommand; the trailing notes list the extras each one
     * reads.
     */
    private final static String ACTION_PREFIX = PACKAGE_PREFIX + "AudioCache.action.";
    private final static String START_ACTION_STRING = ACTION_PREFIX + "START",
            SAVE_CACHE_ACTION_STRING = ACTION_PREFIX + "SAVE_CACHE",        // * optional FILENAME
            LOAD_CACHE_ACTION_STRING = ACTION_PREFIX + "LOAD_CACHE",        // * optional FILENAME
            SET_ITEM_ACTION_STRING = ACTION_PREFIX + "SET_ITEM",
            DOWNLOAD_ACTION_STRING = ACTION_PREFIX + "DOWNLOAD",            // * URI, OVERWRITE, AUTOPLAY, AUTOPLAY_INTENT
            DELETE_ACTION_STRING = ACTION_PREFIX + "DELETE";                // * URI
    private final static String EXTRA_PREFIX = PACKAGE_PREFIX + "extra.";
    /**
     * Extra keys shared with FileDownloader, AudioCacheLoader, AudioCacheSaver and
     * AudioCacheUpdater, and read back by the receivers above. Some values differ from their
     * constant names; for example, the updater path key is "PATH" while the downloader path key is
     * "TO_PATH".
     */
    private final static String URI_EXTRA_TAG = EXTRA_PREFIX + "FROM_URI",
            PATH_EXTRA_TAG = EXTRA_PREFIX + "TO_PATH",
            STATUS_EXTRA_TAG = EXTRA_PREFIX + "STATUS",
            FILE_EXTRA_TAG = EXTRA_PREFIX + "FILE",
            AUTOPLAY_EXTRA_TAG = EXTRA_PREFIX + "AUTOPLAY",
            AUTOPLAY_INTENT_TAG = EXTRA_PREFIX + "AUTOPLAY_INTENT",
            OVERWRITE_EXTRA_TAG = EXTRA_PREFIX + "OVERWRITE",
            FILENAME_EXTRA_TAG = EXTRA_PREFIX + "FILENAME",
            ONLY_IF_CHANGED_EXTRA_TAG = EXTRA_PREFIX + "ONLY_IF_CHANGED",
            MERGE_EXTRA_TAG = EXTRA_PREFIX + "MERGE_AND_DELETE",
            ERROR_MESSAGE_EXTRA_TAG = EXTRA_PREFIX + "ERROR_MESSAGE",
            AUDIO_CACHE_FILENAME_TAG = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME",
            KEY_EXTRA_TAG = EXTRA_PREFIX + "KEY",
            UPDATER_PATH_EXTRA_TAG = EXTRA_PREFIX + "PATH",
            ACCEPT_HEADER_EXTRA_TAG = EXTRA_PREFIX + "ACCEPT_HEADER",
            TIMESTAMP_EXTRA_TAG = EXTRA_PREFIX + "TIMESTAMP",
            UNACCEPTABLE_MIME_TYPES_EXTRA_TAG = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES",
            PROGRESS_BYTES_EXTRA_TAG = EXTRA_PREFIX + "PROGRESS_BYTES",
            TOTAL_BYTES_EXTRA_TAG = EXTRA_PREFIX + "TOTAL_BYTES";
    /**
     * Actions of the local broadcasts this service sends to its clients.
     */
    private final static String BROADCAST_PREFIX = PACKAGE_PREFIX + "AudioCache.broadcast.";
    private final static String STATUS_CHANGE_BROADCAST_STRING = BROADCAST_PREFIX + "STATUS_CHANGE",
            SAVED_BROADCAST_STRING = BROADCAST_PREFIX + "SAVED",
            LOADED_BROADCAST_STRING = BROADCAST_PREFIX + "LOADED",
            ERROR_BROADCAST_STRING = BROADCAST_PREFIX + "ERROR",
            CANCELLED_BROADCAST_STRING = BROADCAST_PREFIX + "CANCELLED",
            ALREADY_IN_CACHE_BROADCAST_STRING = BROADCAST_PREFIX + "ALREADY_IN_CACHE",
            DOWNLOADING_BROADCAST_STRING = BROADCAST_PREFIX + "DOWNLOADING",
            DOWNLOADED_BROADCAST_STRING = BROADCAST_PREFIX + "DOWNLOADED",
            DELETED_BROADCAST_STRING = BROADCAST_PREFIX + "DELETED";
    /**
     * Used both for the channel made in onCreate and for the notification builder, so the two must
     * stay the same.
     */
    final static String AUDIO_CACHE_SERVICE_CHANNEL_ID = "audio_cache";

    /**
     * The preferences file and key prefix that record files the loader could not find.
     */
    private static final String SHARED_PREFERENCES_STRING = "AudioCacheService",
            NOTFOUND_PREFS_PREFIX = "notfound_";

    /* PRIVATE CONSTANTS */

    private final static int DEFAULT_CACHE_SIZE = 1024;

}
