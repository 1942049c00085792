/*
 * Binder that lets a bound client in the same process reach the service object itself, through a
 * weak reference.
 */
package com.Dalridex.ML.Savage;

import java.lang.ref.WeakReference;

import android.os.Binder;

/**
 * Binder handed to clients of a local service; it holds the service weakly so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * Clients read the service with get(), which yields null once the service has been collected.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		serviceReference = new WeakReference<T>(service);
	}
}
