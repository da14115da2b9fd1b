package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * SKELETON: to be written.
 */
public class StreamScraperTask extends PendingTrackTask<String> {
    public StreamScraperTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        return StreamInfo.empty();
    }
}
