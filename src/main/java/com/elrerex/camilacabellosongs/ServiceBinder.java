package com.elrerex.camilacabellosongs;

import android.os.Binder;

/**
 * The binder a local service returns from onBind: a bound client gets the service from it.
 */
final class ServiceBinder<T> extends Binder {

	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
