/*
 * The weak reference lets the service be collected while a client still holds the binder, so
 * serviceRef.get() can return null.
 */
package com.zenrizo.dhevyreggaecover;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service itself, weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
