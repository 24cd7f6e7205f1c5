/*
 * Tests the three track-info lookups, each an InfoTask that reports to callback. Each test
 * executes a task, waits for its background part with get, then idles the main looper so the
 * result reaches callback, which appends it to results; finish checks that exactly one arrived.
 * The live-stream test reads a status page from a MediaHost. The other lookup tests get their page
 * from a one-request server whose answer the test can hold back. The tag tests register metadata
 * with ShadowMediaMetadataRetriever, keyed by URL or asset data source, instead of serving real
 * files.
 */
package id.norlavan.lagusundasedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The track-info lookups: a live stream's /7.html status, a remote file's and an asset's tags, cancel. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Filled by callback; finish removes one result each time, so a second result or none at all
     * fails the assert there.
     */
    private final List<TrackMetadata> results = new ArrayList<>();
    private final TrackCallback callback = new TrackCallback() {
        @Override
        public void onTrackInfoReady(TrackMetadata result) {
            results.add(result);
        }
    };
    /**
     * Set only by the test that needs the live stream; the others leave it null and stopHost skips
     * it.
     */
    private MediaHost host;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    /** Waits for the background part, then runs the main thread's part. */
    private TrackMetadata finish(InfoTask<?> task) throws Exception {
        // Rethrows a failure of the background part and gives up after 10 s; the result is taken
        // from callback, not from what get returns.
        task.get(10, TimeUnit.SECONDS);
        // Runs what the task posted to the main thread, which is where callback is expected to be
        // called.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void liveStreamShowsItsStatusLine() throws Exception {
        // Port 0 lets the host pick a free port, which start returns.
        host = new MediaHost(new File("stubs/media"), 0);
        int port = host.start();
        // one listener on the stream: its first byte means the host counted it
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:" + port + "/live").openConnection();
        InputStream stream = listener.getInputStream();
        assertTrue(stream.read() >= 0);

        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
        task.execute("http://localhost:" + port + "/live");
        TrackMetadata status = finish(task);
        // Closed only after the lookup, so the status page it read still counted this listener.
        listener.disconnect();

        // The host's line is 1,1,1,32,1,16,live: one current listener, stream up because live.ogg
        // exists, peak 1, maximum 32, one address, 2000 B/s × 8 / 1000 = 16 kbit/s, and the title
        // live from live.ogg without its extension.
        assertEquals("live", status.getNowPlaying());
        assertEquals(1, status.online);
        assertEquals(1, status.currentListeners);
        assertEquals(1, status.peakListeners);
        assertEquals(MediaHost.MAX_LISTENERS, status.maxListeners);
        assertEquals(1, status.uniqueListeners);
        assertEquals(16, status.bitrate);
    }

    /** Answers one request with the page once it is let go. */
    private static int answerOnce(final String page, final CountDownLatch asked, final CountDownLatch letGo) throws Exception {
        // A free port on loopback with a backlog of 1, since one request is expected.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Closing the server after the single accept means a second request is refused.
                try (ServerSocket s = server; Socket socket = s.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    String line;
                    // The request ends at its first empty line, after the headers.
                    do {
                        line = in.readLine();
                    } while (line != null && line.length() > 0);
                    // asked tells the test the request has arrived; letGo holds the answer back
                    // until the test allows it.
                    asked.countDown();
                    letGo.await();
                    // HTTP/1.0 with no Content-Length, so closing the socket marks the end of the
                    // page.
                    socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + page)
                            .getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // the test failed already
                }
            }
        });
        // Daemon, so a thread still stuck in accept or await cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    @Test
    public void pageThatIsNotAStatusLineGivesEmpty() throws Exception {
        // A letGo of count 0 releases the answer at once. The page's text splits into three
        // comma-separated parts, not seven.
        int port = answerOnce("<html><body><h1>Radio, live, now</h1></body></html>", new CountDownLatch(1), new CountDownLatch(0));
        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
        task.execute("http://localhost:" + port + "/stream");
        // The task must give the very object empty() returns, not just an equal one.
        assertSame(TrackMetadata.empty(), finish(task));
    }

    @Test
    public void cancelledLookupNeverCallsBack() throws Exception {
        // A real background thread lets cancel happen while the lookup is blocked waiting for the
        // page, rather than after it has run.
        ExecutorService background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch letGo = new CountDownLatch(1);
        // A well-formed seven-field line, so no result can only come from the cancel, not from a
        // failed parse.
        int port = answerOnce("<html><body>1,1,1,32,1,16,Song</body></html>", asked, letGo);

        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
        task.execute("http://localhost:" + port + "/live");
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // the page's progress dialog is cancelled while the host is answering
        task.cancel(true);
        letGo.countDown();
        // The background part has ended and posted its outcome before idle runs the main thread's
        // part.
        background.shutdown();
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(results.isEmpty());
    }

    @Test
    public void fileTagsBecomeTheNowPlayingLine() throws Exception {
        // the host describes the remote file and the asset to the retriever
        String url = "http://localhost:" + MediaHost.configuredPort() + "/remote_e.ogg";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote E");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Media Host");
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.ogg");
        // Built from the same descriptor, offset and length the task will get from fd, so the
        // retriever finds this metadata.
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        StreamMetadataTask remote = new StreamMetadataTask(callback);
        remote.execute(url);
        // Artist and title are joined as "artist - title".
        assertEquals("Media Host - Remote E", finish(remote).getNowPlaying());

        AssetInfoTask assetTask = new AssetInfoTask(callback);
        assetTask.execute(fd);
        // Title, album and year are joined with " - " in that order; this asset has no artist.
        assertEquals("Tone A - Tones - 2024", finish(assetTask).getNowPlaying());

        // a file with no tags
        StreamMetadataTask untagged = new StreamMetadataTask(callback);
        // Nothing is registered for this URL, so the task reports empty().
        untagged.execute("http://localhost:" + MediaHost.configuredPort() + "/remote_f.ogg");
        assertSame(TrackMetadata.empty(), finish(untagged));
    }
}
