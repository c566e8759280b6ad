package com.brilaRia.aghanimasnawa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection. It needs the application Context, which
 * the app hands it through init when it starts.
 */
public class ConnectivityChecker {
    private static Context context;

    static void init(Context context) {
        // Only the application Context is kept, so the static field does not hold on to the
        // activity or service passed in.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    /**
     * True when the active network is connected. False before init.
     */
    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        return (info != null) && info.isConnected();
    }
}
