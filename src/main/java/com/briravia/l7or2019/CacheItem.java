package com.briravia.l7or2019;

/**
 * One cache entry: the source uri, the file it is stored in, its size, status and whether it is
 * kept in the cache.
 */
public class CacheItem {
    public String uri;
    /**
     * A new entry has an empty path, size 0, status NONE and is not persistent until set.
     */
    public String filePath = "";
    public int size;
    public ItemStatus status = ItemStatus.NONE;
    public boolean persistent;

    public CacheItem(final String uri) {
        this.uri = uri;
    }

    /**
     * An entry that is not there.
     */
    public static CacheItem empty() {
        // The uri is empty and the entry is in no map.
        return new CacheItem("");
    }
}
