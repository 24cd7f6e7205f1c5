/*
 * Commands arrive as start intents through onStartCommand; bound pages also call its getters and
 * setters directly, and the playlist managers hand over loaded lists through the static calls,
 * which are moved onto the main thread. playCurrent builds a fresh MediaPlayer per track and
 * prepares it asynchronously, onPrepared starts it, and onCompletion or onError decide what
 * follows. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it.
 */
package id.norlavan.lagusundasedih;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays a page's playlist with MediaPlayer (assets from the playlist's audio folder,
 * remote files from the offline cache or by URL, live streams by URL) and goes on by the repeat and shuffle modes. Pages bind to
 * it and start it with its actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * In Playing and Paused the player field is set, which the pause action, getPosition,
     * getDuration and seekTo rely on.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PLAY = "id.norlavan.lagusundasedih.audio.action.PLAY";
    private static final String ACTION_PAUSE = "id.norlavan.lagusundasedih.audio.action.PAUSE";
    private static final String ACTION_STOP = "id.norlavan.lagusundasedih.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "id.norlavan.lagusundasedih.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "id.norlavan.lagusundasedih.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "id.norlavan.lagusundasedih.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "id.norlavan.lagusundasedih.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "id.norlavan.lagusundasedih.extra.PLAYLIST_LOAD_INTENT";

    /** The running service, which the playlist managers reach through the static calls. */
    private static AudioService instance;

    /** The track that plays once the awaited playlist arrives through onPlaylistLoaded. */
    public int startIndex;
    /**
     * Cleared whenever an awaited playlist is taken, whether or not that list started playing.
     */
    private boolean autoPlay;
    /** Id of the playlist a download-and-play PLAY had loaded. */
    private String awaitedPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Recomputed by setDataSource for each track.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Only the service that is still registered clears the field, so a newer instance's
        // registration is not wiped.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /** START only binds or starts the service; nothing plays. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while Preparing is ignored; the track still starts once it is prepared.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The track changes only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays the TRACK_INDEX track, or resumes it when it is the paused one. A PLAY for another
     * playlist (download and play) sends its PLAYLIST_LOAD_INTENT and plays once that list arrives.
     */
    private void play(Intent intent) {
        // Without TRACK_INDEX the index is -1; the current index changes only when hasIndex
        // accepts the given one.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: with list a loaded, PLAY for list b at index 3 records b as awaited with start
        // index 3, sends its load intent and returns; playback waits for takePlaylist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            startIndex = index;
            autoPlay = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (playlist.hasIndex(index)) {
            playlist.setCurrentIndex(index);
        }
        // Resuming keeps the position only for the same track in Paused; every other case starts
        // the track over.
        if (state == PlayerState.Paused && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            playCurrent();
        }
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The old player is released before a new one is made, so at most one exists at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Pages hear of the new track and its title before the Preparing state.
        broadcast(new Intent("id.norlavan.lagusundasedih.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("id.norlavan.lagusundasedih.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("id.norlavan.lagusundasedih.extra.NOW_PLAYING_TEXT", item.title));
        setState(PlayerState.Preparing);
        try {
            setDataSource(item);
            // Preparation runs asynchronously; onPrepared starts playback and onError reports
            // failure.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * An asset through its file descriptor, a track the offline cache holds from its file; anything
     * else streams from its URL.
     */
    private void setDataSource(AudioItem item) throws IOException {
        // When nothing is registered under audio_cache.dat, every track that is not an asset
        // streams from its URL.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        streaming = false;
        if (item.isAsset()) {
            // Asset names are relative to the playlist's audio folder.
            AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // Closed even when setDataSource throws.
                fd.close();
            }
        } else if (cache != null && cache.isCached(item.uri)) {
            // A cached remote track plays from its local file, so streaming stays false.
            player.setDataSource(cache.getPath(item.uri));
        } else {
            streaming = true;
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** Goes on by the modes: OFF stops after the last track, ONE_TRACK repeats, ALL_TRACKS wraps. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // advance decides from the repeat and shuffle modes whether another track follows; when it
        // reports none, the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on to the next track.
        return true;
    }

    /** Stopped first, so the page keeps the error message as its status text. */
    private void fail() {
        // Unlike stop, the service is not stopped here, so it keeps its playlist and current
        // track.
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent("id.norlavan.lagusundasedih.broadcast.ERROR").putExtra(
                "id.norlavan.lagusundasedih.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, currentItem.title)));
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        // stopSelf ends the service only once no page is bound to it.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the player state too, so code holding only the playlist can
            // read it.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always STREAM's ordinal, whatever the track's source.
        broadcast(new Intent("id.norlavan.lagusundasedih.broadcast.STATE_CHANGED")
                .putExtra("id.norlavan.lagusundasedih.extra.STATE", newState.name())
                .putExtra("id.norlavan.lagusundasedih.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        // A receiver's filter must list CATEGORY_DEFAULT, since every category an intent carries
        // has to be in the filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Called by the playlist managers on their worker thread with the list they loaded. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist managers on their worker thread with the list they expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** On the main thread, the running service takes the list if it plays or awaits one of that id. */
    private static void handOver(final Playlist newPlaylist) {
        // Posting to the main looper keeps player and playlist changes on the main thread;
        // instance is read when the post runs, so a list arriving after onDestroy is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && newPlaylist != null) {
                    instance.takePlaylist(newPlaylist);
                }
            }
        });
    }

    /** The awaited list plays from startIndex; a new version of the list that plays keeps its track. */
    private void takePlaylist(Playlist newPlaylist) {
        // autoPlay is cleared after an awaited list arrives, so only the first matching hand-over
        // can start playback; a list that is neither awaited nor the same playlist is ignored.
        if (newPlaylist.id != null && newPlaylist.id.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            playlist = newPlaylist;
            if (autoPlay && playlist.hasIndex(startIndex)) {
                playlist.setCurrentIndex(startIndex);
                playCurrent();
            }
            autoPlay = false;
        } else if (newPlaylist.isSamePlaylist(playlist)) {
            // Example: the current track's URI sits at index 2 in the old list and at 4 in the new
            // one, so the new list continues at 4; a URI the new list lacks leaves the new list's
            // own index.
            int index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
            if (newPlaylist.hasIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list directly, without takePlaylist's awaited or same-list checks and without
     * touching the track that plays.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track that plays, or played last. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Whether handing over a playlist may still start the awaited track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the track comes by URL rather than from the app's assets. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is loaded in the player. */
    public boolean hasTrack() {
        // False while Stopped, even when a track was loaded before.
        return currentItem != null && state != PlayerState.Stopped;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /** In ms; -1 when no track is loaded. */
    public int getPosition() {
        // player is set in Playing and Paused, so it is read only then.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown: no track loaded, or a live stream. */
    public int getDuration() {
        return (isPlaying() || isPaused()) && !currentItem.source.isLive() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            // Only a playing or paused track can seek; pages are told the requested position.
            player.seekTo(position);
            broadcast(new Intent("id.norlavan.lagusundasedih.broadcast.POSITION_CHANGED")
                    .putExtra("id.norlavan.lagusundasedih.extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode has no
        // effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getStartAction() {
        // Pages build their command intents from these getters; the start action is PLAY.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
