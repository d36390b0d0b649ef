package com.melratia.fullsongwalkeraladin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context at hand. The component that starts first hands on
 * its Context through init; until then there counts as no network.
 */
final class ConnectivityUtil {
    private static volatile Context appContext;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    static boolean isOnWifi() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected()
                && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
