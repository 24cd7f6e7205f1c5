/*
 * Holds a weak reference to one service, set at construction and never replaced.
 */
package id.norlavan.lagusundasedih;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service returns from onBind; a client gets the service itself through serviceRef.
 * The reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so a client must check the result
     * before use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
