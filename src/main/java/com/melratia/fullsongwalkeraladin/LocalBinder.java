package com.melratia.fullsongwalkeraladin;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a service of this process hands to the components bound to it; they reach the
 * service itself through serviceReference. The reference is weak, so a held binder does not keep a
 * destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
