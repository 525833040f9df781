/*
 * Turns FileDownloader progress and result broadcasts into cache status changes and AudioCache
 * broadcasts on the owning service. Each branch reads FROM_URI and acts only for a non-empty uri
 * that the cache already contains, so broadcasts for unknown items change nothing. DOWNLOADING and
 * DOWNLOADED set the status and re-broadcast with the target path. CANCELLED only sets the status,
 * and ERROR sets it and sends an error broadcast.
 */
package com.briravia.l7or2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
		if ("com.briravia.l7or2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			final String uri = intent.getStringExtra("com.briravia.l7or2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (service.cache.containsItem(uri)) {
                    final String path = intent.getStringExtra("com.briravia.l7or2019.extra.TO_PATH");
                    // The item moves from QUEUED to DOWNLOADING, and clients get the path the file
                    // is being written to.
                    service.cache.setStatus(uri, ItemStatus.DOWNLOADING);
                    service.broadcastDownloading(uri, path);
                }
            }
		}
        if ("com.briravia.l7or2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			final String uri = intent.getStringExtra("com.briravia.l7or2019.extra.FROM_URI");
			if (uri != null && uri.length() > 0) {
                if (service.cache.containsItem(uri)) {
                    final String path = intent.getStringExtra("com.briravia.l7or2019.extra.TO_PATH");
                    // A finished download is made persistent before its status becomes DOWNLOADED,
                    // and the autoplay flag from the request is passed through unchanged.
                    service.cache.setPersistent(uri, true);
                    service.cache.setStatus(uri, ItemStatus.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.briravia.l7or2019.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(uri, path, autoplay);
                }
			}
        } else if ("com.briravia.l7or2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.briravia.l7or2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (service.cache.containsItem(uri)) {
                    // A cancellation is recorded only in the cache, and no broadcast is sent from
                    // this method, unlike the other outcomes.
                    service.cache.setStatus(uri, ItemStatus.CANCELLED);
                }
            }
        } else if ("com.briravia.l7or2019.FileDownloader.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.briravia.l7or2019.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (service.cache.containsItem(uri)) {
                    service.cache.setStatus(uri, ItemStatus.ERROR);
                    final String msg = intent.getStringExtra("com.briravia.l7or2019.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE goes out together with the uri through
                    // broadcastErrorMessage; otherwise the generic error carries an empty FILE and
                    // no uri.
                    if(msg != null && msg.length() > 0) {
                        service.broadcastErrorMessage(uri, msg);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
	}
}
