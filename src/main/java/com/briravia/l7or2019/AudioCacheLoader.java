package com.briravia.l7or2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Reads the cache map from the app's private file named by FILENAME, off the main thread, and
 * broadcasts LOADED with the map in AUDIO_CACHE, or ERROR. A file that does not exist yet loads as
 * an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.briravia.l7or2019.extra.FILENAME");
        final Intent result = new Intent("com.briravia.l7or2019.AudioCacheLoader.broadcast.LOADED");
        // The parcel is obtained before the try so the finally block can recycle it after success
        // and after any failure.
        final Parcel parcel = Parcel.obtain();
        try {
            final File file = getFileStreamPath(filename);
            AudioCacheMap cache = new AudioCacheMap();
            if (file.exists()) {
                final byte[] data;
                try (InputStream in = new FileInputStream(file)) {
                    data = in.readAllBytes();
                }
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it is rewound
                // before the CREATOR reads the item count.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            result.putExtra("com.briravia.l7or2019.extra.AUDIO_CACHE", cache);
        } catch (Exception e) {
            // Any failure, such as a missing name, unreadable file or bad data, turns the result
            // into ERROR with no AUDIO_CACHE extra.
            result.setAction("com.briravia.l7or2019.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed on every result so the receiver can match it against the load it is
        // waiting for.
        result.putExtra("com.briravia.l7or2019.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
