/*
 * Keeps the service only through a WeakReference, so the binder does not hold it in memory;
 * serviceReference.get() can return null once it is collected.
 */
package com.ixlevan.lisbonradios;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind; the bound side reaches
 * the service through serviceReference.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
