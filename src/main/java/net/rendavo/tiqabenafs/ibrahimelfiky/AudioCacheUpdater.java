package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a finished download in a cache file other than the current one: marks the key as
 * downloaded with its path, in the registered map or else in the file itself, and saves the file.
 * The answer (SAVED, CANCELLED or ERROR) carries back every extra of the request.
 */
public class AudioCacheUpdater extends Service {
    private static final String UPDATER_SAVED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.KEY";
    private static final String EXTRA_PATH = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set in onDestroy; updates still waiting then answer CANCELLED.
     */
    private volatile boolean destroyed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent request, int flags, final int startId) {
        // started with startForegroundService, so the foreground comes first
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String reply = UPDATER_ERROR;
                String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                String key = request.getStringExtra(EXTRA_KEY);
                if (destroyed) {
                    reply = UPDATER_CANCELLED;
                } else if (filename != null && filename.length() > 0 && key != null) {
                    try {
                        AudioCacheMap cache = AudioCacheService.findCache(filename);
                        if (cache == null) {
                            cache = readOrEmpty(filename);
                        }
                        cache.setDownloaded(key, true);
                        cache.setPath(key, request.getStringExtra(EXTRA_PATH));
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        AudioCacheSaver.write(AudioCacheUpdater.this, filename, cache);
                        reply = UPDATER_SAVED;
                    } catch (IOException | JSONException | IllegalArgumentException e) {
                        // answered as an error
                    }
                }
                Intent intent = new Intent(reply);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtras(request);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(intent);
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
     * The map saved in the file, or an empty one when there is no file yet.
     */
    private AudioCacheMap readOrEmpty(String filename) throws IOException, JSONException {
        try {
            return AudioCacheLoader.read(this, filename);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
    }
}
