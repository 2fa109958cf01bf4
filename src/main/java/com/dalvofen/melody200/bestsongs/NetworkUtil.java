package com.dalvofen.melody200.bestsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks made through the application Context that App keeps.
 */
public class NetworkUtil {
    /**
     * True when Android reports a connected active network.
     */
    public static boolean isAvailable() {
        Context context = App.getContext();
        // Before App.onCreate there is no Context, so the network counts as unavailable.
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        // No active network, or one that is not yet connected, counts as unavailable.
        return (network != null) && network.isConnected();
    }
}
