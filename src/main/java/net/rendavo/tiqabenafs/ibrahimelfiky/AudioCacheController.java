package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * What an episode list reads from the cache for each row: the stored position and the status.
 */
public interface AudioCacheController {
    /**
     * Stored playback position in milliseconds, or -1 when none is known.
     */
    int getProgress(String uri);

    CacheItem.CacheStatus getStatus(String uri);
}
