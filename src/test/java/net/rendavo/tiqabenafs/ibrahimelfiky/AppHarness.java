package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does Android's part that Robolectric leaves out: a fresh start of the app for each test, one
 * instance per service class, started intents delivered to it, its binder handed back to
 * bindService, and the main looper run. Also the steps several tests share.
 */
final class AppHarness {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /**
     * Create it first in a test, before the test sets a playlist or a cache. It starts the
     * stand-in host (once per Robolectric sandbox) and forgets what earlier tests left in static
     * fields, which outlive a test in the one test JVM but not a process of the app: the local broadcast
     * manager with the receivers of earlier screens and services, the playlist managers' lists,
     * the registry of cache maps and the host's feed switch. The services made here set
     * AudioService's running instance, AudioCacheMap.directory and ConnectivityChecker's context
     * afresh; Robolectric resets its own shadows (MediaPlayer's media info, storage state, toasts).
     */
    AppHarness() {
        try {
            StubPodcastHost.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StubPodcastHost.feedPath = null;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(null);
        Podcast31270_PlaylistManager.setCurrentPlaylist(null);
        bindable(AudioService.class, "net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.START",
                "net.rendavo.tiqabenafs.ibrahimelfiky.audio.action.PLAY");
        bindable(AudioCacheService.class, "net.rendavo.tiqabenafs.ibrahimelfiky.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        for (String action : actions) {
            Intent intent = new Intent(action).setComponent(name);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Runs the main looper and hands every started intent to its service until none is left.
     */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Delivers and waits, for work on worker threads, until the condition holds; false after
     * the timeout.
     */
    boolean await(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            deliver();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /**
     * Records the local broadcasts of the given actions as they arrive, each as heard gives it.
     */
    <T> List<T> listen(Function<Intent, T> heard, String... actions) {
        List<T> events = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(heard.apply(intent));
            }
        }, filter);
        return events;
    }

    /**
     * Records the local broadcasts of the given actions as they arrive.
     */
    List<Intent> listen(String... actions) {
        return listen(Function.identity(), actions);
    }

    /**
     * Starts the list screen of podcast 1593100697, lets its own load, expansion and save of the
     * feed end, then hands it list as its playlist manager does after a load.
     */
    ActivityController<Podcast_1593100697_3a05d2b5dc> openList(Playlist list) {
        ActivityController<Podcast_1593100697_3a05d2b5dc> controller =
                Robolectric.buildActivity(Podcast_1593100697_3a05d2b5dc.class).setup();
        assertTrue(await(() -> {
            PlaylistStatus status = Podcast_1593100697_3a05d2b5dc_PlaylistManager.getStatus(app);
            return status == PlaylistStatus.SAVED || status == PlaylistStatus.ERROR_SAVING;
        }, 10000));
        Podcast_1593100697_3a05d2b5dc_PlaylistManager.setLoadedPlaylist(list);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(
                "net.rendavo.tiqabenafs.ibrahimelfiky.Podcast_1593100697_3a05d2b5dc.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        deliver();
        return controller;
    }

    /**
     * Registers as the cache every screen makes current (audio_cache.dat) one that has uri
     * downloaded to file.
     */
    static void cacheHolds(String uri, File file) {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
    }

    /**
     * Long-presses the view of the activity and picks the context menu entry titled titleId.
     */
    void choose(Activity activity, View view, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) chosen = menu.getItem(i);
        }
        assertNotNull(chosen);
        activity.onContextItemSelected(chosen);
        deliver();
    }

    /**
     * The text a TextView of the activity shows.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Destroys every service, as when the process ends.
     */
    void destroyServices() {
        for (Service service : services.values()) service.onDestroy();
        services.clear();
    }
}
