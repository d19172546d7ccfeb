package com.evtatra.antimosquitosound;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service, in the same process.
 */
public class ServiceBinder<T> extends Binder {

	/** Weak, so a client that keeps the binder does not keep a destroyed service. */
	public final WeakReference<T> serviceRef;

	/** Holds the service weakly. */
	public ServiceBinder(final T service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
