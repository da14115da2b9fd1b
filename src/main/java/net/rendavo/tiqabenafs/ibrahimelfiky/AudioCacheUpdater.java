package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks the key as
 * downloaded with its path, in the registered map or else in the file itself, and saves the file.
 * The answer (SAVED, CANCELLED or ERROR) carries back every extra of the request.
 */
public class AudioCacheUpdater extends CacheHelperService {
    private static final String UPDATER_SAVED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.KEY";
    private static final String EXTRA_PATH = "net.rendavo.tiqabenafs.ibrahimelfiky.extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super(UPDATER_CANCELLED, NOTIFICATION_ID);
    }

    @Override
    String work(Intent request) {
        String filename = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(EXTRA_KEY);
        if (filename == null || filename.length() == 0 || key == null) return UPDATER_ERROR;
        try {
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = readOrEmpty(filename);
            }
            cache.setDownloaded(key, true);
            cache.setPath(key, request.getStringExtra(EXTRA_PATH));
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
            return UPDATER_SAVED;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return UPDATER_ERROR;
        }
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
