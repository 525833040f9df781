/*
 * Answers whether a network is connected, using a Context stored once by init and shared
 * statically.
 */
package com.briravia.l7or2019;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService hands it its Context in
 * onCreate.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    public static void init(final Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's Context.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        // Before init it answers false, as it does when no ConnectivityManager is returned.
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
