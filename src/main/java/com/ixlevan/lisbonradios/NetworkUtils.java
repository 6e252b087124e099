/*
 * Keeps the application context and the cache path in static volatile fields that init fills, so
 * later checks on any thread can reach system services without a Context argument.
 * isDownloadAllowed combines the connectivity check with the storage check.
 */
package com.ixlevan.lisbonradios;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * The device state the cache asks about: network and storage. The checks take no arguments, so
 * init holds the application context; AudioCacheService calls it when it is created.
 */
public final class NetworkUtils
{
    private static volatile Context appContext;

    private static volatile String cacheDirectory;

    private NetworkUtils()
    {
    }

    /**
     * Keeps the application context and chooses the cache directory: "audio_cache" in the app's
     * external files.
     */
    static void init(Context context)
    {
        // The static field holds the application context rather than the caller; the caller itself
        // is used only when there is no application context.
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        appContext = app;
        cacheDirectory = new File(app.getExternalFilesDir(null), "audio_cache").getAbsolutePath();
    }

    /** true when a network is active and connected; false when unknown (before init) */
    public static boolean isOnline()
    {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** true when the cache directory, or the folder it is to be made in, can be written */
    public static boolean isStorageReady()
    {
        File dir = new File(getCacheDirectory());
        // Before the directory exists its parent is tested instead, since that is where it would
        // be made; e.g. a missing audio_cache under a writable files folder still counts as ready.
        return (dir.isDirectory() ? dir : dir.getParentFile()).canWrite();
    }

    /** true when a download can be made now and stored */
    public static boolean isDownloadAllowed()
    {
        return isOnline() && isStorageReady();
    }

    /** The directory of cached audio files, chosen by init. */
    static String getCacheDirectory()
    {
        return cacheDirectory;
    }
}
