package com.Torlarel;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services return from onBind. The screens cast the IBinder to it and take the
 * service from serviceRef.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
