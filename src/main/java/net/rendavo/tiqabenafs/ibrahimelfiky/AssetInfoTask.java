package net.rendavo.tiqabenafs.ibrahimelfiky;

/**
 * SKELETON: to be written.
 */
public class AssetInfoTask extends PendingTrackTask<android.content.res.AssetFileDescriptor> {
    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(android.content.res.AssetFileDescriptor... params) {
        return StreamInfo.empty();
    }
}
