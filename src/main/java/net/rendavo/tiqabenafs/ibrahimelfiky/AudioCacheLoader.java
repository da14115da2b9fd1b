package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache map from the app-private file it is named after, on a worker thread, registers
 * it with the cache service under that name and answers LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR, echoing whether the load is a merge.
 */
public class AudioCacheLoader extends CacheHelperService {
    private static final String LOADER_LOADED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super(LOADER_CANCELLED, 0);
    }

    @Override
    String work(Intent request) {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            // the service finds the loaded map under its name
            AudioCacheService.registerCache(filename, read(this, filename));
            return LOADER_LOADED;
        } catch (FileNotFoundException e) {
            return LOADER_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return LOADER_ERROR;
        }
    }

    /**
     * A new map holding the entries of the app-private file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.readJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        return cache;
    }
}
