package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under a file name to the app-private file of that name, on a
 * worker thread, and answers the cache service with SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends CacheHelperService {
    private static final String SAVER_SAVED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheSaver.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(SAVER_CANCELLED, NOTIFICATION_ID);
    }

    @Override
    String work(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null) return SAVER_ERROR;
        try {
            write(this, filename, cache);
            return SAVER_SAVED;
        } catch (IOException | JSONException e) {
            return SAVER_ERROR;
        }
    }

    /**
     * Writes the map to the app-private file through a temporary file, so a failed write leaves
     * the old file whole.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        String json = cache.toJson();
        File temp = context.getFileStreamPath(filename + ".tmp");
        try (FileOutputStream out = context.openFileOutput(temp.getName(), Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("Unable to write " + filename);
        }
    }
}
