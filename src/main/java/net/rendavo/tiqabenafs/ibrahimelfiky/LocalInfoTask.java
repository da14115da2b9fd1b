package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * SKELETON: to be written.
 */
public class LocalInfoTask extends PendingTrackTask<String> {
    public LocalInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        return StreamInfo.empty();
    }
}
