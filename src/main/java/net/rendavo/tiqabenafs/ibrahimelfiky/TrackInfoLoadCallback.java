package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * Gets the tags read from a file; null when none could be read.
 */
interface TrackInfoLoadCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
