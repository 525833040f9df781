/*
 * Declares the cache's lookups, path helpers and setters, all keyed by source uri; AudioCacheMap
 * implements it, adding an entry when a setter names an unknown uri and returning an empty item
 * when a getter does.
 */
package com.briravia.l7or2019;

/**
 * The cache of downloaded audio files, keyed by source uri.
 */
public interface CacheStore {
    boolean containsItem(String uri);

    void setListener(CacheListener listener);

    boolean isCached(String uri);

    CacheItem getItem(String uri);

    ItemStatus getStatus(String uri);

    String getCacheDirPath();

    String getFilePath(String uri);

    String getSourceUri(String resourceFileName);

    String generatePath(String uri);

    void setSize(String uri, int size);

    void setStatus(String uri, ItemStatus status);

    void setPath(String uri, String filePath);

    void setSizeAndStatus(String uri, int size, ItemStatus status);

    void setPersistent(String uri, boolean persistent);
}
