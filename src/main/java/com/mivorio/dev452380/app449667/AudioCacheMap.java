/*
 * Keeps one cache's per-URL download records in an access-ordered LinkedHashMap, so every get
 * makes an entry the youngest, and an insert past the capacity evicts the eldest. Writers go
 * through item(), which creates a record on first use. The setters compare old and new values, so
 * the status listener hears only of real changes, and always after the lock is released. Readers
 * get copies or plain values, never the live CacheItem. toJson and putJson carry the records to
 * and from the saved file in least-recently-used order.
 */
package com.mivorio.dev452380.app449667;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One download cache: a CacheItem per track URL. The screens' background tasks use it too, so
 * every access holds the map's lock; the status listener is called outside it. Beyond the capacity
 * the least recently used entry is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    /**
     * With capacity 0, every insert evicts the entry just put, so this map never holds an item,
     * and writes to it land on a record that is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from removeEldestEntry, which runs inside put, so it runs while this map's lock is
     * held.
     */
    volatile DeleteListener deleteListener;
    volatile CacheRequest.CacheStatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access: get and put make an entry the
        // youngest, while containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Each insertion evicts at most one entry, the least recently used: with capacity
                // 2 holding a then b, putting c drops a, unless a was read after b was added.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (item.downloaded && item.fileName.length() > 0) {
                    File file = new File(getDirectory(), item.fileName);
                    // Counts as deleted when the file is gone afterwards, including when it was
                    // already missing; records never downloaded or with no file name are dropped
                    // without touching the disk or the listener.
                    boolean deleted = file.delete() || !file.exists();
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Stores an empty record on first use, so setters never see null; callers must hold the lock.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    // Tells the status listener of a change to the item of url.
    private void changed(String url, CacheItem.CacheState state) {
        CacheRequest.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        setProgressAndStatus(url, -1, state);
    }

    public void setProgress(String url, int progress) {
        setProgressAndStatus(url, progress, null);
    }

    // A progress below 0 or a null state leaves that part as it is.
    public void setProgressAndStatus(String url, int progress, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(url);
            // Example: progress 50 over a stored 40 with a null state counts as a change, while
            // progress -1 with the same state does not, and then no listener is called.
            changed = (progress >= 0 && item.progress != progress) || (state != null && item.state != state);
            if (progress >= 0) {
                item.progress = progress;
            }
            if (state != null) {
                item.state = state;
            }
            // The listener gets the resulting state rather than the argument, which may have been
            // null.
            state = item.state;
        }
        if (changed) {
            changed(url, state);
        }
    }

    public void setDownloaded(String url, boolean downloaded) {
        // Stays null when the flag is unchanged, and then no notification follows; otherwise it
        // carries the record's current state.
        CacheItem.CacheState state = null;
        synchronized (this) {
            CacheItem item = item(url);
            if (item.downloaded != downloaded) {
                item.downloaded = downloaded;
                state = item.state;
            }
        }
        if (state != null) {
            changed(url, state);
        }
    }

    public synchronized void setFileName(String url, String fileName) {
        // Null becomes "", which removeEldestEntry and getFilePath read as no file.
        item(url).fileName = fileName != null ? fileName : "";
    }

    // Puts copies of the other map's items into this one; they replace items of the same URL.
    public void merge(AudioCacheMap other) {
        // Copies are taken under the other map's lock and stored under this one, never holding
        // both at once, so two maps merging into each other cannot deadlock; each put may evict
        // this map's eldest entries.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean isCached(String url) {
        // Uses get, so asking counts as a use and moves the entry away from eviction.
        CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A copy, so callers cannot change a record without the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getFileName(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    /**
     * The path of the file kept for url, or "" when it has no file name. A key that is no URL of
     * this map is taken as a file name in the cache directory: the screens pass CacheItem.fileName.
     */
    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        String name = item != null ? item.fileName : url;
        // Example: a record with fileName "ab_track.mp3" gives the cache directory joined with
        // "ab_track.mp3", while a record with "" gives "".
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    // Every cache keeps its files in one folder of the shared music storage.
    public String getDirectory() {
        // Built anew on each call from the public Music directory, so the result is the same for
        // every map.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    // The name guessed from the URL, after a hash of the URL, so that two tracks of one name differ.
    public String createFileName(String url) {
        // toHexString writes the hash unsigned: a hash of 255 gives "ff_" before the guessed name,
        // and a negative hash gives eight hex digits.
        return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
    }

    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Entries come out least recently used first, so putJson, which inserts them in that
        // order, rebuilds the same eviction order for keys it did not hold.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("url", entry.getKey())
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        return array;
    }

    synchronized void putJson(JSONArray array) throws JSONException {
        // A missing key or a wrong type throws JSONException, and an unknown state name throws
        // IllegalArgumentException from valueOf; items read before the bad one stay in the map.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = item(object.getString("url"));
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.downloaded = object.getBoolean("downloaded");
            item.fileName = object.getString("fileName");
            item.progress = object.getInt("progress");
        }
    }
}
