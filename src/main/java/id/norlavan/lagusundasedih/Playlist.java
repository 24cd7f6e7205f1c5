/*
 * Keeps a page's tracks in a fixed list and moves a current index through it. advance and previous
 * both go through move, which walks either the list order or, in SHUFFLE mode, the order array
 * that shuffle makes; it wraps only under ALL_TRACKS. PlaylistBuilder fetches over HTTP, so it has
 * to run off the main thread, and PlaylistLoader writes to the app's private files. The current
 * index and trackPosition are plain fields shared with callers, and nothing here synchronizes
 * them.
 */
package id.norlavan.lagusundasedih;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A page's list of tracks with its current track and the shuffle and repeat modes that move it.
 * Builder makes the pages' template, PlaylistBuilder expands the resource arrays (fetching .m3u
 * lists) and PlaylistLoader keeps a playlist in a JSON file.
 */
public class Playlist {
    /** Asset tracks live in this folder of the app's assets. */
    static final String AUDIO_FOLDER = "audio";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the current track moves on: the next button, or the end of the track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum UpdatePolicy { AUTOMATIC }

    public String id;
    public String title;
    public String audioFolder = AUDIO_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 only when the list was built with no tracks. setCurrentIndex accepts any value, and
     * getItem then gives null for an index outside the list.
     */
    public int currentTrackIndex;
    /** Where the current track was left, in ms; kept with the playlist. */
    public int trackPosition;
    public String creator;
    public String image;
    public String annotation;
    public String info;

    /**
     * The list passed in is kept as it is, so changes made by its owner show here. A reshuffle
     * happens only once the size differs from the order array.
     */
    private final List<AudioItem> tracks;
    /** The play order in SHUFFLE mode (track indices), made by shuffle(). */
    private int[] order;

