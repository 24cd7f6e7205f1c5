/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it.
 * onHandleIntent reports each result through local broadcasts and passes loaded or expanded
 * playlists to AudioService. Every step goes through setStatus, which keeps the status in memory
 * and in SharedPreferences so that static readers such as isLoading work from any context. The
 * static currentPlaylist is shared: load and expand set it, and expand and save read it. Cancel
 * requests act in onStartCommand on the main thread instead of waiting in the queue.
 */
package id.norlavan.lagusundasedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524598_PlaylistManager extends IntentService {
    /**
     * Request actions compared with equals in onHandleIntent; each begins with the string returned
     * by getActionPrefix.
     */
    private static final String ACTION_CANCEL = "id.norlavan.lagusundasedih.Audio524598.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "id.norlavan.lagusundasedih.Audio524598.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "id.norlavan.lagusundasedih.Audio524598.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "id.norlavan.lagusundasedih.Audio524598.PlaylistManager.action.SAVE";
    /**
     * Key under which setStatus stores the status name in the service's SharedPreferences file.
     */
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it is shared by every instance of the service and by the static accessors, and it
     * outlives a single service run; null until a load, expand or setCurrentPlaylist stores a
     * playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel request and never cleared on this instance, so any later load or expand
     * handled by the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; it is null before that, so no broadcast can be sent from the
     * constructor.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status;

    /**
     * A maximum age of 0 disables the freshness check in loadPlaylist, so a saved playlist of any
     * age is accepted. Intents without this extra fall back to DateUtils.DAY_IN_MILLIS (24 hours).
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent addressed to this service class; the file is named by the FILENAME
        // extra, so the data URI is null.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio524598_PlaylistManager.class);
        i.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns a playlist only when the loader neither fails nor is cancelled, and the saved copy
     * passes the age check. Otherwise it returns null and sets status to ERROR_LOADING, STALE or
     * NOT_FOUND. After a cancel the status is left unchanged, and onHandleIntent then reports the
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Time taken before load starts, so a slow read does not add to the measured age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                long age;
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // Returns before savedTimeMillis is read, because a cancelled or failed loader has
                // nothing to check.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return playlist;
                }

                // Example: with the default limit of DAY_IN_MILLIS (86,400,000 ms), a copy saved
                // 30 hours earlier has an age of 108,000,000 ms and is STALE. A negative age, from
                // a saved time later than now, is also STALE unless the limit is 0 or less.
                age = now - this.loader.savedTimeMillis;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent stores it as
                    // current and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks.
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist being saved, which onDestroy does
     * not cancel while status is SAVING. Success sets SAVED and broadcasts PLAYLIST_SAVED. A null
     * playlist, a null or empty filename, or an IOException sets ERROR_SAVING and sends an error
     * broadcast with the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Try to save the playlist to a file
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns so that the error path below runs only on invalid input or a failed
                // save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every error broadcast carries the current status name, so callers call setStatus first;
     * receivers tell the failure apart by that STATUS extra. The filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        local.setAction("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.ERROR");
        // Receivers must list CATEGORY_DEFAULT in their filters, because an intent matches only
        // when the filter contains each of its categories.
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            local.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            local.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(local);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent local = new Intent();
        local.setAction("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_SAVED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(local);
    }

    /**
     * The name is passed to IntentService for its worker thread. UNKNOWN is set only in memory
     * here; nothing is persisted until the first setStatus.
     */
    public Audio524598_PlaylistManager() {
        super("Audio524598_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before it delivers any intent, so broadcastManager is ready
        // for every onHandleIntent call.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so teardown does not cancel a save in
        // progress; otherwise a running or pending loader is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME");
                // With no max-age extra the limit is one day; createLoadIntent always sends 0,
                // which accepts a copy of any age.
                long maxAgeMillis = intent.getLongExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns and wins over any playlist that
                // was loaded; a cancelled expander from an earlier request on this instance also
                // counts.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    Intent local = new Intent();
                    local.setAction("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that receivers calling getCurrentPlaylist see
                    // the new playlist.
                    currentPlaylist = loadedPlaylist;
                    local.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", filename);
                    local.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(local);
                    return;
                } else {
                    Intent local = new Intent();
                    local.setAction("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                    local.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.STATUS", this.status.name());
                    local.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(local);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on whatever playlist is current, so a load or
                // setCurrentPlaylist has to come first; otherwise the request ends at the
                // ERROR_EXPANDING branch below.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist;
                    String expandedPlaylistId = playlist.id;
                    // Each missing resource id becomes 0; all four are read with getStringArray,
                    // so each must name a string-array resource.
                    int filesResId = intent.getIntExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePlaylistFilename = intent.getStringExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a missing (null) filename still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean doSave = !"".equals(savePlaylistFilename) && intent.getBooleanExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so that onStartCommand or onDestroy can cancel the
                            // build while it runs.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrs = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                // Carries over the current playlist's id, title, creator, image,
                                // annotation and info; the new tracks come from the four resource
                                // arrays.
                                builder.creator = playlist.creator;
                                builder.image = playlist.image;
                                builder.annotation = playlist.annotation;
                                builder.info = playlist.info;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypeStrs).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during the build wins over a built playlist and is reported with
                    // the original playlist id.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent local = new Intent();
                            local.setAction("id.norlavan.lagusundasedih.Audio524598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            local.putExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(local);
                        }
                        // Saving runs after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                        return;
                    }
                }
                // Reached only when no current playlist exists.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME"));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // A cancel needs no work here, because onStartCommand has already acted on it.
                return;
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the change as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(PREF_STATUS, playlistStatus);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The preferences file name must match the
     * one in saveStatus. A stored name with no matching PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("id.norlavan.lagusundasedih.Audio524598.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every request and broadcast action in this class starts with this string; the extra keys do
     * not, because they lack the Audio524598 segment.
     */
    public static String getActionPrefix() {
        return "id.norlavan.lagusundasedih.Audio524598.PlaylistManager.";
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("id.norlavan.lagusundasedih.Audio524598.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * May return null before any load, expand or setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the answer is the last status written even when the service
     * is not running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
}
