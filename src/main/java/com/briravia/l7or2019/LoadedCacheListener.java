package com.briravia.l7or2019;

/**
 * The listener of a cache map that the loader's receiver made the service's cache.
 */
public class LoadedCacheListener extends ServiceCacheListener {
    public LoadedCacheListener(final AudioCacheLoaderReceiver receiver) {
        // This takes the service from the receiver and otherwise behaves as ServiceCacheListener.
        super(receiver.service);
    }
}
