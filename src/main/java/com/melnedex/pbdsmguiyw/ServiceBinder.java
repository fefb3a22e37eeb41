/*
 * Wraps a service in a Binder that local clients unwrap through serviceRef. get() returns null
 * once the service has been collected, so clients must check for null before use.
 */
package com.melnedex.pbdsmguiyw;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's own services return from onBind. Clients run in the same process and take
 * the service itself from serviceRef. The reference is weak, so a binder kept after the service is
 * gone does not hold it alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        super();
        serviceRef = new WeakReference<T>(service);
    }
}
