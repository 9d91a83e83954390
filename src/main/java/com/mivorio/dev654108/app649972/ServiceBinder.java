package com.mivorio.dev654108.app649972;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It keeps only a weak reference to the service, so
 * a client that outlives the service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
	/** The bound service; clients read it with serviceRef.get(). */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		// get() returns null once the service is collected, so clients must check.
		serviceRef = new WeakReference<T>(service);
	}
}
