package com.dalvofen.melody200.bestsongs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by download URI, at most size of them. An entry added past the
 * size makes the eldest leave, and a stored file of that entry is deleted. The loader, saver and
 * updater read and write the map with read and write, which share one JSON format. The map is
 * touched from their worker threads as well as the main thread, so its methods are synchronized.
 */
public class AudioCacheMap {
    /**
     * Told when an eviction deleted, or failed to delete, an entry's stored file.
     */
    interface CacheEventListener {
        void onFileDeleted(String fromFilename, String pathName, boolean success);
    }

    /**
     * The shared empty placeholder. Its size is 0, so it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * May be null; eviction then still deletes files but reports nothing.
     */
    CacheEventListener cacheEventListener;
    /**
     * When null, entry changes are not reported.
     */
    CacheListener.StatusListener itemListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, CacheEventListener cacheEventListener) {
        this.cacheEventListener = cacheEventListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put and drops the eldest only once the count exceeds size: with
                // size 3, adding a fourth key evicts the first. The order is insertion order, and
                // putting an existing key again keeps its place.
                if (size() <= size) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                File file = new File(item.file);
                // Only a stored file that still exists is deleted; the entry leaves the map either
                // way.
                if (item.stored && file.exists()) {
                    boolean success = file.delete();
                    CacheEventListener listener = AudioCacheMap.this.cacheEventListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), item.file, success);
                    }
                }
                return true;
            }
        };
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null. An unknown key reads as a fresh empty item, which is not added to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * True for any key written through a setter, whether or not its file is stored.
     */
    public synchronized boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isStored(String key) {
        return getItem(key).stored;
    }

    public synchronized String getFile(String key) {
        return getItem(key).file;
    }

    /**
     * The local file when it is stored and exists, else the key itself.
     */
    public synchronized String getPath(String key) {
        CacheItem item = getItem(key);
        // Falls back to the key, the download URI, when there is no usable local file.
        return (item.stored && new File(item.file).exists()) ? item.file : key;
    }

    public synchronized void setStored(String key, boolean stored) {
        item(key).stored = stored;
        changed(key);
    }

    /**
     * Unlike the other setters, this reports no change to itemListener.
     */
    public synchronized void setFile(String key, String file) {
        item(key).file = file;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
        changed(key);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        changed(key);
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        CacheItem item = item(key);
        item.size = size;
        item.status = status;
        changed(key);
    }

    /**
     * The folder downloads go to, under Android's public Music folder.
     */
    public String getDirectory() {
        // Not synchronized, since it reads no map state.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * A path in getDirectory() named after the key's last path segment, numbered when that file
     * exists or another entry uses it, so that a download never replaces a file.
     */
    public synchronized String createFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // A URI without a last path segment falls back to the name audio.
        if ((name == null) || name.isEmpty()) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so .mp3 has no extension. Example: with
        // tune.mp3 taken, tune-1.mp3 is tried, then tune-2.mp3.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Checks both the disk and this map's entries, so two pending downloads of the same name
        // get different paths.
        for (int number = 1; file.exists() || isUsed(file.getPath()); number++) {
            file = new File(getDirectory(), base + "-" + number + extension);
        }
        return file.getPath();
    }

    /**
     * Puts copies of other's entries into this map, replacing those with the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copies other's entries under its lock and inserts under this lock afterwards, so the two
        // locks are never held together and merges in opposite directions can't deadlock.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem from = entry.getValue();
                // Fresh items, so the two maps share no mutable CacheItem.
                CacheItem item = new CacheItem();
                item.file = from.file;
                item.size = from.size;
                item.status = from.status;
                item.stored = from.stored;
                // A put may evict this map's eldest entries and delete their stored files; nothing
                // is reported to itemListener.
                items.put(entry.getKey(), item);
            }
        }
    }

    public synchronized void read(InputStream in) throws IOException {
        try {
            // Expects {"entries":[{"key","file","size","status","stored"}, ...]}, the format write
            // produces. Entries are added to those already present, in file order.
            JSONArray entries = new JSONObject(readText(in)).getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.file = entry.getString("file");
                item.size = entry.getInt("size");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.stored = entry.getBoolean("stored");
                items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("file", item.file)
                        .put("size", item.size)
                        .put("status", item.status.name())
                        .put("stored", item.stored));
            }
            // The whole document is built in memory and written at once as UTF-8.
            out.write(new JSONObject().put("entries", entries).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 only at the end of the stream; a read of 0 bytes just loops.
        for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
            bytes.write(buffer, 0, count);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Adds a default entry for a new key. That put can evict the eldest entry and delete its
     * stored file.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private boolean isUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A change of an entry's status, size or stored flag is reported with the entry's status.
     */
    private void changed(String key) {
        CacheListener.StatusListener listener = itemListener;
        if (listener != null) {
            // Called with the map's lock held, so the listener runs while it is held.
            listener.onStatusChanged(key, getItem(key).status);
        }
    }
}
