/*
 * Keeps a map of cached audio files keyed by source URI, downloads the files it lacks, and saves
 * that map under a named cache file. Requests come in through onStartCommand or the public
 * AudioCacheApi methods. The service hands the actual download, load, save and update work to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, whose results return as
 * local broadcasts to the four inner receivers. Those receivers update the current AudioCacheMap,
 * send simpler events to the UI, and keep the counters that decide when to save and when to leave
 * the foreground. A static map shares AudioCacheMap instances by cache-file key, and change and
 * save timestamps decide whether a save is needed.
 */
package com.ixlevan.lisbonradios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works on one current AudioCacheMap at a time (cache, named by currentKey). It tracks at most one
 * running load in loadingFile and one running save in savingFile. A key left in pendingKey is
 * loaded once the running save reports back.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Holds an AudioCacheMap per cache-file key. It is static, so it outlives a single service
     * instance within the process. It stays null until the first putCache, which creates it as a
     * ConcurrentHashMap, so every reader checks for null first.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * The capacity passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize()
    {
        return 1024;
    }

    /**
     * Set in onCreate. Every receiver registration and every outgoing event goes through it, so no
     * broadcast helper may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * The cache-file key that the current map belongs to, empty until switchTo or a load sets it.
     * It is stamped into download and cancel requests as AUDIO_CACHE_FILENAME, so returning
     * downloader broadcasts can be matched against it.
     */
    private String currentKey = "";

    /**
     * The file name handed to the loader, or empty when no load is running. startLoader uses it to
     * skip a duplicate request, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and
     * ERROR against it.
     */
    private String loadingFile;

    /**
     * The file name handed to the saver. Saver broadcasts naming any other file are ignored, and
     * it is reset to empty when the save ends so that the next save of the same file can start.
     */
    private String savingFile;

    /**
     * An optional callback that receives each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private StatusListener listener;

    /**
     * hasUnsavedChanges compares these two times. For example, a change at 1000 and a save at 900
     * gives 1000 > 900, so a save is due; a SAVED result sets lastSaveTime to the current time,
     * which clears that until the next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Counts downloads that hold the foreground notification. showForegroundNotification adds one
     * per started download, and each terminal event for a counted download subtracts one. For
     * example, two downloads give 2; the first DOWNLOADED leaves 1 and the service stays in the
     * foreground; the second gives 0, which triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Turns an AudioCacheMap file-removal result into either a DELETED broadcast or an error
     * message with the path inserted into the string resource.
     */
    private AudioCacheMap.FileRemovalListener fileRemovalListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public void onFileRemoved(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key ,getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Gives the field a map before onCreate runs. onCreate replaces it only if it is null or the
     * EMPTY map, and then attaches statusListener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getMaxCacheSize(), fileRemovalListener);

    /**
     * Attached to each map that becomes current. Every item state change passes through here.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            // Stamping the change time is what makes hasUnsavedChanges true, so saveIfChanged
            // depends on this line.
            lastChangeTime = System.currentTimeMillis();
            // show on ui
            android.content.Intent broadcastIntent = new android.content.Intent();
            broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            // provide callback
            StatusListener sl = listener;
            if(sl != null) {
                sl.onStatusChanged(key, state);
            }
        }
    };

    /**
     * URIs whose download this service started, or saw start, and has not yet seen end. A terminal
     * event decrements activeDownloads only for URIs in this set. The set is dropped back to null
     * whenever it empties, so isDownloadPending checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * A key to load after the running save ends. The saver receiver starts it, and startLoader or
     * a LOADED result clears it.
     */
    private String pendingKey = "";

    /**
     * Receives FileDownloader events. An event is handled when its cache file is the current one,
     * or when the current map tracks the URI.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.ixlevan.lisbonradios.extra.AUDIO_CACHE_FILENAME");
            // For example, if a download was started under key "a" and currentKey is now "b",
            // current is false and the event is handled here only if the map for "b" tracks the
            // URI.
            boolean current = filename != null && filename.equals(currentKey);

            // This block does not return, but the action checks below cannot match the same
            // action, so the method ends after it.
            if ("com.ixlevan.lisbonradios.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(current || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlevan.lisbonradios.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI to the pending set lets a download that this service did
                        // not start still decrement the counter when it ends.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // Marks the item flagged and DOWNLOADED, fires the autoplay intent if one was
            // requested, and updates the pending and active bookkeeping. deleteCached clears the
            // flag again.
            if ("com.ixlevan.lisbonradios.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlevan.lisbonradios.extra.TO_PATH");
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so the download still
                                    // counts as done.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This is computed before the removal below, because removing the URI
                        // would make isDownloadPending return false.
                        boolean postBroadcast = current || isDownloadPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED goes to the UI even for a download that was not counted.
                        broadcastDownloaded(fromUri, toPath);
                        // Only counted downloads decrement activeDownloads. When the count reaches
                        // zero it is clamped, pending changes are saved, and the notification is
                        // removed.
                        if (postBroadcast) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the URI was handled above. The request needs a cache
                    // filename, URI and path that are all non-empty. The updater's result returns
                    // through AudioCacheUpdaterReceiver.
                    if(!current) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.ixlevan.lisbonradios.extra.TO_PATH");
                        if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            android.content.Intent updaterIntent = new android.content.Intent("com.ixlevan.lisbonradios.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // The original extras are copied first, so that the explicit
                                // filename, key and path set below override any of the same name.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.ixlevan.lisbonradios.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.ixlevan.lisbonradios.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixlevan.lisbonradios.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // Shows download progress in the notification. Only the notification changes here, not
            // the item state.
            if ("com.ixlevan.lisbonradios.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(current || cache.isTracked(fromUri)) {
                        long downloadedBytes = intent.getLongExtra("com.ixlevan.lisbonradios.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlevan.lisbonradios.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.ixlevan.lisbonradios.extra.TO_PATH");
                        // For example, "/data/cache/track.mp3" gives "track.mp3"; a missing path
                        // gives an empty text.
                        String fn = toPath != null ? AudioCacheService.fileNameOf(toPath) : "";

                        // show on notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(fn)
                                .setProgress((int)totalBytes, (int) downloadedBytes, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Marks the item CANCELLED, and for a counted download releases its slot just as
            // DOWNLOADED does, but sends no event to the UI.
            if ("com.ixlevan.lisbonradios.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(current || cache.isTracked(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (current || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // Marks the item ERROR and reports it. A downloader message is carried in the FILE
            // extra; with no message, broadcastError sends an empty FILE.
            if ("com.ixlevan.lisbonradios.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(current || cache.isTracked(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            android.content.Intent broadcastIntent = new android.content.Intent();
                            broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        // A failed download ends just like a finished one for the counter, so the
                        // foreground can still be released.
                        if (current || isDownloadPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. Each result applies only to the file currently being
     * saved. It frees savingFile and then starts any load that pendingKey holds.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.lisbonradios.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only SAVED advances lastSaveTime. After CANCELLED or ERROR the map still
                    // counts as unsaved, so a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if(pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            }

            if ("com.ixlevan.lisbonradios.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            }

            if ("com.ixlevan.lisbonradios.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if(pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            }
        }
    }
    /**
     * These are created and registered in onCreate and set to null in onDestroy. The null checks
     * keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Receives results of the SET_DOWNLOADED requests that the downloader receiver forwards for
     * other cache files.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            // The updater has recorded the download in the other file. Autoplay fires here, and
            // DOWNLOADED is sent whether or not the URI was counted.
            if ("com.ixlevan.lisbonradios.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixlevan.lisbonradios.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixlevan.lisbonradios.extra.PATH");
                    if(intent.getBooleanExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The counter is decremented only when this service counted the URI, so
                    // downloads recorded for other files do not unbalance it.
                    if(isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // A cancelled or failed update only releases the download's slot and sends nothing to
            // the UI.
            if ("com.ixlevan.lisbonradios.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixlevan.lisbonradios.extra.KEY");
                if (key != null && key.length() > 0) {
                    if(isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.ixlevan.lisbonradios.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixlevan.lisbonradios.extra.KEY");
                if (key != null && key.length() > 0) {
                    if(isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Receives AudioCacheLoader results for both normal loads and merge-and-delete loads, which
     * the MERGE_AND_DELETE extra tells apart.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.lisbonradios.extra.MERGE_AND_DELETE", false);
                if (filename != null && filename.length() > 0) {
                    // The merge branch takes the map loaded for another file, merges the current
                    // map into it, and makes it the current map under currentKey. It then deletes
                    // the other file and forgets that key.
                    if(mergeAndDelete) {
                        if(filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                            // Nothing happens if the static map holds no map for that file name.
                            AudioCacheMap alternateCache = getCache(filename);
                            if(alternateCache != null) {
                                if (alternateCache != null) {
                                    // The listeners are re-pointed at this service, because the
                                    // adopted map becomes the current one.
                                    alternateCache.fileRemovalListener = fileRemovalListener;
                                    alternateCache.statusListener = statusListener;
                                    if (alternateCache != cache && cache != null) {
                                        alternateCache.mergeFrom(cache);
                                    }
                                    cache = alternateCache;
                                    // The map is stored under currentKey, not under filename,
                                    // because the merged data now belongs to the current file.
                                    putCache(currentKey, cache);
                                }

                                // delete the merged cache file if present
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    // The result of the delete is ignored. Marking the key below
                                    // stops mergeAndDelete from asking for it again, whether or
                                    // not the file was removed.
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null) {
                                    // Removing the entry leaves the merged map reachable only
                                    // under currentKey.
                                    caches.remove(filename);
                                }
                                // Marking the map changed makes the next saveIfChanged write the
                                // merged contents to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                        return;
                    }
                    // A normal load is applied only if its file is still current. If switchTo has
                    // moved on, the result is dropped.
                    if(filename.equals(currentKey)) {
                        // merge is true, so the map found for the key absorbs whatever the
                        // previous current map held.
                        setCurrentCache(filename, true);
                        if(filename.equals(pendingKey)) {
                            pendingKey = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }

                }
                return;
            }

            // Only the load that loadingFile names is reported as cancelled.
            if ("com.ixlevan.lisbonradios.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            if ("com.ixlevan.lisbonradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.lisbonradios.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked, so mergeAndDelete never requests
                // it again.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }

            if ("com.ixlevan.lisbonradios.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlevan.lisbonradios.extra.MERGE_AND_DELETE", false);
                // Merge failures are silent and are not marked, so a later mergeAndDelete for the
                // key tries again.
                if(mergeAndDelete) {
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
        }
    }

    /**
     * Stores or removes a map under a key. An empty or null key is ignored, and a null map removes
     * the entry. The shared map is created on first use.
     */
    public static void putCache(String key, AudioCacheMap cache)
    {
        if(key != null && key.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null) {
                if(cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map has been stored, or when the key is
     * unknown.
     */
    public static AudioCacheMap getCache(String key)
    {
        return key != null && key.length() > 0 && caches != null ? caches.get(key) : null;
    }

    /**
     * Records in private preferences ("notfound_" + key) that the key's cache file has nothing
     * more to merge; mergeAndDelete reads this flag. apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String key)
    {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    String prefKey = "notfound_" + key;
                    editor.putBoolean(prefKey, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel and the current map, and registers the receivers. The
     * broadcast manager is fetched first because each registration uses it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        NetworkUtils.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)  {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id must match the one used in getNotificationBuilder, or foreground
            // notifications on Android O and later have no channel.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // A low-importance channel that stays hidden on the lock screen and shows no badge,
            // lights or vibration, so progress updates stay quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getMaxCacheSize(), fileRemovalListener);
        }
        // Attaching statusListener is what turns item changes into broadcasts and change
        // timestamps.
        cache.statusListener = statusListener;

        if(downloaderReceiver == null) {
            android.content.IntentFilter downloaderFilter = new android.content.IntentFilter("com.ixlevan.lisbonradios.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlevan.lisbonradios.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixlevan.lisbonradios.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlevan.lisbonradios.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlevan.lisbonradios.FileDownloader.broadcast.ERROR");
            // Every event this service sends adds CATEGORY_DEFAULT, and the filters here list it
            // as well.
            downloaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if(saverReceiver == null) {
            android.content.IntentFilter saverFilter = new android.content.IntentFilter("com.ixlevan.lisbonradios.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlevan.lisbonradios.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlevan.lisbonradios.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Setting this to empty alongside the registration means no save counts as running
                // when the service starts.
                savingFile = "";
            }
        }
        if(loaderReceiver == null) {
            android.content.IntentFilter loaderFilter = new android.content.IntentFilter("com.ixlevan.lisbonradios.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlevan.lisbonradios.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlevan.lisbonradios.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlevan.lisbonradios.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if(updaterReceiver == null) {
            android.content.IntentFilter updaterFilter = new android.content.IntentFilter("com.ixlevan.lisbonradios.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlevan.lisbonradios.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlevan.lisbonradios.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters first, so that late broadcasts cannot touch state cleared below.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is set to null because startSaver reads the map. Its SAVED result is
        // no longer received, since the saver receiver is already gone.
        saveIfChanged();
        if(cache != null) {
            // The map may still sit in the static map after this service is gone, so its callbacks
            // into this instance are cut.
            cache.statusListener = null;
            cache.fileRemovalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true tells Android to call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches started commands by action. START and SET_ITEM do nothing here, and any action
     * not listed is ignored. START_NOT_STICKY means Android does not restart the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START and SET_ITEM need no further work
        if (!action.equals("com.ixlevan.lisbonradios.AudioCache.action.START")) {
            if (action.equals("com.ixlevan.lisbonradios.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FILENAME");
                // An empty FILENAME falls back to the current key. For example, an empty extra
                // with currentKey "b" saves to "b"; if both are empty, startSaver ignores the
                // request.
                if((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.ixlevan.lisbonradios.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED set, the save is skipped unless a status change is newer
                // than the last save.
                if(!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.ixlevan.lisbonradios.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FILENAME");
                if((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
                startLoader(filename);
            } else if (!action.equals("com.ixlevan.lisbonradios.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD")) {
                    String key = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.ixlevan.lisbonradios.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT");
                    // The boolean result of download is not reported back to the caller of the
                    // command.
                    download(key, overwrite, autoplay, pendingIntent);
                } else if (action.equals("com.ixlevan.lisbonradios.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.ixlevan.lisbonradios.extra.FROM_URI");
                    deleteCached(fromUri);
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Makes key the current cache file. The same key does nothing. If no key is set yet, the key
     * is adopted and the in-memory map is merged into the map found for it. Otherwise the old map
     * is stored and saved under its key before switching without a merge. key must not be null.
     */
    public final void switchTo(String key)
    {
        if(key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentKey)) {
                    return;
                }
                if (currentKey == null || currentKey.length() <= 0) {
                    setCurrentCache(key, true);
                    return;
                }
                putCache(currentKey, cache);
                saveCache(currentKey);
            }
            // This is also reached when cache is null, and then nothing is saved.
            setCurrentCache(key, false);
        }
    }

    /**
     * Starts AudioCacheLoader for a file. An empty name, or the file already loading, is ignored.
     * The result arrives at AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            android.content.Intent loadIntent = new android.content.Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ixlevan.lisbonradios.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            // A pending key that is loading now no longer needs to wait for a save.
            if(filename.equals(pendingKey)) {
                pendingKey = "";
            }
        }
    }

    /**
     * Stores the map under the file name in the static map and then starts the saver as a
     * foreground service. A repeat of the file already saving is ignored. A different file
     * replaces savingFile, so results for the earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
            android.content.Intent saveIntent = new android.content.Intent(this, AudioCacheSaver.class);
            putCache(filename, cacheMap);
            saveIntent.putExtra("com.ixlevan.lisbonradios.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Points cache at the map for key. If the static map has none, a fresh map is registered and a
     * load of the saved file is started, and its LOADED result calls back here with merge true. An
     * existing map gets this service's listeners and may absorb the previous map.
     */
    private void setCurrentCache(String key, boolean merge)
    {
        AudioCacheMap alternateCache = getCache(key);
        if(alternateCache == null) {
            cache = new AudioCacheMap(getMaxCacheSize(), fileRemovalListener);
            cache.statusListener = statusListener;
            putCache(key, cache);
            // try to load previously saved cache
            startLoader(key);
        } else {
            alternateCache.fileRemovalListener = fileRemovalListener;
            alternateCache.statusListener = statusListener;
            // Merging requires the flag and a distinct old map, so a map never merges into itself.
            if(merge && cache != null && alternateCache != cache) {
                alternateCache.mergeFrom(cache);
            }
            cache = alternateCache;
        }
        currentKey = key;
    }

    private boolean hasUnsavedChanges()
    {
        // Both times start at zero, so this stays false until the first status change.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            // Does nothing when currentKey is empty, because startSaver ignores an empty name.
            startSaver(currentKey, cache);
        }
    }

    /**
     * Reports that a request was met from disk, with the source URI in FROM_URI and the stored
     * file path in TO_PATH.
     */
    private void broadcastAlreadyInCache(String path, String fn)
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", path);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.TO_PATH", fn);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String key, String toPath)
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String key, String toPath)
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String key, String toPath)
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The empty FILE marks a generic error, unlike the downloader error, which sends its message
     * in FILE.
     */
    final void broadcastError()
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries both a readable message and the item key, for failures tied to one cached item.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FILE", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename)
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename)
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename)
    {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction("com.ixlevan.lisbonradios.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlevan.lisbonradios.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void showForegroundNotification(Notification notification)
    {
        // Each download start adds one here, so activeDownloads matches the number of started
        // downloads until their terminal events arrive.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused. Progress updates change the same builder, so a later build keeps
        // the last text and progress unless they are set again.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last separator. A backslash is tried only when the path has no
     * slash. For example, "a/b.mp3" gives "b.mp3", "C:\x\y.mp3" gives "y.mp3", and "song" is
     * returned unchanged.
     */
    private static String fileNameOf(String path)
    {
        if (path == null) {
            return "";
        }
        int li = path.lastIndexOf('/');
        if (li < 0) {
            li = path.lastIndexOf('\\');
        }
        if (li >= 0) {
            path = path.substring(li + 1);
        }
        return path;
    }

    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * A plain request: the existing file check is not skipped, no autoplay is requested, and no
     * intent is fired on completion.
     */
    public final boolean requestDownload(String path)
    {
        return download(path, false, false, null);
    }

    /**
     * Returns true when the file is already queued, already stored, or newly handed to
     * FileDownloader, and false when there is no map, the path is empty, or the device is offline.
     * No state changes in the false cases.
     */
    public final boolean download(String path, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        if(isDownloadPending(path)) {
            // already queued or downloading
            return true;
        }
        if(cache != null && path != null && path.length() > 0) {
            // overwrite only skips this check. The downloader itself always receives OVERWRITE
            // false below.
            if(!overwrite && cache.contains(path)) {
                String fn = cache.getPath(path);
                // A stored entry whose file has vanished falls through to a new download.
                if(new java.io.File(fn).exists()) {
                    cache.setState(path, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(path, fn);
                    // success
                    return true;
                }
            }
            if(NetworkUtils.isOnline()) {
                cache.setState(path, CacheItem.CacheState.QUEUED);
                // Creates the cache directory first, since the downloader writes into it.
                new java.io.File(cache.getDirectory()).mkdirs();
                String tempPath = cache.createTempPath(path);
                cache.setTempPath(path, tempPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", path);
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.TO_PATH", cache.getPath(path));
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", autoplay);
                // The current key travels with the request, so results that arrive after a
                // switchTo can be routed to the right file.
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.OVERWRITE", false);
                // A text/html response is rejected, so a web page served instead of audio is not
                // stored as a file.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.ixlevan.lisbonradios.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The foreground notification is posted before the downloader starts, and this
                // call also increments activeDownloads.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(downloadIntent);
                // Adding the path to the pending set makes the terminal event decrement the
                // counter, and stops a second request from starting another download.
                addPendingDownload(path);
                // success
                return true;
            }
        }
        // failure
        return false;
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has set it to null.
     */
    public final void setItemState(String key, CacheItem.CacheState state)
    {
        if(cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setItemProgress(String key, int progress)
    {
        if(cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndState(String key, int progress, CacheItem.CacheState state)
    {
        if(cache != null) {
            cache.setProgressAndState(key, progress, state);
        }
    }

    public final String getCacheDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The resulting CANCELLED
     * broadcast updates state through FileDownloaderReceiver.
     */
    public final void cancelDownload(String path)
    {
        if(cache != null && path != null && path.length() > 0) {
            CacheItem.CacheState state = cache.getState(path);
            if (  state == CacheItem.CacheState.QUEUED
               || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.ixlevan.lisbonradios.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", path);
                cancelIntent.putExtra("com.ixlevan.lisbonradios.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ixlevan.lisbonradios.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCached(String key)
    {
        // Requires the device to be online and the key to be stored in the current map. Otherwise
        // it returns false without touching anything.
        if(cache != null && key != null && key.length() > 0 && NetworkUtils.isOnline() && cache.contains(key)) {
            final String path = cache.getPath(key);
            if(path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // Deletion is asynchronous. The callback reads the cache field when it runs,
                    // and either the DELETED broadcast or an error message reports the outcome.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cache.setFlag(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // If the file is already gone, the entry is reset quietly, with no DELETED
                    // broadcast.
                    cache.setFlag(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            // success
            return true;
        }
        // failure
        return false;
    }

    public final CacheItem getCacheItem(String key)
    {
        // Without a map these getters return empty defaults instead of null.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key)
    {
        return cache != null ? cache.isTracked(key) : false;
    }

    public final boolean isStored(String key)
    {
        return cache != null ? cache.contains(key) : false;
    }

    public final String getItemPath(String key)
    {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getItemTempPath(String key)
    {
        return cache != null ? cache.getTempPath(key) : "";
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if(cache != null) {
            cache.setFlag(key, flag);
        }
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the current one and then
     * deleted. Keys marked not found, and the current key, are skipped. This load does not use
     * loadingFile, so it can run alongside a normal load.
     */
    public final void mergeAndDelete(String key)
    {
        if(key.length() > 0) {
            boolean notFound = false;
            if(key.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + key, false);
                }
            }
            if(notFound || key.equals(currentKey)) {
                return;
            }
            android.content.Intent loadIntent = new android.content.Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.ixlevan.lisbonradios.extra.FILENAME", key);
            loadIntent.putExtra("com.ixlevan.lisbonradios.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * The set is created on first use and dropped again by the receivers when it empties.
     */
    private void addPendingDownload(String key)
    {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isDownloadPending(String key)
    {
        // Returns false for a null key or when no downloads are pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
}