    /** The current track is the given index, or the first one when that index is not in the list. */
    Playlist(String id, String title, List<AudioItem> tracks, int currentTrackIndex) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
        // Example: index 5 in a list of 3 tracks becomes 0, and any index in an empty list becomes
        // -1.
        this.currentTrackIndex = hasIndex(currentTrackIndex) ? currentTrackIndex : (tracks.isEmpty() ? -1 : 0);
    }

    public int size() {
        return tracks.size();
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** Null when the index is not in the list. */
    public AudioItem getItem(int index) {
        return hasIndex(index) ? tracks.get(index) : null;
    }

    public String uriAt(int index) {
        // Unlike getItem, this throws IndexOutOfBoundsException for an index outside the list.
        return tracks.get(index).uri;
    }

    public int getCurrentIndex() {
        return currentTrackIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check, so a caller can set an index outside the list.
        this.currentTrackIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrackIndex);
    }

    /** True for the row of the current track. */
    public boolean isCurrentIndex(int index) {
        return hasIndex(index) && index == currentTrackIndex;
    }

    public int indexOf(AudioItem item) {
        // List.indexOf compares by equals and returns -1 when the item is absent.
        return tracks.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // When two tracks share a URI, the first one wins.
            if (tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Playlists with the same id are versions of the same list. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same list object. */
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameTracks(Playlist other) {
        // Comparing order first means two shuffled copies of one list differ unless their orders
        // match. Two unshuffled lists, both with a null order, pass this check.
        if (other == null || other.size() != size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matchesTrack(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Playlists are plain objects in memory, so one is always loaded. */
    public static boolean ensureLoaded() {
        return true;
    }

    /**
     * Makes a new random play order for SHUFFLE mode. The current track comes first, so the rest of
     * the list follows it.
     */
    public void shuffle() {
        // The current index is left out of the pool and then put first, so it stays at the front.
        // Example: tracks 0 to 3 with current 2 might give 2, 0, 3, 1. With no valid current
        // index, every track is shuffled.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentTrackIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest);
        if (hasIndex(currentTrackIndex)) {
            rest.add(0, currentTrackIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; past the
     * last track only ALL_TRACKS wraps to the first. False when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        // Under ONE_TRACK a completed track stays put and true is returned so that it plays again.
        // The next button, MANUAL, still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && hasIndex(currentTrackIndex)) {
            return true;
        }
        return move(1);
    }

    /** Moves to the track before in play order; before the first only ALL_TRACKS wraps to the last. */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Finds where the current track sits in play order, steps one place from there and maps that
     * position back to a track index. A current index that is not found, such as -1, starts from
     * the first entry going forward or the last going back. Example: SEQUENTIAL, 3 tracks, current
     * 2, step 1 gives position 3. ALL_TRACKS wraps that to 0, while OFF returns false and leaves
     * the index unchanged.
     */
    private boolean move(int step) {
        int n = tracks.size();
        if (n == 0) {
            return false;
        }
        // An order that is still null, or that was made for a different number of tracks, is
        // rebuilt before use.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != n)) {
            shuffle();
        }
        int position = -1;
        for (int i = 0; i < n; i++) {
            // Positions in the order are distinct, so at most one of them matches the current
            // index.
            if (trackAt(i) == currentTrackIndex) {
                position = i;
            }
        }
        int next = position == -1 ? (step > 0 ? 0 : n - 1) : position + step;
        if (next < 0 || next >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Example: (next + n) % n turns -1 into n - 1 and n into 0.
            next = (next + n) % n;
        }
        currentTrackIndex = trackAt(next);
        return true;
    }

    private int trackAt(int position) {
        // In SHUFFLE mode this is valid only after move has made order match the list size.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** True when a track of the types array is an .m3u list that EXPAND fetches. */
    public static boolean needsExpansion(Context context, int typesArrayId, int filesArrayId) {
        // Returns on the first playlist-type entry with a non-empty file name. The shorter of the
        // two arrays bounds the scan.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The template the pages build: their list straight from the resource arrays, or empty to expand. */
    public static class Builder {
        public String storageKey;
        public UpdatePolicy updatePolicy;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        /** Adds a track for each entry of the four arrays; an .m3u entry stays one unexpanded track. */
        public Builder withResources(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayId);
            String[] titles = res.getStringArray(titlesArrayId);
            String[] descriptions = res.getStringArray(descriptionsArrayId);
            String[] types = res.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        /** The storage key names the list, so it is the playlist's title. */
        public Playlist build() {
            // The builder hands over its own list, so tracks added after build also appear in that
            // playlist. The current track starts at the first, or at -1 when there are no tracks.
            Playlist playlist = new Playlist(playlistId, storageKey, tracks, 0);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Expands the four resource arrays into tracks for EXPAND: an entry of type "playlist" is an
     * .m3u list fetched over HTTP, each of its entries a track. Pending until addTracks starts,
     * running while it works; cancel() stops it between entries and lines.
     */
    public static class PlaylistBuilder {
        public String creator;
        public String image;
        public String annotation;
        public String info;
        public int currentTrackIndex;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int trackPosition;
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * running, done and cancelled are volatile so that another thread polling the state or
         * calling cancel sees the change. failed is read only by build.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** A list that can't be fetched leaves the builder failed: build() then gives null. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // The cancel flag is checked before each entry. A cancelled run still ends as
                // done, never as pending.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                    if (source == AudioItem.Source.PLAYLIST) {
                        addList(files[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(titles[i], descriptions[i], files[i], source));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
                // done stays true from here on, so isPending is false afterwards even when the run
                // failed or was cancelled.
                done = true;
            }
            return this;
        }

        /** Each entry is a remote file titled by its #EXTINF line, resolved against the list's URL. */
        private void addList(String listUrl, String description) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String entryTitle = null;
                String line;
                // The cancel flag is also checked before each line of a fetched list.
                while (!cancelled && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:123,Artist - Song" gives "Artist - Song". Without a
                        // comma, indexOf gives -1 and the title is the whole line.
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative entry resolves against the list's own URL, so a bare file
                        // name lands in the list's folder. An absolute URL stays as it is.
                        String uri = new URL(base, line).toString();
                        // An #EXTINF title applies once. An entry with none before it is titled by
                        // its own line.
                        tracks.add(new AudioItem(entryTitle != null ? entryTitle : line, description, uri, AudioItem.Source.REMOTE));
                        entryTitle = null;
                    }
                }
            } finally {
                in.close();
                connection.disconnect();
            }
        }

        public Playlist build() {
            // A cancel at any point, even after addTracks has finished, makes build give null.
            if (cancelled || failed) {
                return null;
            }
            // The constructor checks the index, so an index past the fetched tracks falls back to
            // the first.
            Playlist playlist = new Playlist(id, title, tracks, currentTrackIndex);
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.trackPosition = trackPosition;
            return playlist;
        }

        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory, with the time it was
     * saved. A file that is not a playlist leaves the loader failed. Setting state to CANCELLED
     * (from another thread) stops a load between its steps.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the loop checks in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * save sets this to the current time, and load reads it from the file.
         */
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try {
                Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) > 0) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(text.toString());
                // savedTimeMillis, tracks, each track's uri and source, shuffleMode and repeatMode
                // are required. The other fields fall back to null or 0 when missing.
                savedTimeMillis = json.getLong("savedTimeMillis");
                JSONArray list = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (int i = 0; i < list.length() && !isCancelled(); i++) {
                    JSONObject track = list.getJSONObject(i);
                    tracks.add(new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.getString("uri"), AudioItem.Source.valueOf(track.getString("source"))));
                }
                playlist = new Playlist(json.optString("id", null), json.optString("title", null), tracks,
                        json.optInt("currentTrackIndex"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.trackPosition = json.optInt("trackPosition");
                playlist.creator = json.optString("creator", null);
                playlist.image = json.optString("image", null);
                playlist.annotation = json.optString("annotation", null);
                playlist.info = json.optString("info", null);
                end(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                end(LoaderState.FAILED);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Needs a playlist: a loader made with no arguments has none until a load builds one.
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                // The time is taken before writing, so it marks the start of the save.
                savedTimeMillis = System.currentTimeMillis();
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    list.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("source", item.source.name()));
                }
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and load reads them back as null.
                JSONObject json = new JSONObject().put("savedTimeMillis", savedTimeMillis).put("id", playlist.id)
                        .put("title", playlist.title).put("currentTrackIndex", playlist.currentTrackIndex)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("trackPosition", playlist.trackPosition).put("creator", playlist.creator)
                        .put("image", playlist.image).put("annotation", playlist.annotation)
                        .put("info", playlist.info).put("tracks", list);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                end(LoaderState.DONE);
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                // JSONException is wrapped so that save throws only IOException.
                throw new IOException(e);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
        }

        /** Starts a load or save unless cancelled before it began. */
        private boolean begin() {
            // When cancelled before the start, nothing happens: the state stays CANCELLED and no
            // exception is thrown.
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /** A cancel that came in meanwhile stays. */
        private void end(LoaderState result) {
            if (!isCancelled()) {
                state = result;
            }
        }

        public Playlist getPlaylist(Context context) {
            // Null until a load reaches the point of building one, unless the loader was created
            // with a playlist.
            return playlist;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
