package com.briravia.l7or2019;

/**
 * Broadcasts each status change of the service's cache, then tells the client's listener.
 */
public class ServiceCacheListener implements CacheListener {
    final AudioCacheService service;

    public ServiceCacheListener(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(final String uri, final ItemStatus status) {
        // The broadcast is made even when no client listener is set, and before that listener is
        // told.
        service.broadcastStatusChange(uri, status);
        if (service.listener != null) {
            service.listener.onStatusChanged(uri, status);
        }
    }
}
