package net.rendavo.tiqabenafs.ibrahimelfiky;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Answers from any thread whether storage and the network are ready for a download. The cache
 * service calls {@link #init} when it starts, so that the network can be asked.
 */
public final class ConnectivityChecker {
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True while a network is connected. Before init there is no way to ask, so the download is
     * left to fail on its own.
     */
    public static boolean canDownload() {
        Context context = appContext;
        if (context == null) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
