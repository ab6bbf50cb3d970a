/*
 * Wraps one Service; a client in the same process casts getService's result to the concrete class,
 * as AudioServiceTest does with AudioService.
 */
package com.mivorio.dev28487.app300367;

import android.app.Service;
import android.os.Binder;

/**
 * Binder a local service returns from onBind, so a client in the same process reaches the service
 * itself.
 */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(final Service service) {
		this.service = service;
	}

	public Service getService() {
		return service;
	}
}
