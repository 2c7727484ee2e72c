package com.zalriBex.remixenak;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process, through which they reach the service object itself.
 * @param <T> The service's class.
 */
public class LocalBinder<T> extends Binder {
    /** The service, weakly held so that a client keeping the binder doesn't keep the service. */
    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
