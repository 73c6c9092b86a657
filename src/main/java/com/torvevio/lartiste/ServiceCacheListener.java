package com.torvevio.lartiste;

/**
 * Reports a status change of the service's map as a STATUS_CHANGE broadcast and to the listener
 * that a bound client set on the service.
 */
public class ServiceCacheListener implements AudioCacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheStatus status) {
        service.broadcastStatusChange(uri, status);
        if (null != service.listener) {
            service.listener.onStatusChanged(uri, status);
        }
    }
}
