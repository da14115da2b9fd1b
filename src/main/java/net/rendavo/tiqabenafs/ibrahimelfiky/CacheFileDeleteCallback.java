package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * Callback for deleting a merged cache file. Success or failure, the outcome is ignored.
 */
final class CacheFileDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    private final String path;
    private final AudioCacheService service;

    CacheFileDeleteCallback(AudioCacheService service, String path) {
        super();
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleted(boolean success) {
        // nothing to do once the merged cache file is deleted
    }
}
