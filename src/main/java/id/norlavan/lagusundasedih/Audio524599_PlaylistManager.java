/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, which takes queued
 * intents one at a time. Each step records a PlaylistStatus both in the volatile field and in
 * private SharedPreferences, so other components can poll it through the static is... helpers.
 * Results go out as local broadcasts carrying the status name, file name or playlist ID. The
 * static currentPlaylist is shared with callers: a load or expansion replaces it, and a save
 * writes it. A CANCEL intent is acted on in onStartCommand on the main thread, not in the queue,
 * so it can reach a load or expansion already running.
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

public class Audio524599_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the persisted status, under the STATUS key.
     */
    private static final String PREFS_NAME = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager";
    private static final String ACTION_PREFIX = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.";

    /**
     * Intent actions this service accepts. Callers start the service with one of these, and
     * onHandleIntent dispatches on the action string.
     */
    private static final String ACTION_LOAD = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent to the front end. Receivers read EXTRA_STATUS, EXTRA_FILENAME
     * or EXTRA_PLAYLIST_ID from them.
     */
    private static final String ACTION_PLAYLIST_SAVED = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by the request intents and the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "id.norlavan.lagusundasedih.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "id.norlavan.lagusundasedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "id.norlavan.lagusundasedih.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "id.norlavan.lagusundasedih.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "id.norlavan.lagusundasedih.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "id.norlavan.lagusundasedih.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "id.norlavan.lagusundasedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "id.norlavan.lagusundasedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "id.norlavan.lagusundasedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key for the persisted status value inside the PREFS_NAME preferences.
     */
    private static final String STATUS = "STATUS";

    /**
     * Applies only when a LOAD intent has no max-age extra at all, giving a one-day freshness
     * window.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError reads it to report
     * which failure happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared with the static accessors and with code outside the service. It also
     * outlives a single service instance within the process.
     */
    private static Playlist currentPlaylist;

    public Audio524599_PlaylistManager() {

        super("Audio524599_PlaylistManager");
    }


    /**
     * Sets the max age to 0L, which turns off the staleness check in loadPlaylist, so a saved
     * playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent intent = new Intent( Audio524599_PlaylistManager.ACTION_LOAD, null, context,
                Audio524599_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, playlistFilename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }


    /**
     * Returns the loaded playlist, or null on cancel, failure, staleness or a missing file. Every
     * null path except cancellation leaves a matching status (ERROR_LOADING, STALE, NOT_FOUND) for
     * the caller to broadcast.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        playlistLoader = new Playlist.PlaylistLoader();

        if ( playlistLoader == null) return null;

        Playlist playlist = null;

        try {
            // The clock is read before load runs, so the elapsed time is measured from the start
            // of loading.
            long msElapsed, now = System.currentTimeMillis();

            playlistLoader.load( this, fileName );

            // A failed load records ERROR_LOADING. A cancelled load records nothing here, and
            // onHandleIntent then sets CANCELLED_LOADING.
            if ( playlistLoader.isFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
            if ( playlistLoader.isCancelled() ||
                                playlistLoader.isFailed() ) return null;

            // Compute the time difference between now and the time
            // when the playlist was saved. If a maximum age is given and
            // that time difference is out of range (including a negative
            // difference), don't use the loaded playlist, it's stale.

            msElapsed = now - playlistLoader.savedTimeMillis;

            // Example: maxAge 86,400,000 ms, saved 90,000,000 ms ago gives STALE. Saved 3,600,000
            // ms ago passes. A save time in the future makes msElapsed negative, which also counts
            // as stale.
            if ( maxAgeMillisecs > 0 &&
                (msElapsed < 0 || msElapsed > maxAgeMillisecs) ) {

                setStatus( PlaylistStatus.STALE );
                return null;
            }

            // FRESH is set and AudioService is told before onHandleIntent sends its broadcast, so
            // the player has the playlist by the time the front end hears about it.
            playlist = playlistLoader.getPlaylist(this);

            setStatus( PlaylistStatus.FRESH );

            // Hand the loaded playlist to the playback service.
            AudioService.onPlaylistLoaded( playlist );

        } catch ( FileNotFoundException notFoundException ) {
            // A missing file is reported as NOT_FOUND, apart from other I/O errors. The
            // FileNotFoundException catch has to come before IOException, because the first
            // matching catch wins.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch ( IOException ioException ) {
            ioException.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return playlist;
    }


    // Retrieve the current playlist status.

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        // Static reader used by the front end. It falls back to UNKNOWN when nothing has been
        // stored. valueOf throws if the stored string is not a PlaylistStatus name.
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME,
                                                        Context.MODE_PRIVATE );
        if (prefs == null) return defaultStatus;

        PlaylistStatus storedValue = defaultStatus;

        if ( prefs.contains( STATUS ) )
            storedValue = PlaylistStatus.valueOf(
                    prefs.getString( STATUS, defaultStatus.name() ));

        return storedValue;
    }


    public static String getActionPrefix() {
     return ACTION_PREFIX;
    }


    /**
     * Lets callers set the playlist that a later SAVE or EXPAND intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise the status goes SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ( playlist == null ||
             filename == null || "".equals( filename) ) {

            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );

        // The loader is built around the playlist for writing and stored in the field, so
        // onDestroy sees it. onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader( playlist );
        if (playlistLoader == null) return;

        try {
            playlistLoader.save( this, filename );

            setStatus( PlaylistStatus.SAVED );
            broadcastPlaylistSaved( filename );

        } catch (IOException e) {

            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }


        // Persist the current playlist status.

    private void setStatus(PlaylistStatus playlistStatus) {

        // The field and the preferences are updated together, so the worker's own checks and the
        // static readers agree.
        status = playlistStatus;
        saveStatus( STATUS, playlistStatus );
    }


    private void broadcastPlaylistSaved(String playlistFilename) {

        // Only the filename is attached. Receivers get no playlist ID for a save.
        Intent intent = new Intent(  );
        intent.setAction( ACTION_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, playlistFilename );
        localBroadcastManager.sendBroadcast( intent );
    }


    /**
     * commit writes synchronously, so a readStatus call that follows on any thread sees the new
     * value.
     */
    private void saveStatus(String keyName, PlaylistStatus playlistStatus) {

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME,
                                                        Context.MODE_PRIVATE );

        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null) return;

        editor.putString( keyName, playlistStatus.name());
        editor.commit();
    }


    /**
     * Either argument may be null and is then left out. The action is always ACTION_ERROR, and
     * receivers tell failures apart by EXTRA_STATUS.
     */
    private void broadcastError(String playlistFilename, String playlistID) {

        Intent intent = new Intent(  );
        intent.setAction( ACTION_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // Reads the status set just before this call, such as ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra( EXTRA_STATUS, status.name() );

        // Publish the playlist file name, if any.

        if ( playlistFilename != null )
            intent.putExtra( EXTRA_FILENAME, playlistFilename );

        // Publish the playlist ID, if any.

        if ( playlistID != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistID );

        localBroadcastManager.sendBroadcast( intent );
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These three checks read the persisted status rather than the instance field, so they work
     * from any ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {

        return readStatus( contextWrapper )
                        == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus( contextWrapper );

        return ( playlistStatus == PlaylistStatus.LOADING ||
                 playlistStatus == PlaylistStatus.EXPANDING );
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus playlistStatus = readStatus( contextWrapper );

        return ( playlistStatus == PlaylistStatus.SAVING ||
                 playlistStatus == PlaylistStatus.EXPANDING );
    }


    @Override
    public void onCreate() {

        super.onCreate();

        // Created here because onCreate runs before any intent is handled, and every broadcast
        // method depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }


    @Override
    public void onDestroy() {

        // A running save is not cancelled.
        if (status != PlaylistStatus.SAVING) {

            // Only a loader that is running or pending is marked cancelled. A finished loader
            // keeps its state.
            if ( playlistLoader != null &&
                ( playlistLoader.isRunning() ||
                  playlistLoader.isPending() ) )

                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

         // The expander is cancelled whatever the status is, unlike the loader.
         if ( playlistExpander != null &&
              ( playlistExpander.isRunning() ||
                playlistExpander.isPending() ) )

             playlistExpander.cancel();

       super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread, one intent at a time. Each action branch returns,
     * so one intent triggers at most one action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if ( null == intent ) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals( action )) {

            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus( PlaylistStatus.LOADING );

            final String fName = intent.getStringExtra( EXTRA_FILENAME );
            // A missing extra gives the one-day default. createLoadIntent always passes 0, which
            // disables the check.
            final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                                                              DEFAULT_MAX_AGE_MILLISECS );

            if ( fName == null || "".equals( fName) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( fName, null );
                return;
            }

            Playlist playlist = loadPlaylist( fName, maxAgeMillisecs );

            // Cancellation is tested after the load returns, so a CANCEL that arrives during
            // loading wins even if a playlist was read.
            if ( cancelled ||
                (playlistLoader != null && playlistLoader.isCancelled()) ||
                (playlistExpander != null && playlistExpander.isCancelled()) ) {

                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( fName, null );
                return;
            }

            if (playlist == null) {
                // Loading the playlist failed. Inform the front end about it.

                intent = new Intent(  );
                intent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                // The status is STALE, NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
                intent.putExtra( EXTRA_STATUS, status.name() );

                intent.putExtra( EXTRA_FILENAME, fName );

                localBroadcastManager.sendBroadcast( intent );
                return;
            }

            if (playlist != null) {

                // Broadcast playlist loaded successfully.

                intent = new Intent(  );
                intent.setAction( ACTION_PLAYLIST_LOADED );
                intent.addCategory( Intent.CATEGORY_DEFAULT );

                // currentPlaylist is assigned before the broadcast, so a receiver that calls
                // getCurrentPlaylist gets the new one.
                Audio524599_PlaylistManager.currentPlaylist = playlist;

                intent.putExtra( EXTRA_FILENAME, fName );
                intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );

                localBroadcastManager.sendBroadcast( intent );
            }

            return;
        }


        if (ACTION_EXPAND.equals( action ) ) {

            // Expansion needs a playlist already in currentPlaylist from a load or
            // setCurrentPlaylist. Otherwise it ends at once with ERROR_EXPANDING.
            setStatus( PlaylistStatus.EXPANDING );

            boolean saveAfterExpanding = false;
            String playlistID = null;
            Playlist expandedPlaylist = null;

            Playlist pl = Audio524599_PlaylistManager.currentPlaylist;

            if (pl == null) {

                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );
                return;
            }

            playlistID = pl.id;

            // Resource IDs of parallel string arrays. Missing extras default to 0.
            final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

            final String fName = intent.getStringExtra( EXTRA_FILENAME );

            // A null filename also passes this test. When saving is requested, savePlaylist then
            // rejects the null name with ERROR_SAVING.
            if ( !"".equals( fName ) &&
                 intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) )
                saveAfterExpanding = true;

            // A CANCEL that came before expansion starts ends the request without touching the
            // resources.
            if ( cancelled ) {

                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, pl.id );
                return;

            } else if (pl != null) {

                Resources resources = getResources();
                if ( null != resources ) {

                    // Create a new expander from the current playlist's ID and title.

                    playlistExpander = new Playlist.PlaylistBuilder( pl.id, pl.title );

                    if (playlistExpander != null) {

                        String[] files = resources.getStringArray( filesResId );
                        String[] titles = resources.getStringArray( titlesResId );
                        String[] descriptions = resources.getStringArray( descriptionsResId );
                        String[] types = resources.getStringArray( typesResId );

                        // Populate the playlistExpander with additional information from the current,
                        // populated playlist.

                        playlistExpander.currentTrackIndex = pl.currentTrackIndex;
                        // Playback position and modes are copied from the current playlist, so the
                        // expanded playlist resumes where the old one was.
                        playlistExpander.shuffleMode = pl.shuffleMode;
                        playlistExpander.repeatMode = pl.repeatMode;
                        playlistExpander.trackPosition = pl.trackPosition;

                        // The four arrays are handed to addTracks together in this order, and
                        // build produces the new playlist. build's result may be null, which ends
                        // in ERROR_EXPANDING below.
                        expandedPlaylist = playlistExpander.addTracks( files,
                                                                       titles,
                                                                       descriptions,
                                                                       types ).build();
                    }
                }
            }

            // A cancelled expansion is reported as such, whatever it returned.

            if (playlistExpander != null &&
               (playlistExpander.isCancelled()) ) {

                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, playlistID );
                return;
            }

            if (expandedPlaylist != null) {

                setStatus( PlaylistStatus.EXPANDED );
                // AudioService is told before currentPlaylist is replaced and before the
                // broadcast.
                AudioService.onPlaylistExpanded( expandedPlaylist );

                // Broadcast notification for expanded playlist.

                if (expandedPlaylist != null) {

                    intent = new Intent(  );
                    intent.setAction( ACTION_PLAYLIST_EXPANDED );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );

                    // After this, a SAVE intent or getCurrentPlaylist uses the expanded playlist.
                    Audio524599_PlaylistManager.currentPlaylist = expandedPlaylist;

                    intent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );

                    localBroadcastManager.sendBroadcast( intent );
                }

                // Save the expanded playlist, if requested.

                if (saveAfterExpanding) {
                    // Runs after the EXPANDED broadcast, so the status moves from EXPANDED through
                    // SAVING to SAVED or ERROR_SAVING.
                    savePlaylist( expandedPlaylist, fName );
                }

                return;
            }

            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistID );
            return;
        }


        if (ACTION_SAVE.equals( action )) {

            // savePlaylist sets the status again. A null currentPlaylist makes it report
            // ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );

            String fName = intent.getStringExtra( EXTRA_FILENAME );

            savePlaylist( currentPlaylist, fName );
            return;
        }


        // The intent still reaches this queue through super.onStartCommand, so it must be accepted
        // here as a no-op.
        if (ACTION_CANCEL.equals( action )) {

            // Cancellation is handled in onStartCommand.
            return;
        }
    }


    /**
     * Runs on the main thread before the intent is queued. This lets a CANCEL reach work that is
     * already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ( intent != null &&
             ACTION_CANCEL.equals( intent.getAction() ) ) {

            // The flag makes a LOAD or EXPAND still being handled end in its CANCELLED status. It
            // stays set for the rest of this service instance.
            cancelled = true;

            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // Asks the service to stop, and onDestroy then cancels the loader and expander again
            // if they are still active.
            stopSelf();
        }

        // Every intent is passed on, CANCEL included, so the IntentService queues it and
        // onHandleIntent receives it.
        return super.onStartCommand(intent, flags, startId);
    }
}
