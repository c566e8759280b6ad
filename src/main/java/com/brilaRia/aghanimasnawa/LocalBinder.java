package com.brilaRia.aghanimasnawa;

import android.os.Binder;

/**
 * Binder returned by a service that is only bound from this process. A client casts the IBinder
 * of onServiceConnected to LocalBinder and calls the service directly.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * The cast to LocalBinder only works in the client's own process. Across processes the client
     * receives a proxy.
     */
    public T getService() {
        return service;
    }
}
