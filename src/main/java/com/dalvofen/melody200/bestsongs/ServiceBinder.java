package com.dalvofen.melody200.bestsongs;

import android.os.Binder;

/**
 * The binder a bound service returns, giving its clients the service itself.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Final, so every client gets the instance the binder was made with.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
