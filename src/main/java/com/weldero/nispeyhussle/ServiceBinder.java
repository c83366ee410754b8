package com.weldero.nispeyhussle;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service object itself (clients run in the same process). The
 * reference is weak so a binder still held after the service is destroyed does not keep the
 * service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(final T service) {
        // Clients must expect get() to return null once the service has been collected.
        this.serviceRef = new WeakReference<T>(service);
    }
}
