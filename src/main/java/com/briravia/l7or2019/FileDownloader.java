/*
 * Runs downloads one at a time on the IntentService worker thread, while cancels are caught on the
 * main thread in onStartCommand before being queued. The two threads share currentUri, set while a
 * transfer runs, and cancelled, which the copy loop checks between reads. Every outcome is
 * broadcast with CATEGORY_DEFAULT and FROM_URI, and a failure or cancel deletes the file at
 * TO_PATH.
 */
package com.briravia.l7or2019;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI to the file TO_PATH off the main thread, one download at a time, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the transfer that is
 * running for its FROM_URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel is marked here on the main thread, so it reaches the running transfer rather
        // than waiting in the queue behind it.
        if (intent != null && "com.briravia.l7or2019.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String uri = intent.getStringExtra("com.briravia.l7or2019.extra.FROM_URI");
            // Only the transfer now running can be cancelled; a cancel for a queued download has
            // no effect, since onHandleIntent ignores the cancel intent and clears the flag when
            // that download starts.
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Downloads come without an action; a CANCEL has already been handled in onStartCommand.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        final String uri = intent.getStringExtra("com.briravia.l7or2019.extra.FROM_URI");
        final String path = intent.getStringExtra("com.briravia.l7or2019.extra.TO_PATH");
        final boolean autoplay = intent.getBooleanExtra("com.briravia.l7or2019.extra.AUTOPLAY", false);
        final File file = new File(path);
        // Without OVERWRITE an existing file counts as done and is reported as DOWNLOADED with no
        // network access.
        if (!intent.getBooleanExtra("com.briravia.l7or2019.extra.OVERWRITE", false) && file.exists()) {
            broadcastDownloaded(uri, path, autoplay);
            return;
        }
        // Cleared before each transfer so a cancel left over from an earlier one does not stop
        // this one.
        cancelled = false;
        currentUri = uri;
        try {
            final URLConnection connection = new URL(uri).openConnection();
            final String accept = intent.getStringExtra("com.briravia.l7or2019.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // A status of 400 or above takes the error path, e.g. with ERROR_MESSAGE "HTTP 404
                // Not Found".
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.briravia.l7or2019.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters: "text/html;
            // charset=utf-8" is checked as "text/html", so the list must hold lowercase types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            final Intent downloading = broadcast("com.briravia.l7or2019.FileDownloader.broadcast.DOWNLOADING", uri);
            downloading.putExtra("com.briravia.l7or2019.extra.TO_PATH", path);
            sendBroadcast(downloading);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read of up to 8192 bytes, so a cancel stops the
                // copy once the read in progress returns.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (cancelled) {
                // The partly written file is removed before CANCELLED is sent.
                file.delete();
                sendBroadcast(broadcast("com.briravia.l7or2019.FileDownloader.broadcast.CANCELLED", uri));
            } else {
                broadcastDownloaded(uri, path, autoplay);
            }
        } catch (IOException | RuntimeException e) {
            // This also removes a file that was already there when OVERWRITE let the transfer
            // start; a null exception message is sent as the text "null".
            file.delete();
            final Intent error = broadcast("com.briravia.l7or2019.FileDownloader.broadcast.ERROR", uri);
            error.putExtra("com.briravia.l7or2019.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            sendBroadcast(error);
        } finally {
            // Cleared in every outcome, so a later cancel for this uri finds no running transfer.
            currentUri = null;
        }
    }

    private Intent broadcast(final String action, final String uri) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.briravia.l7or2019.extra.FROM_URI", uri);
        return intent;
    }

    private void broadcastDownloaded(final String uri, final String path, final boolean autoplay) {
        final Intent intent = broadcast("com.briravia.l7or2019.FileDownloader.broadcast.DOWNLOADED", uri);
        intent.putExtra("com.briravia.l7or2019.extra.TO_PATH", path);
        intent.putExtra("com.briravia.l7or2019.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
}
