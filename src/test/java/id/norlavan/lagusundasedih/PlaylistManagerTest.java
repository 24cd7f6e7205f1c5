/*
 * Runs one set of tests against each page's playlist manager, chosen by the parameter, which gives
 * the action and broadcast prefix, the preferences name and the service class (loaded by
 * reflection). setUp registers a local receiver that records each broadcast as its name plus any
 * STATUS extra. It then creates the service and pauses its worker looper, so a queued intent runs
 * only when send idles it. Each test sends intents, then checks the recorded broadcasts, the
 * STATUS kept in shared preferences and the static current playlist, which it reads and sets
 * through reflection.
 */
package id.norlavan.lagusundasedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The three playlist managers, each driven by the intents the pages send: EXPAND (fetching the
 * page's .m3u list from the media host) with save-after, SAVE, LOAD by age, and CANCEL.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra key prefix is shared by all three managers, unlike the action and broadcast
     * prefixes, which carry the page name.
     */
    private static final String EXTRA = "id.norlavan.lagusundasedih.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row becomes the single constructor argument, and name = "{0}" labels each run with
        // that page name.
        return Arrays.asList(new Object[][] {{"Audio524598"}, {"Audio524599"}, {"Audio475695"}});
    }

    private final String page;
    private final String prefix;
    private final Class<? extends IntentService> managerClass;
    private Application app;
    private ServiceController<? extends IntentService> controller;
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Every startCommand gets a new, higher start id, so stopping the service after an earlier
     * intent does not end it while a later one is still queued.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String page) throws ClassNotFoundException {
        this.page = page;
        // For "Audio524599" this gives "id.norlavan.lagusundasedih.Audio524599.PlaylistManager.",
        // and actions and broadcasts append "action." or "broadcast." and a name.
        this.prefix = "id.norlavan.lagusundasedih." + page + ".PlaylistManager.";
        this.managerClass = (Class<? extends IntentService>) Class.forName("id.norlavan.lagusundasedih." + page + "_PlaylistManager");
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A filter matches an intent only if every category on the intent is in the filter, so
        // broadcasts tagged CATEGORY_DEFAULT would be dropped without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The prefix and "broadcast." are cut off, so a not-loaded broadcast whose status
                // is STALE is recorded as "PLAYLIST_NOT_LOADED:STALE", and one with no STATUS
                // extra as its bare name.
                broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? ":" + status : ""));
            }
        }, filter);
        // create() runs onCreate, which starts the worker looper that the next line pauses.
        controller = Robolectric.buildService(managerClass).create();
        // The worker runs each queued intent when the test idles it.
        shadowOf(worker()).pause();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** Plays the system: onStartCommand on the main thread, then the worker handles the intent. */
    private void send(Intent intent) {
        // startCommand only queues the intent on the paused worker. Idling the worker runs it, and
        // idling the main looper then delivers the local broadcasts, which are posted there.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(worker()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Looper worker() {
        try {
            // The worker looper is a private framework field, so if it cannot be found or read,
            // the test fails with an AssertionError.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(controller.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private String status() {
        // The preferences name is the prefix without its trailing dot. The result is null until
        // the manager first writes STATUS.
        return app.getSharedPreferences("id.norlavan.lagusundasedih." + page + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // Passing null to invoke means both accessors are static methods on the manager class.
        managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) managerClass.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private static String describe(Playlist playlist) {
        // The output is the playlist id followed by " | title uri source" for each item, so a
        // mismatch shows up as a readable string difference.
        StringBuilder text = new StringBuilder(playlist.id);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            text.append(" | ").append(item.title).append(' ').append(item.uri).append(' ').append(item.source);
        }
        return text.toString();
    }

    @Test
    public void expandWithSaveAfterThenLoadReadsItBack() throws Exception {
        ServiceController<AudioService> player = null;
        MediaHost host = new MediaHost(new File("stubs/media"), MediaHost.configuredPort());
        // The host is stopped in finally, which frees its port even when the expand throws.
        host.start();
        try {
            Playlist.Builder template = new Playlist.Builder(app);
            template.storageKey = "Audio524599/playlist_2";
            template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            template.playlistId = "Audio524599";
            // The template has no tracks, so every item in the expected list must come from the
            // expand.
            setCurrentPlaylist(template.build());
            // The player plays the list before it is expanded
            player = Robolectric.buildService(AudioService.class).create();
            // The player is given the same playlist before the expand. The final assertion shows
            // the player sees the expanded tracks.
            player.get().setPlaylist(currentPlaylist());
            send(intent("EXPAND", "playlist.json")
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio524599_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio524599_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio524599_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio524599_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        } finally {
            host.stop();
            if (player != null) {
                player.destroy();
            }
        }
        // The expected order is the two asset tones, then the two remote ones as listed (F before
        // E), then the live stream.
        String expanded = "Audio524599 | Tone C tone_c.ogg ASSET | Tone D tone_d.ogg ASSET"
                + " | Remote tone F http://localhost:8642/remote_f.ogg REMOTE"
                + " | Remote tone E http://localhost:8642/remote_e.ogg REMOTE"
                + " | Live tone http://localhost:8642/live LIVE";
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals("SAVED", status());
        assertEquals(expanded, describe(currentPlaylist()));
        assertEquals(expanded, describe(player.get().getPlaylist()));

        // Clearing the current playlist means the expected items can only come from reading
        // playlist.json. Without MAX_AGE_MILLISECS the load comes back FRESH.
        setCurrentPlaylist(null);
        send(intent("LOAD", "playlist.json"));
        // Index 2 follows the EXPANDED and SAVED broadcasts. A successful load carries no STATUS
        // extra.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(2));
        assertEquals("FRESH", status());
        assertEquals(expanded, describe(currentPlaylist()));
    }

    @Test
    public void savedPlaylistLoadsFreshOrStaleByAgeAndAMissingOrBrokenFileIsNotLoaded() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app).withResources(app, R.array.Audio524598_track_files,
                R.array.Audio524598_track_titles, R.array.Audio524598_track_descriptions, R.array.Audio524598_track_types);
        builder.playlistId = "Audio524598";
        Playlist playlist = builder.build();
        setCurrentPlaylist(playlist);
        // SAVE writes the current playlist to the named file and needs no other extras.
        send(intent("SAVE", "saved.json"));
        assertEquals("SAVED", status());

        // Older than a maximum age of 1 ms.
        Thread.sleep(5);
        // After sleeping 5 ms the file is at least 5 ms old, which is more than the 1 ms limit. It
        // is reported STALE, and assertSame shows the current playlist is not replaced.
        send(intent("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", status());
        assertSame(playlist, currentPlaylist());

        // A maximum age of 0 takes it however old it is.
        send(intent("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("FRESH", status());
        // This checks equal content, not the same object, because a new playlist is read from the
        // file.
        assertEquals(describe(playlist), describe(currentPlaylist()));

        send(intent("LOAD", "missing.json"));
        assertEquals("NOT_FOUND", status());

        // The file is written by name to the app's private files, and the ERROR_LOADING status
        // shows that the LOAD finds it and fails to parse it.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        send(intent("LOAD", "broken.json"));
        assertEquals("ERROR_LOADING", status());
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts);
    }

    @Test
    public void cancelDuringALoadOrAnExpandDropsIt() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.playlistId = "Audio524598";
        Playlist playlist = builder.build();
        setCurrentPlaylist(playlist);
        send(intent("SAVE", "saved.json"));
        // Only broadcasts sent after the save are counted from here on.
        broadcasts.clear();

        // The cancel reaches the service while the load waits on the worker.
        controller.withIntent(intent("LOAD", "saved.json")).startCommand(0, ++startId);
        send(new Intent(prefix + "action.CANCEL"));
        assertEquals("CANCELLED_LOADING", status());
        // This one error broadcast is all the cancelled load and the CANCEL intent produce
        // together.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), broadcasts);
        assertSame(playlist, currentPlaylist());

        // An expand that comes after the cancel is reported cancelled, once
        broadcasts.clear();
        // No media host runs here and the filename is null, so the single cancelled-expanding
        // broadcast is the only outcome the test allows.
        send(intent("EXPAND", null));
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), broadcasts);
    }
}
