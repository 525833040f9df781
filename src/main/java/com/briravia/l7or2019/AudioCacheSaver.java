package com.briravia.l7or2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the cache map passed in AUDIO_CACHE, in its Parcel form, to the app's private file named
 * by FILENAME, off the main thread, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.briravia.l7or2019.extra.FILENAME");
        final Intent result = new Intent("com.briravia.l7or2019.AudioCacheSaver.broadcast.SAVED");
        final Parcel parcel = Parcel.obtain();
        try {
            // A missing AUDIO_CACHE extra gives null, and writeToParcel then throws, which is
            // reported as ERROR like any other failure.
            final AudioCacheMap cache = intent.getParcelableExtra("com.briravia.l7or2019.extra.AUDIO_CACHE");
            cache.writeToParcel(parcel, 0);
            // These are the exact bytes that AudioCacheLoader passes to Parcel.unmarshall.
            try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(parcel.marshall());
            }
        } catch (Exception e) {
            result.setAction("com.briravia.l7or2019.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed so the receiver can match it against savingFile.
        result.putExtra("com.briravia.l7or2019.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
