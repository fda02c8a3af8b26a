/*
 * Gives a single yes-or-no connectivity check that uses the Application's context.
 */
package com.soldeno.sabyan.gambus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's connectivity state. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True when the active network is connected. */
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) GambusApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as disconnected.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
