/*
 * Setters create a record through obtain, while getters return defaults for unknown keys without
 * creating one. Records are held in an access-ordered map, with progress in a second map that is
 * kept in step. Methods that touch either map lock on this instance. write and read use the same
 * field order, so a written file reads back.
 */
package com.mivorio.dev528355.app506243;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by URL: file name, cached flag, state and progress. Holds at most capacity
 * records; past that the oldest goes, with its file. Saved as one tab-separated line per record:
 * key, file name, cached, state, progress.
 */
public class AudioCacheMap {
    /**
     * With capacity 0 every record put here is evicted right after its insertion, so EMPTY stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    DeleteListener deleteListener;
    TrackInfoLoader.StatusListener statusListener;
    private final Map<String, CacheItem> items;
    /** Playback progress by key; CacheItem has no place for it. */
    private final Map<String, Integer> progress = new HashMap<>();

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order means get and put move a key to the end, so eviction drops the least
        // recently used record. Example with capacity 2: put A, put B, get A, put C evicts B.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each insertion, so size exceeds capacity by at most one and one
                // record goes per put, also during putAll in merge.
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    String path = getDirectory() + "/" + eldest.getValue().fileName;
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                // Progress is not in items, so it is removed here by hand.
                progress.remove(eldest.getKey());
                return true;
            }
        };
    }

    /**
     * Only called with the lock held; a new record can evict another one.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /** The cache directory and the file name of the key, or "" when it has none. */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    public synchronized void setPath(String key, String path) {
        // Only the last path segment is kept, and getPath rebuilds the path from getDirectory. For
        // example, /a/b/song.mp3 is stored as song.mp3.
        obtain(key).fileName = new File(path).getName();
    }

    /** A path in the cache directory for the key; the hash keeps equal names of two URLs apart. */
    public String createPath(String key) {
        // Reads no fields, so it needs no lock. toHexString prints a negative hash as eight
        // unsigned hex digits.
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // Called after the lock is released.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        // Creating the record ties the progress to a key in items, so eviction removes both.
        obtain(key);
        this.progress.put(key, progress);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /** Copies the other map's records into this one, over records of the same key. */
    public void merge(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                // Copies references, so both maps then share the same CacheItem objects.
                items.putAll(other.items);
                progress.putAll(other.progress);
            }
        }
    }

    synchronized void write(Writer writer) throws IOException {
        // Writes in access order, least recent first, so read re-inserts records in that same
        // order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            Integer itemProgress = progress.get(entry.getKey());
            writer.write(entry.getKey() + "\t" + (item.fileName != null ? item.fileName : "") + "\t" + item.cached
                    + "\t" + item.state.name() + "\t" + (itemProgress != null ? itemProgress : 0) + "\n");
        }
    }

    synchronized void read(BufferedReader reader) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            // A key or file name containing a tab shifts the fields, and an empty line yields one
            // field and an IndexOutOfBoundsException.
            String[] fields = line.split("\t", -1);
            CacheItem item = obtain(fields[0]);
            item.fileName = fields[1];
            item.cached = Boolean.parseBoolean(fields[2]);
            item.state = CacheItem.CacheState.valueOf(fields[3]);
            progress.put(fields[0], Integer.parseInt(fields[4]));
        }
    }
}
