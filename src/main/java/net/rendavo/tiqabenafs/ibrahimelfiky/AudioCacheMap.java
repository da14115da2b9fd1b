package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * SKELETON: per-uri cache state of one cache file. To be written.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    FileDeleteListener deleteListener;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void mergeFrom(AudioCacheMap other) { }
    public CacheItem getItem(String key) { return CacheItem.empty(); }
    public int getProgress(String key) { return -1; }
    public void setProgress(String key, int progress) { }
    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) { }
    public boolean contains(String key) { return false; }
    public boolean isDownloaded(String key) { return false; }
    public String getPath(String key) { return null; }
    public String getFileName(String key) { return null; }
    public String getDirectory() { return null; }
    public CacheItem.CacheStatus getStatus(String key) { return CacheItem.CacheStatus.NONE; }
    public void setStatus(String key, CacheItem.CacheStatus status) { }
    public void setDownloaded(String key, boolean downloaded) { }
    public String createPath(String key) { return null; }
    public void setPath(String key, String path) { }
}
