package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * Hands a stream scrape's result to a Listener: a status page that could not be read is reported
 * with the stream's url and status -1 before the info is passed on.
 */
final class StreamInfoLoader implements PendingTrackTask.Callback {
    interface Listener {
        void onStatus(String badStreamUrl, int httpStatus);

        void onStreamInfo(StreamInfo streamInfo);
    }

    private final String url;
    private final Listener listener;

    StreamInfoLoader(String url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onResult(StreamInfo info) {
        if (info == null) listener.onStatus(url, -1);
        listener.onStreamInfo(info);
    }
}
