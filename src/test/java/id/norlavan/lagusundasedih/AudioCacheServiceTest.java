/*
 * Drives AudioCacheService through the same action intents and public calls the pages use, against
 * a MediaHost that serves files written into a temporary folder. setUp writes those files, starts
 * the host, registers a receiver that records the last word of each AudioCache broadcast, and
 * creates the service. Each test first makes a cache current with useCache, then issues downloads,
 * deletes, saves or loads. runUntil plays the system's part: it hands every started-service intent
 * to one controller per class and idles the main looper so local broadcasts arrive, until a
 * condition holds or ten seconds pass. tearDown destroys the service and clears both static cache
 * registrations, so no cache carries into the next test.
 */
package id.norlavan.lagusundasedih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * AudioCacheService as the pages use it, with its workers run as the system runs started services
 * (IntentServices handle their intents on their own worker threads) and the media host serving a
 * temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, extra and broadcast names all begin with this prefix; command and the receiver's
     * filter build their names from it.
     */
    private static final String PREFIX = "id.norlavan.lagusundasedih.";
    /**
     * Two cache keys, which are also the names of their saved files; switching between them shows
     * saving on switch and merging.
     */
    private static final String CURRENT = "audio_cache.dat", PAGE = "Audio524599_cache.dat";
    /**
     * Filled in setUp with (byte)(i * 7) so the downloaded copy can be compared byte for byte; for
     * example, index 40 holds 280, which wraps to 24.
     */
    private static final byte[] SONG = new byte[30000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaHost host;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Keyed by component class name, so every intent to the same service class reaches one
     * instance, as the system keeps one instance per started service.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * One counter shared by the cache service and all workers, so every startCommand gets a fresh
     * start id.
     */
    private int startId;
    /** The last words of the service's own broadcasts, in order. */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cuts the prefix plus "AudioCache.broadcast.", so an action ending in ".SAVED" is
            // recorded as "SAVED".
            broadcasts.add(intent.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i * 7);
        }
        // song.ogg and live.ogg carry the audio bytes, while page.html is an HTML answer that a
        // download must reject.
        Files.write(folder.newFile("song.ogg").toPath(), SONG);
        Files.write(folder.newFile("page.html").toPath(), "<html>moved</html>".getBytes("UTF-8"));
        Files.write(folder.newFile("live.ogg").toPath(), SONG);
        host = new MediaHost(folder.getRoot(), 0);
        // start returns the port the host listens on, and every test URI is built under this base.
        base = "http://localhost:" + host.start() + "/";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // A filter rejects any intent that carries a category the filter does not list, so the
        // default category is added to let the service's broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        host.stop();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The cache registry is static and outlives the service instance, so registering null
        // clears it for the next test.
        AudioCacheService.registerCache(CURRENT, null);
        AudioCacheService.registerCache(PAGE, null);
    }

    private void startCacheService() {
        // Only created, never started, so each test decides which commands reach onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Plays the system until done: each started intent goes to onStartCommand of its service (one
     * instance per class), and the main looper delivers the local broadcasts.
     */
    @SuppressWarnings("unchecked")
    private void runUntil(Callable<Boolean> done) throws Exception {
        // A ten-second deadline, checked on every pass, so a broadcast that never comes fails the
        // test instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            // Drains every queued started service before idling, including intents that an earlier
            // startCommand in the same pass just queued.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> worker = workers.get(name);
                if (worker == null) {
                    // A worker is built with the first intent seen for its class and created once;
                    // later intents reuse it.
                    worker = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                    workers.put(name, worker);
                }
                worker.withIntent(intent).startCommand(0, ++startId);
            }
            // Workers post their broadcasts from their own threads to the main looper, so idling
            // here delivers them, and the sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Makes key the current cache and waits for its load to end (no file yet: an ERROR). */
    private void useCache(final String key) throws Exception {
        // Cleared first so that the first broadcast after the switch ends the wait; with no cache
        // file yet, that broadcast is ERROR.
        broadcasts.clear();
        service.setCurrentCache(key);
        runUntil(() -> !broadcasts.isEmpty());
    }

    private void downloadSong(final String uri) throws Exception {
        command("DOWNLOAD", "FROM_URI", uri);
        // Waits both for the URI to be cached and for SAVED, so the cache file has been written
        // before the test goes on.
        runUntil(() -> service.isCached(uri) && broadcasts.contains("SAVED"));
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
        useCache(CURRENT);
        final String uri = base + "song.ogg";
        downloadSong(uri);
        final File file = new File(service.getCachePath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // The cached copy lands in the cache directory, named after the last path segment of the
        // URI.
        assertEquals(new File(service.getCacheDirectory(), "song.ogg"), file);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // A second download of the cached file starts none, and the notification stays down
        assertTrue(shadowOf(service).isForegroundStopped());
        // Downloading an already cached URI still returns true, but starts no worker, so the
        // foreground notification stays stopped.
        assertTrue(service.download(uri, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());

        command("DELETE", "FROM_URI", uri);
        runUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After deletion the item stays known to the cache but returns to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        useCache(CURRENT);
        final String uri = base + "page.html";
        // Cleared so that broadcasts left from useCache cannot be mistaken for the outcome of this
        // download.
        broadcasts.clear();
        command("DOWNLOAD", "FROM_URI", uri);
        runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.ERROR);
        assertFalse(service.isCached(uri));
        // The rejected HTML answer leaves no file at the cache path.
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        useCache(CURRENT);
        final String uri = base + "live";
        // Called directly rather than through an intent; the worker it starts is delivered by
        // runUntil below.
        service.download(uri, false, false, null);
        // The downloader's progress reaches the download notification as a byte count
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for DOWNLOADING and for a positive progress count, so the cancel reaches a
        // transfer that is running rather than one still queued.
        runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        service.cancelDownload(uri);
        runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void savedCacheIsLoadedBackByANewService() throws Exception {
        useCache(CURRENT);
        final String uri = base + "song.ogg";
        downloadSong(uri);
        broadcasts.clear();
        command("SAVE_CACHE", "FILENAME", CURRENT);
        runUntil(() -> broadcasts.contains("SAVED"));
        // Destroying the service and clearing the registration forces the new service to rebuild
        // the cache from the saved file alone.
        controller.destroy();
        AudioCacheService.registerCache(CURRENT, null);

        startCacheService();
        command("LOAD_CACHE", "FILENAME", CURRENT);
        // LOAD_CACHE registers the cache only once the load ends, so waiting on the registry is
        // the signal that it has finished.
        runUntil(() -> AudioCacheService.getCache(CURRENT) != null);
        service.setCurrentCache(CURRENT);
        assertTrue(service.isCached(uri));
        assertEquals(new File(service.getCacheDirectory(), "song.ogg").getPath(), service.getCachePath(uri));
    }

    @Test
    public void loadAndMergeFoldsThePageCacheIntoTheCurrentOne() throws Exception {
        useCache(PAGE);
        final String uri = base + "song.ogg";
        downloadSong(uri);
        // Switching saves the page's cache file; the new current cache has no file yet
        useCache(CURRENT);
        // The SAVED awaited here is the one written when PAGE stops being current.
        runUntil(() -> broadcasts.contains("SAVED"));
        assertFalse(service.isCached(uri));

        broadcasts.clear();
        service.loadAndMerge(PAGE);
        // Waits for LOADED and for the page's cache file to be gone, since the merge removes that
        // file once it has been folded in.
        runUntil(() -> broadcasts.contains("LOADED") && !app.getFileStreamPath(PAGE).exists());
        assertTrue(service.isCached(uri));
        // After the merge, the page's cache is also dropped from the static registry.
        assertNull(AudioCacheService.getCache(PAGE));
    }

    @Test
    public void downloadForACacheNoLongerCurrentGoesThroughTheUpdater() throws Exception {
        useCache(PAGE);
        final String uri = base + "song.ogg";
        service.download(uri, false, false, null);
        // The page's cache stops being current before the download runs
        broadcasts.clear();
        // The switch happens before runUntil delivers the download, so the worker runs while
        // CURRENT is the current cache.
        service.setCurrentCache(CURRENT);
        runUntil(() -> broadcasts.contains("DOWNLOADED"));
        // The finished download was recorded in PAGE's cache, not in CURRENT.
        assertFalse(service.isCached(uri));

        // Clearing the registration makes the switch load PAGE from its file, which shows that the
        // download reached that file.
        AudioCacheService.registerCache(PAGE, null);
        broadcasts.clear();
        service.setCurrentCache(PAGE);
        runUntil(() -> broadcasts.contains("LOADED"));
        assertTrue(service.isCached(uri));
        assertTrue(new File(service.getCachePath(uri)).exists());
    }
}
