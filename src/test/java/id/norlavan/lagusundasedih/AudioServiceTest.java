/*
 * Exercises AudioService through the intents and the binder that the pages use, with Robolectric's
 * MediaPlayer shadow standing in for playback. setUp makes every data source report a 1000 ms
 * track prepared in 100 ms and records each source handed to a player. It also logs each
 * broadcast's last word with its state or now-playing text, then starts and binds the service and
 * gives it a list built from the Audio524598 resources. send delivers one action intent and runs
 * the tasks due now, while idleFor advances the clock so that preparation and track ends fire.
 * played maps the recorded sources back to track titles, so the assertions read as the order of
 * tracks played.
 */
package id.norlavan.lagusundasedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * AudioService driven by the intents the pages send, with Robolectric's MediaPlayer playing
 * every track for 1 s after 100 ms of preparation: transport, a cached copy, the end of a track by
 * the repeat and shuffle modes, and download-and-play of another page's list through its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "id.norlavan.lagusundasedih.";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Entries look like "STATE_CHANGED:Playing", or bare like "TRACK_CHANGED" when the broadcast
     * has no text.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Every source set on a player, in order, including a replay of the same track; played() reads
     * this list.
     */
    private final List<DataSource> sources = new ArrayList<DataSource>();
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's player knows each source by this name; an asset by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // The first argument is the duration and the second the preparation time, both in
            // milliseconds; the timings in the tests add these up.
            return new ShadowMediaPlayer.MediaInfo(1000, 100);
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state extra wins; only broadcasts without one fall back to the now-playing
                // text.
                String text = intent.getStringExtra(PREFIX + "extra.STATE");
                if (text == null) {
                    text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
                }
                broadcasts.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (text != null ? ":" + text : ""));
            }
        }, filter);

        // The page binds with START, then hands its list to the service through the binder.
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // START has to reach onStartCommand before the bind, as it does when a page binds with it.
        controller.startCommand(0, ++startId);
        // The binder exposes the service through serviceRef; tests then call it directly as well
        // as through intents.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio524598_track_files,
                R.array.Audio524598_track_titles, R.array.Audio524598_track_descriptions, R.array.Audio524598_track_types);
        // The id is set on the builder before build(), so the list carries it.
        builder.playlistId = "Audio524598";
        playlist = builder.build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // Actions that need no track get -1 for the index.
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, ++startId);
        // idleFor(0) runs only the tasks due now, so the 100 ms preparation has not ended when
        // send returns; that is why the first assertion ends with Preparing.
        idleFor(0);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The names of the tracks played, in order, from the sources given to MediaPlayer. */
    private List<String> played() throws IOException {
        List<String> names = new ArrayList<String>();
        for (DataSource source : sources) {
            // "?" marks a source that matches no track in the list.
            String name = "?";
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                // Asset tracks are compared through an asset descriptor and the others by URI;
                // when several tracks match, the last title wins.
                if (source.equals(item.isAsset() ? assetSource(item.uri) : DataSource.toDataSource(item.uri))) {
                    name = item.title;
                }
            }
            names.add(name);
        }
        return names;
    }

    private DataSource assetSource(String file) throws IOException {
        // Tracks flagged as assets live under the assets' audio/ folder.
        AssetFileDescriptor fd = app.getAssets().openFd("audio/" + file);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Test
    public void playPauseResumeNextAndPrevious() throws IOException {
        send(service.getStartAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Tone A", "STATE_CHANGED:Preparing"), broadcasts);
        // After the 100 ms preparation, Playing follows as the fourth broadcast.
        idleFor(100);
        assertEquals("STATE_CHANGED:Playing", broadcasts.get(3));
        assertEquals("Tone A", service.getTrackTitle());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertEquals("STATE_CHANGED:Paused", broadcasts.get(4));
        // Play on the paused track resumes it.
        send(service.getStartAction(), 0);
        assertEquals("STATE_CHANGED:Playing", broadcasts.get(5));

        // Two nexts from Tone A go to the remote track; after its preparation, isStreaming reports
        // the remote source.
        send(service.getNextAction(), -1);
        send(service.getNextAction(), -1);
        idleFor(100);
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        // Resuming a paused track sets no new source, so Tone A appears once before the nexts and
        // the previous.
        assertEquals(Arrays.asList("Tone A", "Tone B", "Remote tone E", "Tone B"), played());
        // The text is second from last because a Preparing state broadcast follows it.
        assertEquals("NOW_PLAYING_TEXT_CHANGED:Tone B", broadcasts.get(broadcasts.size() - 2));

        send(service.getStopAction(), -1);
        assertEquals("STATE_CHANGED:Stopped", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aRemoteTrackTheCacheHoldsPlaysFromItsFile() {
        String uri = playlist.getItem(2).uri;
        // A hand-built cache that marks the remote track as downloaded to a local path.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(uri, "/cache/remote_e.ogg");
        cache.setDownloaded(uri, true);
        // Registered under the key the service looks up, so its next start finds the cached copy.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            send(service.getStartAction(), 2);
        } finally {
            // Cleared in finally so that a failed send cannot leave the cache for later tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
        // The player got the cached file's path instead of the remote URI, so nothing streams.
        assertEquals(DataSource.toDataSource("/cache/remote_e.ogg"), sources.get(0));
        assertFalse(service.isStreaming());
    }

    @Test
    public void atATracksEndItGoesOnByTheRepeatMode() throws IOException {
        // OFF: on to the next track, and stops after the last.
        send(service.getStartAction(), 2);
        // 100 + 1000 covers track 2's preparation and play, then 100 + 1000 covers track 3; with
        // repeat off, the end of the last track stops the player.
        idleFor(100 + 1000 + 100 + 1000);
        assertEquals(Arrays.asList("Remote tone E", "Live tone"), played());
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getStartAction(), 1);
        // ONE_TRACK: after Tone B's 1100 ms, the same track is set again, so it appears twice.
        idleFor(100 + 1000 + 100);
        assertEquals(Arrays.asList("Remote tone E", "Live tone", "Tone B", "Tone B"), played());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getStartAction(), 3);
        // ALL_TRACKS: starting at the last index, 3, the end of the track wraps to index 0, Tone
        // A.
        idleFor(100 + 1000 + 100);
        assertEquals(Arrays.asList("Remote tone E", "Live tone", "Tone B", "Tone B", "Live tone", "Tone A"), played());
    }

    @Test
    public void shuffledListPlaysEveryTrackOnceBeforeWrapping() throws IOException {
        // As the page's shuffle button does.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() is called after setting the mode, as the page's button does, so the list has a
        // shuffled order before play starts.
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getStartAction(), 0);
        // Each track takes 1100 ms, so by 5 × 1100 + 50 = 5550 ms six sources are set: at 0, 1100,
        // 2200, 3300, 4400 and 5500 ms.
        idleFor(5 * 1100 + 50);
        List<String> played = played();
        assertEquals("Tone A", played.get(0));
        assertEquals(new HashSet<String>(Arrays.asList("Tone A", "Tone B", "Remote tone E", "Live tone")),
                new HashSet<String>(played.subList(0, 4)));
        // After all four tracks play once, the wrap repeats the same shuffled order, so the fifth
        // and sixth equal the first and second.
        assertEquals(played.subList(0, 2), played.subList(4, 6));
    }

    @Test
    public void downloadAndPlayLoadsTheOtherPagesListAndPlaysItsTrack() throws Exception {
        // Audio524599's list saved by its manager, as the page does after expanding it.
        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio524598_track_files,
                R.array.Audio524598_track_titles, R.array.Audio524598_track_descriptions, R.array.Audio524598_track_types);
        // Same resources under the id Audio524599, so the service must swap lists to play it.
        builder.playlistId = "Audio524599";
        Audio524599_PlaylistManager.setCurrentPlaylist(builder.build());
        ServiceController<Audio524599_PlaylistManager> manager = Robolectric.buildService(Audio524599_PlaylistManager.class).create();
        // onHandleIntent is called directly, so the save runs on the test thread and the file
        // exists before the play intent.
        manager.get().onHandleIntent(new Intent(PREFIX + "Audio524599.PlaylistManager.action.SAVE")
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio524599_playlist.json"));

        // The page's PendingIntent, sent by the cache service once the download is done.
        Intent load = Audio524599_PlaylistManager.createLoadIntent(app, "Audio524599_playlist.json");
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 2)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio524599")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(play).startCommand(0, ++startId);
        // Nothing is broadcast yet, because the service first has to get the other page's list
        // loaded.
        assertEquals(0, broadcasts.size());

        // The service fired the PendingIntent, and Robolectric records it as a started service;
        // handing that intent to the manager performs the load.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        manager.get().onHandleIntent(started);
        // 100 ms covers the preparation of the track once the loaded list reaches the service.
        idleFor(100);
        assertEquals("Audio524599", service.getPlaylist().id);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Remote tone E", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), broadcasts);
        assertEquals(DataSource.toDataSource("http://localhost:8642/remote_e.ogg"), sources.get(0));
    }
}
