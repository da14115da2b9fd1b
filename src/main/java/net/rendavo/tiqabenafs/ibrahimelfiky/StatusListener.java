package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * Told by an {@link AudioCacheMap} whenever the status of one of its entries changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
