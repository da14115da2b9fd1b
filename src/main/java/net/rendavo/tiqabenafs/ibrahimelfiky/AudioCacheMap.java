package net.rendavo.tiqabenafs.ibrahimelfiky;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-uri cache state of one cache file. Safe to use from any thread: every access holds the
 * map's lock, and the listeners are told after it is released. Holds at most its capacity of
 * entries; the least recently used one is dropped beyond that, and its downloaded file deleted.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Where downloads are kept; the cache service sets it when it starts.
     */
    static volatile File directory;

    volatile StatusListener statusListener;
    volatile FileDeleteListener deleteListener;

    private final int capacity;
    // access order, so the eldest entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the entries of another map into this one; the other map's entries win.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        Map<String, CacheItem> evicted;
        synchronized (this) {
            items.putAll(copies);
            evicted = evict();
        }
        deleteFiles(evicted);
    }

    /**
     * A copy of the entry, or {@link CacheItem#empty()} for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : copy(item);
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item == null ? -1 : item.progress;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setStatus(key, status, progress);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Full local path of the entry's file, "" when it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item == null || item.path == null ? "" : item.path;
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item == null || item.filename == null ? "" : item.filename;
    }

    public String getDirectory() {
        File dir = directory;
        return dir == null ? "" : dir.getPath();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheStatus.NONE : item.status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        setStatus(key, status, null);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    /**
     * A new path in the cache directory for the key's file: the uri's last path segment without
     * its query, after the uri's hash so that same-named files of different uris stay apart, and
     * after a count when that file already exists.
     */
    public String createPath(String key) {
        String name = AudioCacheService.lastPathSegment(key);
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        String prefix = Integer.toHexString(key.hashCode()) + "_";
        File file = new File(getDirectory(), prefix + name);
        for (int count = 1; file.exists(); count++) {
            file = new File(getDirectory(), prefix + count + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Sets the local path and, from it, the file name inside the cache directory.
     */
    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
        entry(key).filename = path == null ? null : new File(path).getName();
    }

    /**
     * The entries as JSON text. A download that was running is written as queued, since it has
     * to start again when the text is read back.
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem.CacheStatus status = item.status == CacheItem.CacheStatus.DOWNLOADING
                    ? CacheItem.CacheStatus.QUEUED : item.status;
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("isLocal", item.isLocal)
                    .put("downloaded", item.downloaded)
                    .put("filename", item.filename == null ? JSONObject.NULL : item.filename)
                    .put("path", item.path == null ? JSONObject.NULL : item.path)
                    .put("progress", item.progress)
                    .put("status", status.name()));
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Adds the entries of JSON text written by {@link #toJson()}, without telling the listeners.
     */
    void readJson(String text) throws JSONException {
        JSONArray array = new JSONObject(text).getJSONArray("items");
        Map<String, CacheItem> evicted;
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.isLocal = object.optBoolean("isLocal");
                item.downloaded = object.optBoolean("downloaded");
                item.filename = object.isNull("filename") ? null : object.getString("filename");
                item.path = object.isNull("path") ? null : object.getString("path");
                item.progress = object.optInt("progress", -1);
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                items.put(object.getString("key"), item);
            }
            evicted = evict();
        }
        deleteFiles(evicted);
    }

    /**
     * The key's entry, added if missing; called holding the lock. An entry added beyond the
     * capacity drops the least recently used ones (their files are deleted on another thread).
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            deleteFiles(evict());
        }
        return item;
    }

    /**
     * Sets the entry's status, and its progress unless that is null, then tells the status
     * listener when the status moved.
     */
    private void setStatus(String key, CacheItem.CacheStatus status, Integer progress) {
        CacheItem.CacheStatus before;
        synchronized (this) {
            before = entry(key).status;
            entry(key).status = status;
            if (progress != null) entry(key).progress = progress;
        }
        StatusListener listener = statusListener;
        if (before != status && listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * Drops the least recently used entries beyond the capacity; returns them.
     */
    private Map<String, CacheItem> evict() {
        Map<String, CacheItem> evicted = null;
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (capacity > 0 && items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            if (evicted == null) evicted = new LinkedHashMap<>();
            evicted.put(eldest.getKey(), eldest.getValue());
            iterator.remove();
        }
        return evicted;
    }

    /**
     * Deletes the downloaded files of dropped entries and tells the delete listener.
     */
    private void deleteFiles(Map<String, CacheItem> evicted) {
        if (evicted == null) return;
        for (Map.Entry<String, CacheItem> entry : evicted.entrySet()) {
            final String key = entry.getKey();
            final String path = entry.getValue().path;
            if (!entry.getValue().downloaded || path == null || path.length() == 0) continue;
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) listener.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.isLocal = item.isLocal;
        copy.downloaded = item.downloaded;
        copy.filename = item.filename;
        copy.path = item.path;
        copy.progress = item.progress;
        copy.status = item.status;
        return copy;
    }
}
