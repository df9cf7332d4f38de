package com.fenvanix.vancouvercanada;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's services hand to their clients: it holds a weak reference to the service.
 */
public class ServiceBinder<T> extends Binder {
	/**
	 * A client holding this binder does not keep the service alive; get() returns null once the
	 * service is collected.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
