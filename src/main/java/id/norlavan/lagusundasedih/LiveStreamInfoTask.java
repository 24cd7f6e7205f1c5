/*
 * Takes a stream URL and builds a status URL on the same protocol, host and port, then fetches it
 * in the background. The page is read as UTF-8 and its seven comma-separated fields are parsed
 * into TrackMetadata. Any I/O failure or unparsable page yields TrackMetadata.empty(), so a
 * failure reaches the callback as an empty result, never as an exception.
 */
package id.norlavan.lagusundasedih;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the /7.html page on the stream's host
 * and port holds one line, "current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate, song title".
 */
public class LiveStreamInfoTask extends InfoTask<String> {

    public LiveStreamInfoTask(TrackCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            // getPort is -1 when the stream URL names no port, and the URL constructor then uses
            // the protocol's default. The stream's own path and query are dropped.
            URL statusUrl = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast sends the status page only to browsers; others get the stream itself
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                return parseStatus(readPage(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return TrackMetadata.empty();
        }
    }

    /** A page that is not a status line gives TrackMetadata.empty(). */
    static TrackMetadata parseStatus(String page) {
        // The html tags are dropped and entities decoded; the title may itself hold commas
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // The split limit of 7 keeps commas inside the title: "5,1,10,100,4,128,A, B" gives the
        // title "A, B".
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            // The title is passed untrimmed, so it keeps the space that follows its comma. Only
            // the numeric fields are trimmed.
            TrackMetadata metadata = new TrackMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
