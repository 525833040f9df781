package com.briravia.l7or2019;

import android.os.Binder;

/**
 * Binder returned by AudioCacheService.onBind; a client in the same process gets the service
 * from it.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(final AudioCacheService service) {
        this.service = service;
    }

    /**
     * A same-process client gets the service object itself and calls it directly.
     */
    public AudioCacheService getService() {
        return service;
    }
}
