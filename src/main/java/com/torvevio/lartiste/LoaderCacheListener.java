package com.torvevio.lartiste;

/** Reports the status changes of a map that a load brought, as ServiceCacheListener does. */
public class LoaderCacheListener extends ServiceCacheListener {

    public LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
