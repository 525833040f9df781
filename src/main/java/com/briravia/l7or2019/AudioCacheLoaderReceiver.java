/*
 * Handles the result broadcasts of the cache loader for AudioCacheService and writes straight into
 * the service's package-private fields. A result counts only when its FILENAME extra equals
 * service.loadingFile, so results for any other file are ignored. LOADED swaps in the parcelled
 * cache and records it as loadedFile. CANCELLED and ERROR only forward the outcome. Each accepted
 * result then clears the loading state so that startLoad can run again.
 */
package com.briravia.l7or2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheLoaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.briravia.l7or2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.briravia.l7or2019.extra.FILENAME");
            // Once loadingFile is reset to "" below, a repeated LOADED for the same file no longer
            // matches and is dropped.
            if (filename != null && filename.equals(service.loadingFile)) {
                service.loadedFile = filename;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.briravia.l7or2019.extra.AUDIO_CACHE");
                // The pending load is done if it was this file
                if(filename.equals(service.pendingLoad)) {
                    service.pendingLoad = "";
                }
                // The replacement cache gets its own listener here, because the listener attached
                // in onCreate stays on the previous object.
                service.cache.setListener(new LoadedCacheListener(this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.briravia.l7or2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("com.briravia.l7or2019.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.briravia.l7or2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("com.briravia.l7or2019.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                // The error broadcast carries no filename; loadedFile and cache keep their
                // previous values.
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
