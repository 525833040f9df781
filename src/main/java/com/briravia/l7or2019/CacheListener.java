package com.briravia.l7or2019;

/**
 * Told by the cache whenever an entry's status changes.
 */
public interface CacheListener {
    /**
     * AudioCacheMap calls this only when the new status differs from the old one.
     */
    void onStatusChanged(String uri, ItemStatus status);
}
