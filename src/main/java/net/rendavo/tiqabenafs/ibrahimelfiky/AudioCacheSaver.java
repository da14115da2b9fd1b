package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the cache map registered under a file name to the app-private file of that name, on a
 * worker thread, and answers the cache service with SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends Service {
    private static final String SAVER_SAVED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR = "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCacheSaver.broadcast.ERROR";
    /**
     * The cache service's notification channel.
     */
    static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 2;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set in onDestroy; saves still waiting then answer CANCELLED.
     */
    private volatile boolean destroyed;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // started with startForegroundService, so the foreground comes first
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String reply = SAVER_ERROR;
                AudioCacheMap cache = AudioCacheService.findCache(filename);
                if (destroyed) {
                    reply = SAVER_CANCELLED;
                } else if (cache != null) {
                    try {
                        write(AudioCacheSaver.this, filename, cache);
                        reply = SAVER_SAVED;
                    } catch (IOException | JSONException e) {
                        // answered as an error
                    }
                }
                Intent intent = new Intent(reply);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(intent);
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

    /**
     * The quiet notification the cache's helper services show while they run in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
