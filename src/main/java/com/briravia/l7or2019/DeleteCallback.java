package com.briravia.l7or2019;

/**
 * Finishes AudioCacheService.deleteItem once FileDeleteTask has run: the entry is no longer cached
 * and DELETED is broadcast, or ERROR names the file that could not be deleted.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    public DeleteCallback(final AudioCacheService service, final String uri, final String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    public void onDeleted(final boolean deleted) {
        if (deleted) {
            // The entry stays in the map but is made non-persistent, then set to READY, so
            // isCached turns false while the uri is still known.
            service.setPersistent(uri, false);
            service.setStatus(uri, ItemStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            // On failure the entry is left as it was.
            service.broadcastErrorFile(path);
        }
    }
}
