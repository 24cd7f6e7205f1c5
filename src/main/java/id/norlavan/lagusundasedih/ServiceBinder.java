package id.norlavan.lagusundasedih;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands the bound service to its clients through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
