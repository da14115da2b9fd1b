package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Opens a bundled asset as media and closes its descriptor. Tags are not shown for it, so it
 * delivers StreamInfo.empty() when the media could be opened and null when not.
 */
public class AssetInfoTask extends PendingTrackTask<AssetFileDescriptor> {
    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        // the descriptor is closed after the retriever is released
        try (AssetFileDescriptor afd = params[0]) {
            return LocalInfoTask.open(null, afd);
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }
}
