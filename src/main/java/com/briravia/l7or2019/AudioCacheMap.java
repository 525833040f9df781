/*
 * Holds the cache entries in a LinkedHashMap keyed by source uri, so iteration, parcelling and
 * getSourceUri all follow insertion order. Setters go through item(), which adds a missing entry,
 * while getters go through getItem(), which hands back a detached empty CacheItem instead, so
 * reading never grows the map. Status changes pass through changeStatus, the one place the
 * listener is told. writeToParcel and CREATOR must write and read the same fields in the same
 * order, and AudioCacheSaver and AudioCacheLoader rely on that for the saved file.
 */
package com.briravia.l7or2019;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache itself: entries kept by source uri, passed between the services in its Parcel form.
 * The listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    /**
     * Returns the entry for uri, adding a new one with default fields when absent; every setter
     * uses it, so setting anything on an unknown uri creates its entry.
     */
    private CacheItem item(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Notifies only on a real change: setting DOWNLOADED twice tells the listener once.
     */
    private void changeStatus(final CacheItem item, final ItemStatus status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(item.uri, status);
            }
        }
    }

    @Override
    public boolean containsItem(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        // Only the persistent flag counts here; an entry that is DOWNLOADED but not persistent is
        // not cached.
        return item != null && item.persistent;
    }

    @Override
    public CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // The empty item is new on each call and never stored, so changing its fields has no
        // effect on the map.
        return item == null ? CacheItem.empty() : item;
    }

    @Override
    public ItemStatus getStatus(final String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getCacheDirPath() {
        final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "com.briravia.l7or2019").getPath();
    }

    @Override
    public String getFilePath(final String uri) {
        return getItem(uri).filePath;
    }

    @Override
    public String getSourceUri(final String resourceFileName) {
        // Compares only the file name part of each stored path and returns the first match in
        // insertion order, or "" when none matches.
        for (final CacheItem item : items.values()) {
            if (new File(item.filePath).getName().equals(resourceFileName)) {
                return item.uri;
            }
        }
        return "";
    }

    @Override
    public String generatePath(final String uri) {
        final String name = Uri.parse(uri).getLastPathSegment();
        final int dot = name == null ? -1 : name.lastIndexOf('.');
        final String extension = dot < 0 ? "" : name.substring(dot);
        return new File(getCacheDirPath(), UUID.randomUUID() + extension).getPath();
    }

    @Override
    public void setSize(final String uri, final int size) {
        item(uri).size = size;
    }

    @Override
    public void setStatus(final String uri, final ItemStatus status) {
        changeStatus(item(uri), status);
    }

    @Override
    public void setPath(final String uri, final String filePath) {
        item(uri).filePath = filePath;
    }

    @Override
    public void setSizeAndStatus(final String uri, final int size, final ItemStatus status) {
        final CacheItem item = item(uri);
        item.size = size;
        changeStatus(item, status);
    }

    @Override
    public void setPersistent(final String uri, final boolean persistent) {
        item(uri).persistent = persistent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(items.size());
        for (final CacheItem item : items.values()) {
            dest.writeString(item.uri);
            dest.writeString(item.filePath);
            dest.writeInt(item.size);
            // Status is stored by name, so reordering ItemStatus keeps saved files readable, while
            // renaming a constant makes valueOf throw when they are read back.
            dest.writeString(item.status.name());
            dest.writeInt(item.persistent ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            final int count = source.readInt();
            for (int i = 0; i < count; i++) {
                // item() reuses an existing entry, so a uri repeated in the parcel keeps its first
                // position and takes the last values read.
                final CacheItem item = map.item(source.readString());
                item.filePath = source.readString();
                item.size = source.readInt();
                item.status = ItemStatus.valueOf(source.readString());
                item.persistent = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
