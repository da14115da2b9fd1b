package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * How Play treats an episode that is not downloaded: STREAM plays it from its url, DOWNLOAD
 * fetches it into the cache first and plays the local copy. Stored by name under the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
