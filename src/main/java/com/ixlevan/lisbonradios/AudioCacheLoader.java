/*
 * AudioCacheLoader only registers the map and echoes MERGE_AND_DELETE back, leaving any merge or
 * delete to whoever receives the broadcast. While the map is read,
 * AudioCacheService.getMaxCacheSize() bounds it, so items past the limit are dropped as it loads.
 */
package com.ixlevan.lisbonradios;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads a saved AudioCacheMap from the app's private file FILENAME, registers it with
 * AudioCacheService.putCache(FILENAME, map) and then broadcasts (local, CATEGORY_DEFAULT)
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, each with FILENAME and MERGE_AND_DELETE echoed.
 * Requests are handled one at a time on a worker thread.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.ixlevan.lisbonradios.";
    /**
     * The result name is appended to form the action, for example PREFIX +
     * "AudioCacheLoader.broadcast.LOADED".
     */
    private static final String BROADCAST = PREFIX + "AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            // A null intent ends here with no broadcast.
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        try {
            AudioCacheMap map = readCacheFile(this, filename);
            // Reached only after a complete read; any exception skips registration and sets the
            // result instead.
            AudioCacheService.putCache(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the map saved in the app's private file; FileNotFoundException when there is none.
     */
    static AudioCacheMap readCacheFile(Context context, String filename) throws IOException
    {
        InputStream in = new BufferedInputStream(context.openFileInput(filename));
        try {
            return AudioCacheMap.readFrom(in, AudioCacheService.getMaxCacheSize());
        } finally {
            // Closed in finally, so the file is released even when readFrom throws partway
            // through.
            in.close();
        }
    }
}
