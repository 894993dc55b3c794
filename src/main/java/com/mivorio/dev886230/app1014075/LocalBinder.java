package com.mivorio.dev886230.app1014075;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its connections; serviceReference gives them the service.
 * A weak reference, so a connection that outlives the service does not keep it alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // get() on the reference returns null once the service has been collected, so connections
        // must check it.
        serviceReference = new WeakReference<T>(service);
    }
}
