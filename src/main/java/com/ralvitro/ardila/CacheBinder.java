/*
 * Hands a service object to the clients bound to it within the same process, through a weak
 * reference that serviceRef exposes.
 */
package com.ralvitro.ardila;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by AudioService and AudioCacheService. Clients in the same process read the
 * service from serviceRef; the reference is weak so a held binder does not keep a destroyed
 * service alive.
 *
 * @param <T> The service class
 */
public class CacheBinder<T> extends Binder {
    /**
     * The service that returned this binder
     */
    public final WeakReference<T> serviceRef;

    public CacheBinder(T service) {
        // serviceRef.get() returns null once the service has been collected, so clients have to
        // check it.
        serviceRef = new WeakReference<>(service);
    }
}
