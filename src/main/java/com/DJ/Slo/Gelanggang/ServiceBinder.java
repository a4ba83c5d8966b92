package com.DJ.Slo.Gelanggang;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service.
 */
public class ServiceBinder<S> extends Binder {

	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
