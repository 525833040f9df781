/*
 * Handles the result broadcasts of the cache saver for AudioCacheService. A result is accepted
 * only when its FILENAME extra equals service.savingFile. SAVED, CANCELLED and ERROR each forward
 * the outcome to the service's clients and clear the saving state. Each then starts any load that
 * selectFile queued in pendingLoad while the save ran, so a switch of cache file goes ahead
 * whatever the save's outcome.
 */
package com.briravia.l7or2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheSaverReceiver(final AudioCacheService service) {

        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.briravia.l7or2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String filename = intent.getStringExtra("com.briravia.l7or2019.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {

                service.broadcastSaved(filename);

                // saving and savingFile are cleared before the pending load starts, so a later
                // saveCache of this same file is no longer blocked by the duplicate check.
                service.saving = false;
                service.savingFile = "";

                // Load the file that was selected while saving
                if(service.pendingLoad != null && service.pendingLoad.length() > 0) {
                    service.startLoad(service.pendingLoad);
                    service.pendingLoad = "";
                }
            }
        } else if ("com.briravia.l7or2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            final String filename = intent.getStringExtra("com.briravia.l7or2019.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {

                service.broadcastCancelled(filename);

                service.saving = false;
                service.savingFile = "";

                // Load the file that was selected while saving
                if(service.pendingLoad != null && service.pendingLoad.length() > 0) {
                    service.startLoad(service.pendingLoad);
                    service.pendingLoad = "";
                }
            }
        } else if ("com.briravia.l7or2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            final String filename = intent.getStringExtra("com.briravia.l7or2019.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {

                service.broadcastError();

                service.saving = false;
                service.savingFile = "";

                // Load the file that was selected while saving
                if(service.pendingLoad != null && service.pendingLoad.length() > 0) {
                    service.startLoad(service.pendingLoad);
                    service.pendingLoad = "";
                }
            }
        }
    }
}
