package com.garvevik.war;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to its clients; service.get() gives the instance.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
