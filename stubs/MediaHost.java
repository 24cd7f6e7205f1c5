/*
 * Stand-in for the remote media server that the pages' remote tracks come from, which can't be had
 * here. A small HTTP host: it serves the files of a folder (audio files and .m3u lists), a live
 * stream at /live that loops the folder's live.ogg at a fixed bitrate, and a SHOUTcast-style status
 * line at /7.html computed from its own live connections. It is not part of the app.
 *
 * Run: java stubs/MediaHost.java [folder] [port]   (folder stubs/media; port from the setting
 * -Dmediahost.port, 8642 by default, which the pages' data name as http://localhost:8642/...).
 * Tests use it directly: new MediaHost(folder, 0).start() returns the port it listens on.
 */
package id.norlavan.lagusundasedih;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaHost {
    static final int DEFAULT_PORT = 8642;
    static final int MAX_LISTENERS = 32;
    /** The live stream is sent at 2000 bytes a second, 16 kbit/s. */
    static final int LIVE_BYTES_PER_SECOND = 2000;
    static final String LIVE_FILE = "live.ogg";

    private final File folder;
    private final int port;
    private volatile ServerSocket server;
    private final AtomicInteger listeners = new AtomicInteger();
    private volatile int peakListeners;
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();

    public MediaHost(File folder, int port) {
        this.folder = folder;
        this.port = port;
    }

    /** The port setting: -Dmediahost.port, else 8642. */
    public static int configuredPort() {
        return Integer.getInteger("mediahost.port", DEFAULT_PORT);
    }

    /** Starts listening on localhost and returns the port. */
    public int start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (server != null && !server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }, "MediaHost-connection");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "MediaHost");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public void stop() {
        ServerSocket s = server;
        server = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void handle(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String header;
            do {
                header = in.readLine();
            } while (header != null && header.length() > 0);
            OutputStream out = socket.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length < 2 || !("GET".equals(parts[0]) || "HEAD".equals(parts[0]))) {
                respond(out, "400 Bad Request", "text/plain", "bad request".getBytes(StandardCharsets.US_ASCII), true);
                return;
            }
            boolean withBody = "GET".equals(parts[0]);
            String path = URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8");
            if ("/7.html".equals(path)) {
                respond(out, "200 OK", "text/html", statusPage().getBytes(StandardCharsets.UTF_8), withBody);
            } else if ("/live".equals(path)) {
                stream(socket, out, withBody);
            } else {
                File file = new File(folder, path).getCanonicalFile();
                if (!file.getPath().startsWith(folder.getCanonicalPath() + File.separator) || !file.isFile()) {
                    respond(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.US_ASCII), withBody);
                } else {
                    respond(out, "200 OK", contentType(file.getName()), readAll(file), withBody);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to close
            }
        }
    }

    /**
     * SHOUTcast's seven fields: current listeners, stream status (1 while the live file exists),
     * peak listeners, maximum listeners, unique listeners, bitrate in kbit/s, song title.
     */
    String statusPage() {
        File live = new File(folder, LIVE_FILE);
        // Unlike a SHOUTcast server, whose last field is the title of the song being played, this
        // stub always reports the live file's name without its extension.
        return "<html><body>" + listeners.get() + "," + (live.isFile() ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + listenerAddresses.size() + "," + (LIVE_BYTES_PER_SECOND * 8 / 1000) + ","
                + statusTitle(live) + "</body></html>";
    }

    /** Loops the live file to the client at the stream's bitrate until it disconnects. */
    private void stream(Socket socket, OutputStream out, boolean withBody) throws IOException {
        File live = new File(folder, LIVE_FILE);
        if (!live.isFile() || listeners.get() >= MAX_LISTENERS) {
            respond(out, "503 Service Unavailable", "text/plain", "stream unavailable".getBytes(StandardCharsets.US_ASCII), withBody);
            return;
        }
        // This stub answers with an HTTP/1.0 status line and sends no icy-metaint, so unlike a
        // SHOUTcast 1 server (ICY 200 OK) no title blocks are interleaved even when a client asks
        // for them with Icy-MetaData: 1.
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/ogg\r\nicy-name: " + statusTitle(live)
                + "\r\nicy-br: " + (LIVE_BYTES_PER_SECOND * 8 / 1000) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        if (!withBody) {
            return;
        }
        int now = listeners.incrementAndGet();
        listenerAddresses.add(socket.getInetAddress().getHostAddress());
        synchronized (this) {
            peakListeners = Math.max(peakListeners, now);
        }
        try {
            byte[] data = readAll(live);
            int offset = 0;
            while (server != null) {
                int n = Math.min(LIVE_BYTES_PER_SECOND / 4, data.length - offset);
                out.write(data, offset, n);
                out.flush();
                offset = (offset + n) % data.length;
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static String statusTitle(File live) {
        return live.getName().replaceFirst("\\.[^.]*$", "");
    }

    private static void respond(OutputStream out, String status, String type, byte[] body, boolean withBody) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".html")) return "text/html";
        if (lower.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        } finally {
            in.close();
        }
        return data;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "stubs/media");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : configuredPort();
        MediaHost host = new MediaHost(folder, port);
        System.out.println("Media host serving " + folder + " at http://localhost:" + host.start() + "/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
