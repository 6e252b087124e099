/*
 * The chosen map is updated with setDownloaded and written back within the same request. A
 * registered map's listeners therefore hear of the change, and the file ends up matching the map.
 * Requests are handled one at a time on this service's single worker thread.
 */
package com.ixlevan.lisbonradios;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a finished download in a cache map that is not AudioCacheService's current one: the map
 * registered under AUDIO_CACHE_FILENAME (AudioCacheService.getCache), else the one saved in that
 * file (else a new one), gets KEY marked as stored at PATH, and is saved to that file.
 *
 * <p>Action SET_DOWNLOADED. Broadcasts (local, CATEGORY_DEFAULT) SAVED, CANCELLED or ERROR with
 * every extra of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). AudioCacheService starts
 * it as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.ixlevan.lisbonradios.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    private static final int NOTIFICATION_ID = 0x0ac0da7e;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.workNotification(this, getString(R.string.status_updating_cache)));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Null intents and other actions are dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // The map is looked up in order: the registered map, then the saved file, then a new
            // map with the service's size limit if the file does not exist yet.
            if (map == null) {
                try {
                    // Any other read failure falls through to the catches below, so nothing is
                    // saved and the result is ERROR or CANCELLED.
                    map = AudioCacheLoader.readCacheFile(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // setDownloaded ignores a null or empty key, but the file is still written.
            map.setDownloaded(key, path);
            AudioCacheSaver.writeCacheFile(this, filename, map);
            result = "SAVED";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is echoed back, so the receiver gets KEY, PATH, AUTOPLAY and
        // AUTOPLAY_INTENT without keeping its own record of the request.
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
