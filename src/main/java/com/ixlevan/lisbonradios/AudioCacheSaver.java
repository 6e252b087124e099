/*
 * The map is taken from AudioCacheService's registry when the request is handled, not when it was
 * queued, so changes made in between are saved. AudioCacheUpdater also uses writeCacheFile and
 * workNotification, so both services write the same format and show the same style of
 * notification.
 */
package com.ixlevan.lisbonradios;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME (AudioCacheService.getCache)
 * to the app's private file FILENAME, then broadcasts (local, CATEGORY_DEFAULT) SAVED, CANCELLED
 * or ERROR with FILENAME. AudioCacheService starts it as a foreground service, so it shows a
 * notification while it runs. Requests are handled one at a time on a worker thread.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.ixlevan.lisbonradios.";
    private static final String BROADCAST = PREFIX + "AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /** the channel AudioCacheService creates for its own notification */
    static final String CHANNEL_ID = "audio_cache";

    private static final int NOTIFICATION_ID = 0x0ac5a7e;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs for every start command, before the request is queued, so the service is already in
        // the foreground when onHandleIntent begins. One fixed id means repeated starts update a
        // single notification.
        startForeground(NOTIFICATION_ID, workNotification(this, getString(R.string.status_saving_cache)));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // The notification is removed once the service is destroyed.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
        // A missing name or an unregistered map is reported as ERROR without the file being
        // touched.
        if (filename == null || filename.length() == 0 || map == null) {
            result = "ERROR";
        } else {
            try {
                writeCacheFile(this, filename, map);
                result = "SAVED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes the map to the app's private file FILENAME. */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * The notification a worker service shows while it runs in the foreground, on the cache's
     * channel, which AudioCacheService creates.
     */
    static Notification workNotification(Context context, CharSequence text)
    {
        // Ongoing, with no timestamp, and placed in the service category.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(text)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
