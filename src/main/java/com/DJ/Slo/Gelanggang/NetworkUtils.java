package com.DJ.Slo.Gelanggang;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network and storage checks of the audio cache. The callers pass no Context, so the cache
 * service hands over the application's when it is created (setContext); before that no network
 * is seen.
 */
public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager connectivity() {
        Context context = appContext;
        return (context != null)
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    /** A network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager cm = connectivity();
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** The external storage that holds the cached files is mounted, so they can be trusted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A queued download may start now: a network is connected and it is not metered. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager cm = connectivity();
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    }
}
