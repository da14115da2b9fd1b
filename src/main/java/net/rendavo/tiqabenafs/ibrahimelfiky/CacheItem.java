package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;

/**
 * Cache state of one episode, keyed by its source uri: where its local copy lives, whether that
 * copy is complete, the stored playback position and what is happening to it.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        /**
         * The label shown for the status; empty for NONE.
         */
        public String getDisplayText(Context context) {
            return textId == 0 ? "" : context.getString(textId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The episode is a file on this device, not a download.
     */
    public boolean isLocal;
    public boolean downloaded;
    /**
     * Name of the local copy inside the cache directory.
     */
    public String filename;
    public String path;
    public int progress = -1;
    public CacheStatus status = CacheStatus.NONE;

    /**
     * A neutral item for uris the cache does not know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
