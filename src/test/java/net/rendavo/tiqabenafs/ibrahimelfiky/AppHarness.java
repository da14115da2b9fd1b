package net.rendavo.tiqabenafs.ibrahimelfiky;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does Android's part that Robolectric leaves out: one instance per service class, started
 * intents delivered to it, its binder handed back to bindService, and the main looper run.
 */
final class AppHarness {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHarness() {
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
     * Destroys every service, as when the process ends.
     */
    void destroyServices() {
        for (Service service : services.values()) service.onDestroy();
        services.clear();
    }
}
