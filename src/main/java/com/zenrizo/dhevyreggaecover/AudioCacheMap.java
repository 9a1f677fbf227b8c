/*
 * Keeps one cache file's download state per track uri in an insertion-ordered LinkedHashMap, which
 * drops its oldest entry once it grows past maxSize. Writers create entries on demand through
 * obtain. Status and cached changes are reported to the optional statusListener, while the
 * eviction of an entry marked cached deletes its file and is reported to mapListener. load and
 * save turn the map into a JSON array and back, storing uri, cached, fileName and status but not
 * progress.
 */
package com.zenrizo.dhevyreggaecover;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by track uri. A downloaded file is kept in the cache
 * directory under a name made from its uri. Above the size limit the oldest item is dropped and
 * its file deleted. A cache file is a JSON array of the items, kept in the app's files directory.
 * The methods are synchronized because the loader, saver and updater services use maps on their
 * worker threads.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * A size limit of 0 means any item put into this map is evicted right after it is inserted.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
    /**
     * Set by AudioCacheService.onCreate: maps are made in the service's constructor, before it
     * has a Context to find the directory with.
     */
    static String directory = "";

    MapListener mapListener;
    StatusListener statusListener;
    /**
     * Insertion order, not access order: reading an entry does not refresh it, so the entry
     * evicted is the one added first, however recently it was read.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, MapListener listener) {
        this.mapListener = listener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Consulted by put after each insertion; e.g. with maxSize 2, adding a third uri
                // makes the size 3 and drops the first uri added.
                if(this.size() <= maxSize) {
                    return false;
                }

                // Only an entry marked cached has a file to delete, and its path is built from
                // that entry's own fileName while the entry is still present.
                if(eldest.getValue().cached) {
                    String path = AudioCacheMap.this.getPath(eldest.getKey());
                    boolean deleted = new File(path).delete();
                    if(AudioCacheMap.this.mapListener != null) {
                        AudioCacheMap.this.mapListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }

                // The eldest entry is dropped whether or not its file could be deleted; only the
                // listener learns the outcome.
                return true;
            }
        };
    }

    /**
     * Holds no lock of its own; the synchronized callers hold the map's lock, and the put here can
     * evict the oldest entry.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = this.items.get(uri);
        if(item == null) {
            item = new CacheItem();
            this.items.put(uri, item);
        }

        return item;
    }

    /**
     * Called from inside the synchronized setters, so the listener runs on the calling thread
     * while this map is locked.
     */
    private void statusChanged(String uri, CacheItem.Status status) {
        if(this.statusListener != null) {
            this.statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized boolean hasItem(String uri) {
        return this.items.containsKey(uri);
    }

    /**
     * A copy, so a caller keeps what it read while the map changes.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        // An unknown uri gives CacheItem.empty() rather than null.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        // Setting a status creates the entry if it is absent, which can push the oldest entry out.
        this.obtain(uri).status = status;
        this.statusChanged(uri, status);
    }

    public synchronized void setCached(String uri, boolean cached) {
        CacheItem item = this.obtain(uri);
        item.cached = cached;
        // Reports the entry's unchanged status, so listeners are told about a change of the cached
        // flag as well.
        this.statusChanged(uri, item.status);
    }

    public synchronized void setProgress(String uri, int progress) {
        // A progress change alone is not reported to statusListener, unlike the three-argument
        // form below.
        this.obtain(uri).progress = progress;
    }

    public synchronized void setProgress(String uri, int progress, CacheItem.Status status) {
        this.obtain(uri).progress = progress;
        this.setStatus(uri, status);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null && item.cached;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item.fileName : "";
    }

    public synchronized String getPath(String uri) {
        String fileName = this.getFileName(uri);
        // Joins the recorded file name to the shared directory; an entry without a file name gives
        // no path.
        return fileName.length() > 0 ? new File(this.getDirectory(), fileName).getPath() : "";
    }

    public synchronized void setPath(String uri, String path) {
        // Only the file's name is kept, so a later lookup always resolves it inside
        // getDirectory(), whatever directory the path pointed to.
        this.obtain(uri).fileName = new File(path).getName();
    }

    public String getDirectory() {
        return AudioCacheMap.directory;
    }

    /**
     * The uri's hash keeps files of the same name from different places apart, e.g.
     * "http://host/a/song.mp3" gives "<hash>-song.mp3".
     */
    public String createPath(String uri) {
        return new File(this.getDirectory(), Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * The other map's items are put into this one and win over its own.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held at the same time.
        Map<String, CacheItem> otherItems;
        synchronized(other) {
            otherItems = new LinkedHashMap<>(other.items);
        }

        synchronized(this) {
            // putAll goes through the eviction check, so merging can drop this map's oldest
            // entries past its limit; a uri already present keeps its old place in the order.
            this.items.putAll(otherItems);
        }
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // The whole file is read at once into a buffer of exactly its length.
        byte[] data = new byte[(int)file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        }
        finally {
            in.close();
        }

        // A loaded map gets the default size limit, so a file with more entries than that keeps
        // only its last ones, and the files of dropped entries already marked cached are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        for(int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            // Progress is not part of the file, so loaded items keep whatever progress a new
            // CacheItem starts with.
            CacheItem item = map.obtain(object.getString("uri"));
            item.cached = object.getBoolean("cached");
            item.fileName = object.getString("fileName");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
        }

        return map;
    }

    void save(Context context, String fileName) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Only the snapshot into JSON holds the lock; the file write below runs without it, so
        // other threads can use the map during the I/O.
        synchronized(this) {
            for(Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                JSONObject object = new JSONObject();
                object.put("uri", entry.getKey());
                object.put("cached", entry.getValue().cached);
                object.put("fileName", entry.getValue().fileName);
                object.put("status", entry.getValue().status.name());
                array.put(object);
            }
        }

        // MODE_PRIVATE overwrites the previous contents of the file rather than appending.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }
}
