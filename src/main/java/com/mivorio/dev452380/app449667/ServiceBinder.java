/*
 * Lets a bound client reach a local service object directly through a weak reference held by the
 * binder.
 */
package com.mivorio.dev452380.app449667;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it: they read serviceRef.get() in
 * onServiceConnected. The reference is weak, so a kept binder does not keep the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // A client must check get() for null: once the service has been collected, the reference
        // no longer returns it.
        serviceRef = new WeakReference<>(service);
    }
}
