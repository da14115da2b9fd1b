package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the cache service's helpers share: their requests run one after another on a worker
 * thread, and each is answered with a local broadcast that carries back the request's extras.
 */
abstract class CacheHelperService extends Service {
    /**
     * The cache service's notification channel.
     */
    private static final String CHANNEL_ID = "audio_cache";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final String cancelledAction;
    private final int notificationId;
    /**
     * Set in onDestroy; requests still waiting then answer with the cancelled action.
     */
    private volatile boolean destroyed;

    /**
     * A notificationId other than 0 is for a helper started with startForegroundService, which
     * goes into the foreground first thing.
     */
    CacheHelperService(String cancelledAction, int notificationId) {
        this.cancelledAction = cancelledAction;
        this.notificationId = notificationId;
    }

    /**
     * Does the request on the worker thread; returns the action of the answer.
     */
    abstract String work(Intent request);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent request, int flags, final int startId) {
        if (notificationId != 0) startForeground(notificationId, foregroundNotification(this));
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Intent answer = new Intent(destroyed ? cancelledAction : work(request));
                answer.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
                LocalBroadcastManager.getInstance(CacheHelperService.this).sendBroadcast(answer);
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
     * The quiet notification the helpers show while they run in the foreground.
     */
    private static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
