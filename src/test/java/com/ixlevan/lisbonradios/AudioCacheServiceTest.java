/*
 * Drives AudioCacheService and SetRingtoneService under Robolectric by sending them Intents, then
 * runs the main looper and handles every service they start, so that whole download, save, load,
 * delete and ringtone flows run end to end against a local StationServer. Each test creates its
 * services through cacheService or startWorker, which record them in services so that tearDown
 * destroys them. Receivers are added through register so they are removed afterwards, because
 * LocalBroadcastManager keeps them across tests. pumpUntil is the only place that waits: it polls
 * a Callable from stateIs, received or receivedAny until that Callable holds or ten seconds pass.
 * The last two tests check AudioCacheMap directly, without a service.
 */
package com.ixlevan.lisbonradios;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService and SetRingtoneService started by intent, with their worker services run as
 * the system would run them, against the station server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * P is the prefix of every action, broadcast, service class and extra key built below, and X
     * adds the "extra." segment used for intent extra keys.
     */
    private static final String P = "com.ixlevan.lisbonradios.";
    private static final String X = P + "extra.";
    /**
     * These names go into FILENAME extras and putCache, and setUp clears both of them so that
     * getCache only becomes non-null after a load in the current test.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OTHER_CACHE = "other_cache.dat";
    /**
     * These are simple class names under P; pumpUntil runs intents for these classes through
     * startWorker, and it only records intents for any other class in otherStarts.
     */
    private static final String[] WORKERS = {
            "FileDownloader", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater", "SetRingtoneService"
    };

    private Application context;
    private StationServer server;
    /**
     * This is the server root with the port chosen in setUp, and every track and stream URL in the
     * tests is built on it.
     */
    private String base;
    /** one running instance per worker service, as the system keeps them */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /** started services that are not workers (AudioService) */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * The setUp receiver appends actions here in arrival order; the ringtone tests read the last
     * entry, and pumpUntil prints the whole list on timeout.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /** every service and receiver a test makes, undone after it (LocalBroadcastManager outlives tests) */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * The id is incremented before each start, so every startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException
    {
        context = RuntimeEnvironment.getApplication();
        // as AudioCacheService does when it is created: the maps below are made without it
        NetworkUtils.init(context);
        // Binding port 0 makes the OS choose a free port; the socket is closed so that
        // StationServer can bind that port itself.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        server = StationServer.start(port);
        base = "http://localhost:" + port;
        // Starting both names with no map means a later non-null getCache(CACHE) can only come
        // from a LOAD_CACHE in this test.
        AudioCacheService.putCache(CACHE, null);
        AudioCacheService.putCache(OTHER_CACHE, null);
        IntentFilter filter = new IntentFilter();
        // Only SAVED and the two ringtone results are recorded here; tests that need DOWNLOADED
        // wait for it through received instead.
        for (String action : new String[]{"AudioCache.broadcast.SAVED", "SetRingtoneService.RINGTONE_SET",
                                          "SetRingtoneService.ERROR"}) {
            filter.addAction(P + action);
        }
        // An intent matches a filter only if each of its categories is listed there, so
        // CATEGORY_DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        register(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        // Undoes everything that register, cacheService and startWorker recorded, then stops the
        // server; the next setUp starts a new one on a fresh port.
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        server.stop();
    }

    @Test
    public void downloadStoresTheTrackAndTheSavedMapSaysSo() throws Exception
    {
        ServiceController<AudioCacheService> controller = cacheService();
        String url = base + "/files/track.mp3";
        File file = download(controller, url);
        assertArrayEquals(StationServer.taggedTrack(), Files.readAllBytes(file.toPath()));

        // The save is awaited through the SAVED broadcast, because it finishes only after
        // pumpUntil has run whatever work the service starts.
        startCommand(controller, new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", CACHE));
        pumpUntil(received(P + "AudioCache.broadcast.SAVED"));
        // Destroying the service and clearing the static entry makes the next service read CACHE
        // back from disk instead of reusing the map in memory.
        controller.destroy();
        services.remove(controller);
        AudioCacheService.putCache(CACHE, null);

        ServiceController<AudioCacheService> freshController = cacheService();
        final AudioCacheService fresh = freshController.get();
        startCommand(freshController, new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", CACHE));
        pumpUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return AudioCacheService.getCache(CACHE) != null;
            }
        });
        // a plain load is applied to the current map only; a screen's switchTo makes CACHE current
        fresh.switchTo(CACHE);
        assertTrue(fresh.isStored(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getCacheItem(url).state);
        assertEquals(file.getAbsolutePath(), fresh.getItemPath(url));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception
    {
        ServiceController<AudioCacheService> controller = cacheService();
        final AudioCacheService cache = controller.get();
        // a live stream never ends, so the download is still running when it is cancelled
        final String url = base + "/radio71/stream";
        startCommand(controller, downloadIntent(url));
        final File temp = new File(cache.getItemTempPath(url));
        // Waiting until the temp file has bytes makes sure the cancel reaches a transfer that is
        // already under way.
        pumpUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING && temp.length() > 0;
            }
        });
        cache.cancelDownload(url);
        pumpUntil(stateIs(cache, url, CacheItem.CacheState.CANCELLED));
        // After the cancel, neither the partial temp file nor a final file may remain, and the URL
        // must not count as stored.
        assertFalse(temp.exists());
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(cache.isStored(url));
    }

    @Test
    public void deleteRemovesTheStoredTrack() throws Exception
    {
        ServiceController<AudioCacheService> controller = cacheService();
        final AudioCacheService cache = controller.get();
        final String url = base + "/files/track.mp3";
        final File file = download(controller, url);
        // asked again, it is found in the cache, and the service does not go back to the foreground
        startCommand(controller, downloadIntent(url));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The delete completes asynchronously, so the test pumps until isStored turns false and
        // only then checks that the file is gone.
        startCommand(controller, new Intent(P + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", url));
        pumpUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return !cache.isStored(url);
            }
        });
        assertFalse(file.exists());
    }

    @Test
    public void autoplayIntentOfADownloadReachesAudioServicePlay() throws Exception
    {
        ServiceController<AudioCacheService> controller = cacheService();
        // AudioService is not in WORKERS, so when this intent is started pumpUntil records it in
        // otherStarts instead of running it.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(context, P + "AudioService")
                .putExtra(X + "TRACK_INDEX", 3);
        // The service sends this PendingIntent once the download ends, and sending a service
        // PendingIntent shows up as a started service in getNextStartedService.
        PendingIntent autoplay = PendingIntent.getService(context, 1, play, PendingIntent.FLAG_IMMUTABLE);
        startCommand(controller, downloadIntent(base + "/files/track.mp3")
                .putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", autoplay));
        pumpUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return !otherStarts.isEmpty();
            }
        });
        // Only the first recorded start is checked; TRACK_INDEX 3 proves that the extras travelled
        // inside the wrapped intent.
        Intent started = otherStarts.get(0);
        assertEquals(P + "audio.action.PLAY", started.getAction());
        assertEquals(P + "AudioService", started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra(X + "TRACK_INDEX", -1));
    }

    @Test
    public void downloadForAMapNoLongerCurrentIsRecordedInItsFile() throws Exception
    {
        ServiceController<AudioCacheService> controller = cacheService();
        AudioCacheService cache = controller.get();
        String url = base + "/files/track.mp3";
        cache.switchTo(CACHE);
        startCommand(controller, downloadIntent(url));
        // the screen switches maps before the download ends: AudioCacheUpdater records it in CACHE
        cache.switchTo(OTHER_CACHE);
        // DOWNLOADED is not in the setUp filter, so received registers its own receiver for it.
        pumpUntil(received(P + "AudioCache.broadcast.DOWNLOADED"));
        // The current map, OTHER_CACHE, never tracked the URL, while readCacheFile shows that
        // CACHE on disk lists it as DOWNLOADED with a real file.
        assertFalse(cache.isTracked(url));
        AudioCacheMap saved = AudioCacheLoader.readCacheFile(context, CACHE);
        assertTrue(saved.contains(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        assertTrue(new File(saved.getPath(url)).isFile());
    }

    @Test
    public void setRingtoneServiceMakesATrackTheRingtone() throws Exception
    {
        // The provider must be registered before the service runs, so that its insert and the MIME
        // type lookup reach FakeMediaStore.
        FakeMediaStore media = installMediaStore();
        AudioItem item = new AudioItem(base + "/files/track.mp3", "Lisbon", "", AudioItem.TrackType.FILE);
        startWorker(ringtoneIntent(item));
        // Either result ends the wait, so a failure shows up as the wrong last action rather than
        // as a timeout.
        pumpUntil(receivedAny(P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR"));

        assertEquals(P + "SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
        // The default ringtone must be the exact URI that insert returned, with id 1 appended.
        assertEquals(media.inserted, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // The DATA column names the copy the service wrote, and its bytes must equal the track the
        // server sends.
        File copy = new File(media.values.getAsString(MediaStore.MediaColumns.DATA));
        assertArrayEquals(StationServer.taggedTrack(), Files.readAllBytes(copy.toPath()));
        assertTrue(media.values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void setRingtoneServiceReportsATrackThatCannotBeFetched() throws Exception
    {
        installMediaStore();
        AudioItem item = new AudioItem(base + "/files/missing.mp3", "Missing", "", AudioItem.TrackType.FILE);
        startWorker(ringtoneIntent(item));
        pumpUntil(receivedAny(P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR"));

        // When the fetch fails, ERROR is the last action and the default ringtone stays unset, so
        // it reads as null.
        assertEquals(P + "SetRingtoneService.ERROR", broadcasts.get(broadcasts.size() - 1));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void mapPastItsSizeDropsTheEldestWithItsFile() throws Exception
    {
        final List<String> removed = new ArrayList<>();
        // The map has capacity 2, so storing a third key evicts the eldest key, and the listener
        // reports whether that key's file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.FileRemovalListener()
        {
            @Override
            public void onFileRemoved(String key, String path, boolean success)
            {
                removed.add(key + (success ? " deleted" : " kept"));
            }
        });
        // After keys 1, 2 and 3 are stored, the map keeps 2 and 3; key 1 is dropped along with its
        // file, which produces exactly one "deleted" entry.
        File first = storeFile(map, "http://a/1.mp3");
        storeFile(map, "http://a/2.mp3");
        storeFile(map, "http://a/3.mp3");

        // 1 is the eldest
        assertFalse(map.isTracked("http://a/1.mp3"));
        assertFalse(first.exists());
        assertTrue(map.contains("http://a/2.mp3"));
        assertTrue(map.contains("http://a/3.mp3"));
        assertEquals("[http://a/1.mp3 deleted]", removed.toString());
    }

    @Test
    public void mergeTakesTheNewerMapsItems() throws Exception
    {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        storeFile(loaded, "http://a/1.mp3");
        // Key 2 gets a state but no file, so the merge is tested on both a stored key and a
        // state-only key.
        loaded.setState("http://a/2.mp3", CacheItem.CacheState.ERROR);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setState("http://a/1.mp3", CacheItem.CacheState.NONE);
        newer.setState("http://a/2.mp3", CacheItem.CacheState.READY);

        // The newer map wins for each key: key 1 becomes NONE and is no longer contained even
        // though a file was stored for it, and key 2 goes from ERROR to READY.
        loaded.mergeFrom(newer);

        assertFalse(loaded.contains("http://a/1.mp3"));
        assertEquals(CacheItem.CacheState.READY, loaded.getState("http://a/2.mp3"));
    }

    // ---- helpers ----

    private ServiceController<AudioCacheService> cacheService()
    {
        // create runs onCreate once, and adding the controller to services makes tearDown destroy
        // it even when the test fails.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter)
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    private Intent downloadIntent(String url)
    {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url);
    }

    private Intent ringtoneIntent(AudioItem item)
    {
        // The explicit component gives the intent the class name that startWorker reads through
        // getComponent.
        return new Intent(context, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    }

    /** Downloads url through the service and returns its stored file. */
    private File download(ServiceController<AudioCacheService> controller, String url) throws Exception
    {
        AudioCacheService cache = controller.get();
        startCommand(controller, downloadIntent(url));
        // The test waits for DOWNLOADED rather than READY, because READY is what a repeated
        // request for a stored URL reports.
        pumpUntil(stateIs(cache, url, CacheItem.CacheState.DOWNLOADED));
        assertTrue(cache.isStored(url));
        File file = new File(cache.getItemPath(url));
        assertTrue(file.isFile());
        return file;
    }

    private void startCommand(ServiceController<? extends Service> controller, Intent intent)
    {
        // withIntent replaces the intent that the controller delivers to onStartCommand; the flags
        // are always 0.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs a started service the way the system would: one instance per class. */
    @SuppressWarnings("unchecked")
    private void startWorker(Intent intent) throws ClassNotFoundException
    {
        // A class that was already created is reused, so a repeated start reaches onStartCommand
        // of the same instance and create runs only on first use.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = workers.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            workers.put(name, controller);
            services.add(controller);
        }
        startCommand(controller, intent);
    }

    private boolean isWorker(Intent intent)
    {
        // An implicit intent has no component, so it is never treated as a worker.
        if (intent.getComponent() == null) {
            return false;
        }
        for (String worker : WORKERS) {
            if ((P + worker).equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper and every service started meanwhile until the condition holds; the
     * workers' own threads run meanwhile.
     */
    private void pumpUntil(Callable<Boolean> condition) throws Exception
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper delivers queued local broadcasts and posted work, and that
            // work may start further services.
            shadowOf(getMainLooper()).idle();
            Intent next;
            // Each start can queue further work, so the looper is idled again after every start
            // until no started intent is left.
            while ((next = shadowOf(context).getNextStartedService()) != null) {
                if (isWorker(next)) {
                    startWorker(next);
                } else {
                    otherStarts.add(next);
                }
                shadowOf(getMainLooper()).idle();
            }
            // The condition is checked only after the queue of started services is empty.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; broadcasts seen: " + broadcasts);
            }
            // The short sleep gives the services' own threads time to progress before the next
            // round.
            Thread.sleep(10);
        }
    }

    private static Callable<Boolean> stateIs(final AudioCacheService cache, final String url, final CacheItem.CacheState state)
    {
        return new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return cache.getCacheItem(url).state == state;
            }
        };
    }

    private Callable<Boolean> received(String action)
    {
        return receivedAny(action);
    }

    private Callable<Boolean> receivedAny(final String... actions)
    {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A one-element array lets the anonymous receiver set a flag that the final Callable
        // reads.
        final boolean[] seen = new boolean[1];
        // The receiver is registered when the Callable is built, so only broadcasts sent after
        // that point can satisfy it.
        register(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                seen[0] = true;
            }
        }, filter);
        return new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return seen[0];
            }
        };
    }

    private static File storeFile(AudioCacheMap map, String key) throws IOException
    {
        // After setFlag, getPath names the file for the key; one byte is written so the file
        // really exists when eviction or a merge deletes it.
        map.setFlag(key, true);
        File file = new File(map.getPath(key));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(1);
        out.close();
        return file;
    }

    /**
     * The device's media provider, which Robolectric lacks: it takes inserts and answers the
     * MIME type that RingtoneManager asks for. Registered for the "0@media" authority too,
     * because RingtoneManager adds the user id to the URI.
     */
    private static FakeMediaStore installMediaStore()
    {
        FakeMediaStore media = new FakeMediaStore();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, media);
        return media;
    }

    static class FakeMediaStore extends ContentProvider
    {
        Uri inserted;
        ContentValues values;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // The values are kept so the test can read DATA and IS_RINGTONE, and the returned URI
            // always carries id 1.
            this.values = values;
            inserted = ContentUris.withAppendedId(uri, 1);
            return inserted;
        }

        @Override
        public String getType(Uri uri)
        {
            // The type is the MIME type of the last insert, or null if nothing has been inserted
            // yet.
            return values != null ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            // Delete, query and update report that nothing was changed or found.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }
}
