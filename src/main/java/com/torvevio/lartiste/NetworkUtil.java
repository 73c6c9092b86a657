/*
 * Static connectivity check against a context stored once; setContext must run before isConnected,
 * which is true only when an active network exists and reports itself connected.
 */
package com.torvevio.lartiste;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {

    private static Context context;

    private NetworkUtil() {
    }

    /** The app's context, handed over once by AudioCacheService.onCreate. */
    static void setContext(Context appContext) {
        context = appContext;
    }

    public static boolean isConnected() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return null != info && info.isConnected();
    }
}
