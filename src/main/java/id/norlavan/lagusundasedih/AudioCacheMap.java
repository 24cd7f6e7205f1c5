/*
 * Keeps download bookkeeping per track URI: path, size, cached flag and state in a CacheItem that
 * is created on first write. AudioCacheLoader fills a map from a file with load, and
 * AudioCacheUpdater and AudioCacheSaver write one back with save. The eviction rule inside the
 * LinkedHashMap removes the oldest entry and deletes its file whenever a new key pushes the count
 * over capacity.
 */
package id.norlavan.lagusundasedih;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one cache file, keyed by track URI, in the order they were added. It holds at
 * most `capacity` items: past that the oldest item is dropped and its file deleted, which is reported
 * to removalListener. Saved as a JSON array in the app's files directory. Its methods are
 * synchronized because the saver and the updater use a map on their worker threads.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The folder downloads go to; AudioCacheService sets it when it is created
    static String directory = "";

    /**
     * Told of every setStatus call, on the calling thread and while the map's lock is held.
     */
    public StatusListener statusListener;
    public FileRemovalListener removalListener;
    private final int capacity;
    /**
     * Insertion order, not access order: putting an existing key again keeps its place, so the
     * eldest is the key added first.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileRemovalListener listener) {
        this.capacity = capacity;
        this.removalListener = listener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 2 holding a and b, adding c makes the size 3, so a is
                // dropped and its file is deleted.
                if (size() <= capacity)
                    return false;
                removeFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    /**
     * A file that is not there is not reported; the result of a delete reaches removalListener
     * on the main thread.
     */
    private void removeFile(final String key, final String path) {
        // An empty path is skipped before the file system is asked.
        if ((path.length() > 0) && new File(path).exists())
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean result) {
                    if (removalListener != null)
                        removalListener.onFileRemoved(key, path, result);
                }
            }).execute(path);
    }

    // The item under key, added with state NONE when missing
    private CacheItem item(String key) {
        // Only the setters and load go through here, so reads add no entries; a new key may evict
        // the oldest item.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // fileName holds the key, the track URI; save writes it under "key" and isTaken
            // compares against it.
            item.fileName = key;
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key yields CacheItem.empty() and adds nothing to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    // The name of the item's file, without its folder
    public synchronized String getName(String key) {
        return new File(getItem(key).path).getName();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder named after the URI's last segment. A name that is taken, by a
     * file or by another item, gets a number before its extension: a.ogg, a-1.ogg, a-2.ogg.
     */
    public synchronized String newPath(String uri) {
        // A URI without a path segment falls back to the name audio.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null)
            name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: .ogg has no extension, so its next free name is
        // .ogg-1.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(directory, name);
        // A name is taken when a file exists there or when another URI's item already records that
        // path, so two pending downloads get different files; this URI's own item does not block
        // its name.
        for (int n = 1; file.exists() || isTaken(uri, file.getPath()); n++)
            file = new File(directory, base + "-" + n + extension);
        return file.getPath();
    }

    private boolean isTaken(String key, String path) {
        for (CacheItem item : items.values())
            if (!item.fileName.equals(key) && item.path.equals(path))
                return true;
        return false;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        // Both changes happen under one hold of the lock, and the listener hears of the state only
        // after the size is set.
        setSize(key, size);
        setStatus(key, state);
    }

    /**
     * Adds the other map's items; where both hold a key, the other map's item replaces this one's.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Puts go through the eviction rule, so merging can drop this map's oldest items and
        // delete their files; keys already present keep their place in the order.
        for (CacheItem item : other.items.values())
            items.put(item.fileName, item);
    }

    /**
     * Reads a map written by save from the app's files directory, with the service's default
     * size and no removal listener.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        // Lines are joined without separators, which JSON allows because line breaks can only be
        // whitespace between tokens.
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null)
                text.append(line);
        } finally {
            reader.close();
        }
        JSONArray array = new JSONArray(text.toString());
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);
            // Records go through item(), so the capacity rule applies while loading: with more
            // records than the default size only the newest stay, and the files of the dropped
            // ones are deleted.
            CacheItem item = map.item(record.getString("key"));
            item.path = record.getString("path");
            item.size = record.getInt("size");
            item.cached = record.getBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(record.getString("state"));
        }
        return map;
    }

    // One JSON object per item, oldest first
    synchronized void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values())
            array.put(new JSONObject()
                    .put("key", item.fileName)
                    .put("path", item.path)
                    .put("size", item.size)
                    .put("cached", item.cached)
                    .put("state", item.state.name()));
        // MODE_PRIVATE replaces the file's earlier contents; the JSON is built in full before the
        // file is opened, so a JSON error leaves the old file untouched.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
