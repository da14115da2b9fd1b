package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a cache map from the app-private file it is named after, on a worker thread, registers
 * it with the cache service under that name and answers LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR, echoing whether the load is a merge.
 */
public class AudioCacheLoader extends Service {
    private static final String LOADER_LOADED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_MERGE_AND_DELETE = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.MERGE_AND_DELETE";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set in onDestroy; loads still waiting then answer CANCELLED.
     */
    private volatile boolean destroyed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String reply = LOADER_ERROR;
                if (destroyed) {
                    reply = LOADER_CANCELLED;
                } else {
                    try {
                        AudioCacheMap cache = read(AudioCacheLoader.this, filename);
                        // the service finds the loaded map under its name
                        AudioCacheService.registerCache(filename, cache);
                        reply = LOADER_LOADED;
                    } catch (FileNotFoundException e) {
                        reply = LOADER_FILE_NOT_FOUND;
                    } catch (IOException | JSONException | IllegalArgumentException e) {
                        // answered as an error
                    }
                }
                Intent intent = new Intent(reply);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(intent);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        worker.shutdown();
        super.onDestroy();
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
