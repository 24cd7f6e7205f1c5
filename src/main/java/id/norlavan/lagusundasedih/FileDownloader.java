/*
 * Each start intent names a source URI, a target path and a request timestamp. onHandleIntent
 * handles these one by one on the IntentService worker thread: it checks for a cancel, an existing
 * file, the HTTP status and the content type, and then streams the body into the file. Every
 * outcome goes out as a local broadcast whose action is the broadcast prefix plus DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, and it carries all of the request's extras.
 * Cancellation is shared through cancelTimes: onStartCommand records it on the main thread, and
 * the worker checks it before the download and after each read.
 */
package id.norlavan.lagusundasedih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI over HTTP to a file per intent, on its worker thread, and reports each step
 * through local broadcasts that carry the request's extras. A CANCEL intent stops the running
 * download of its URI and any queued one requested before it.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "id.norlavan.lagusundasedih.";
    private static final String CANCEL_ACTION = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    /**
     * A request needs the URI and path extras. The timestamp, Accept header, overwrite flag and
     * list of unacceptable types are optional.
     */
    private static final String URI_EXTRA = PREFIX + "extra.FROM_URI",
            PATH_EXTRA = PREFIX + "extra.TO_PATH",
            ACCEPT_HEADER_EXTRA = PREFIX + "extra.ACCEPT_HEADER",
            TIMESTAMP_EXTRA = PREFIX + "extra.TIMESTAMP",
            OVERWRITE_EXTRA = PREFIX + "extra.OVERWRITE",
            UNACCEPTABLE_MIME_TYPES_EXTRA = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES",
            PROGRESS_BYTES_EXTRA = PREFIX + "extra.PROGRESS_BYTES",
            TOTAL_BYTES_EXTRA = PREFIX + "extra.TOTAL_BYTES",
            ERROR_MESSAGE_EXTRA = PREFIX + "extra.ERROR_MESSAGE";

    // At most one PROGRESS broadcast per this many milliseconds
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * The time of the last CANCEL for each URI. Written on the main thread, read by the worker: a
     * download requested at or before that time is cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the download that
     * is running on the worker thread. The queued CANCEL then does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without a timestamp counts from now, so every download of that URI requested up
        // to this moment is cancelled.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            String uri = intent.getStringExtra(URI_EXTRA);
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(TIMESTAMP_EXTRA, System.currentTimeMillis()));
        }
        // Passing the CANCEL on keeps IntentService's queue and stop bookkeeping for it, and
        // onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Example: a cancel stamped 1000 cancels requests stamped 900 and 1000 but not 1100, so a
     * download requested again after the cancel still runs.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || CANCEL_ACTION.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(URI_EXTRA);
        String path = intent.getStringExtra(PATH_EXTRA);
        // A request without a timestamp counts as 0, so any recorded cancel of its URI cancels it.
        long timestamp = intent.getLongExtra(TIMESTAMP_EXTRA, 0);
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(path);
        // Without the overwrite extra, an existing file is left alone and reported as an error.
        if (file.exists() && !intent.getBooleanExtra(OVERWRITE_EXTRA, false)) {
            broadcastError(intent, "File exists: " + path);
            return;
        }
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, so it ends in the
            // ERROR broadcast.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(ACCEPT_HEADER_EXTRA);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Only 200 passes. Any other status, 204 and 206 included, becomes an ERROR carrying
            // its code and message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The type without parameters: "text/html; charset=utf-8" is "text/html"
            String type = connection.getContentType();
            // Because the type is lower-cased before contains, the unacceptable list must hold
            // lower-case entries to match.
            if (type != null)
                type = type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
            if ((type != null) && (unacceptable != null) && unacceptable.contains(type)) {
                broadcastError(intent, "Unacceptable content type " + type + ": " + uri);
                return;
            }
            // -1 when the server sends no length, as a live stream does
            long total = connection.getContentLength();
            // DOWNLOADING is sent only after the response has passed every check and before any
            // byte is read.
            broadcast("DOWNLOADING", intent);
            InputStream in = connection.getInputStream();
            // Opening the output truncates an existing file, which the overwrite check has
            // allowed.
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long bytes = 0, lastProgress = 0;
            int n;
            // Cancellation is checked after each read of up to 8192 bytes. A cancel therefore
            // takes effect at the next chunk, or once a blocked read returns.
            while ((n = in.read(buffer)) >= 0) {
                // A cancelled download leaves no partial file
                if (isCancelled(uri, timestamp)) {
                    out.close();
                    out = null;
                    file.delete();
                    broadcast("CANCELLED", intent);
                    return;
                }
                out.write(buffer, 0, n);
                bytes += n;
                long now = System.currentTimeMillis();
                // Since lastProgress starts at 0, the first chunk always sends PROGRESS. After
                // that, reads at 1000, 1300 and 1500 ms send PROGRESS at 1000 and 1500.
                if (now - lastProgress >= PROGRESS_INTERVAL) {
                    lastProgress = now;
                    Intent progress = broadcastIntent(BROADCAST_PREFIX + "PROGRESS", intent);
                    progress.putExtra(PROGRESS_BYTES_EXTRA, bytes);
                    progress.putExtra(TOTAL_BYTES_EXTRA, total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            out.close();
            out = null;
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // out is non-null only while the file is open. An error while writing, or a failing
            // final close, therefore closes it and removes the partial file, while a completed
            // file is kept.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException closeError) {
                    // closing errors are ignored
                }
                file.delete();
            }
            // The error message is the exception's toString, which is its class name and message.
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns for a bad status, an unacceptable
            // type or a cancel.
            if (connection != null)
                connection.disconnect();
        }
    }

    // A broadcast of the action, with every extra of the request; the cache workers send theirs so too
    static Intent broadcastIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        // IntentFilter matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The URI, path and timestamp are copied along with every other extra, so a receiver can
        // tell which request a broadcast belongs to.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(BROADCAST_PREFIX + name, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = broadcastIntent(BROADCAST_PREFIX + "ERROR", request);
        intent.putExtra(ERROR_MESSAGE_EXTRA, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
