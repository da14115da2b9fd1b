package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens a file, or an episode at its url, as media. Tags are not shown for it, so it delivers
 * StreamInfo.empty() when the media could be opened and null when not.
 */
public class LocalInfoTask extends PendingTrackTask<String> {
    public LocalInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        return open(params[0], null);
    }

    /**
     * StreamInfo.empty() when a retriever could open the asset, or without one the media at uri,
     * null when not; the retriever is released either way. AssetInfoTask opens its media here too.
     */
    static StreamInfo open(String uri, AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                if (afd != null) {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } else if (uri.startsWith("http:") || uri.startsWith("https:")) {
                    retriever.setDataSource(uri, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(uri);
                }
                return StreamInfo.empty();
            } finally {
                retriever.release();
            }
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }
}
