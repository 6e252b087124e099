package com.ixlevan.lisbonradios;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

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

    private static final Object WRITE_LOCK = new Object();

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, workNotification(this, getString(R.string.status_saving_cache)));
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
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result;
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

    /**
     * Writes the map to a temporary file beside FILENAME and renames it over FILENAME, so a reader
     * never sees half a file. Writes (this saver's and AudioCacheUpdater's) take turns, each
     * taking its snapshot of the map when its turn comes: an older snapshot of a map can never
     * land over a newer one.
     */
    static void writeCacheFile(Context context, String filename, AudioCacheMap map) throws IOException
    {
        synchronized (WRITE_LOCK) {
            writeCacheFileLocked(context, filename, map);
        }
    }

    private static void writeCacheFileLocked(Context context, String filename, AudioCacheMap map) throws IOException
    {
        File dir = context.getFilesDir();
        File target = new File(dir, filename);
        File temp = File.createTempFile(filename, ".tmp", dir);
        try {
            FileOutputStream fileOut = new FileOutputStream(temp);
            BufferedOutputStream out = new BufferedOutputStream(fileOut);
            try {
                map.writeTo(out);
                out.flush();
                fileOut.getFD().sync();
            } finally {
                out.close();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * The notification a worker service shows while it runs in the foreground, on the cache's
     * channel (created here too, in case this service runs without AudioCacheService).
     */
    static Notification workNotification(Context context, CharSequence text)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(text)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
