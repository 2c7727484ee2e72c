package com.zalriBex.remixenak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the network can be used, from the system's connectivity service.
 */
final class ConnectivityCheck {
    private static Context context;

    private ConnectivityCheck() {
    }

    /**
     * Gives the check the context to reach the connectivity service through; the audio cache
     * service, which every caller goes through, calls it when it is created.
     */
    static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * @return {@code true} if a network is connected.
     */
    static boolean isAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * @return {@code true} if the connected network is Wi-Fi.
     */
    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
