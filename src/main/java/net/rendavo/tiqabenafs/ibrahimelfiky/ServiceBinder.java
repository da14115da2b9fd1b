package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind to it. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> reference;

    public ServiceBinder(S service) {
        reference = new WeakReference<>(service);
    }
}
