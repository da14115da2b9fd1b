package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.function.Consumer;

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
        String uri = params[0];
        return open(retriever -> {
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
        });
    }

    /**
     * StreamInfo.empty() when the retriever could open the media the source hands it, null when
     * not; the retriever is released either way. AssetInfoTask opens its media here too.
     */
    static StreamInfo open(Consumer<MediaMetadataRetriever> source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                source.accept(retriever);
                return StreamInfo.empty();
            } finally {
                retriever.release();
            }
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }
}
