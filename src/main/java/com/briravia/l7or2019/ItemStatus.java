package com.briravia.l7or2019;

/**
 * State of one cache entry.
 */
public enum ItemStatus {
    /**
     * Saved caches store these by name, so renaming a constant breaks loading older files.
     */
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
