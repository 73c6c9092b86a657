package com.torvevio.lartiste;

import android.os.Binder;

/** What AudioCacheService.onBind returns: a bound client gets the service from it. */
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
