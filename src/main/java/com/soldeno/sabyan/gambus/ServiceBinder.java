/*
 * Lets a bound local client reach its service without the binder keeping that service alive;
 * reference.get() returns null once the service has been collected.
 */
package com.soldeno.sabyan.gambus;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A Binder handed to local clients of a service: it holds a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
