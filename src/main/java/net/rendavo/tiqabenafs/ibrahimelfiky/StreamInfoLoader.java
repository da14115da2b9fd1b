package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * SKELETON: to be written.
 */
final class StreamInfoLoader {
    interface Listener {
        void onStatus(String badHtml, int httpStatus);

        void onStreamInfo(StreamInfo streamInfo);
    }
}
