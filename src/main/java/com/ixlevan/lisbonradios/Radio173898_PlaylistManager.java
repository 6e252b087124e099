/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each request records a PlaylistStatus both in a
 * field and in a private SharedPreferences file, so the static checks can read progress from any
 * Context without a reference to the service. A successful load or expand stores its result in the
 * static currentPlaylist, which later expand and save requests take as input, so a load must come
 * before them. Cancel requests are handled in onStartCommand on the main thread. There they set a
 * flag and mark the active loader and expander cancelled, and the worker checks these marks after
 * loading or expanding.
 */
package com.ixlevan.lisbonradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio173898_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Last status set on this instance; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared here, so once it is true every later load or
     * expand handled by this same instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Name of the SharedPreferences file that holds the persisted status under
     * PRESENT_PLAYLIST_KEY.
     */
    private static final String PRESENT_PLAYLIST_NAME =
            "com.ixlevan.lisbonradios.Radio173898.PlaylistManager";
    private static final String ACTION_PREFIX =
            "com.ixlevan.lisbonradios.Radio173898.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String PRESENT_PLAYLIST_KEY = "STATUS";
    private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Extras use a prefix that differs from ACTION_PREFIX, so senders must use these constants
     * rather than building keys from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.ixlevan.lisbonradios.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Extra for the resource ID of the files array.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Extra for the resouce ID of the titles array.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Extra for the resouce ID of the descriptions array.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra for the resouce ID of the track types array.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    /**
     * Static, so it outlives a service instance between requests; the load and expand paths write
     * it, and the expand and save paths read it.
     */
    private static Playlist currentPlaylist;

    public Radio173898_PlaylistManager() {
        super("Radio173898_PlaylistManager");
    }

    /**
     * The max age of 0 means no age limit, so this load accepts a stored playlist however old it
     * is; without the extra, onHandleIntent would apply a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173898_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when loading succeeds and the stored timestamp is fresh enough,
     * otherwise null; a cancelled or failed load sets no status, so LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        PlaylistStatus myStatus;

        if (playlistStore != null) {
            try {
                // The time is taken before the load, so the age is measured from when the request
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);

                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // cancelled or failed: nothing to return
                } else {
                    long age = now - playlistStore.timestamp;
                    // A max age of zero or less accepts any age. Example: with a max of 86400000,
                    // a timestamp 3600000 ms old gives FRESH and one 90000000 ms old gives STALE;
                    // a timestamp later than now has a negative age and is also STALE.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = playlistStore.getPlaylist(this);
                        myStatus = PlaylistStatus.FRESH;
                        setStatus(myStatus);
                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        myStatus = PlaylistStatus.STALE;
                        setStatus(myStatus);
                    }
                }
            } catch (FileNotFoundException e) {
                myStatus = PlaylistStatus.NOT_FOUND;
                setStatus(myStatus);
            } catch (IOException e) {
                e.printStackTrace();
                myStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(myStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status instead of a field, so it works from any component; it returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus sysStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences present = context.getSharedPreferences(PRESENT_PLAYLIST_NAME, 0);

        if (present != null && present.contains(PRESENT_PLAYLIST_KEY)) {
            sysStatus = PlaylistStatus.valueOf(present.getString(PRESENT_PLAYLIST_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return sysStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the store and reports ERROR_SAVING with
     * an error broadcast, which carries the filename only if it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean problem = playlist == null || filename == null || "".equals(filename);

        if (problem) {
            PlaylistStatus myStatus = PlaylistStatus.ERROR_SAVING;
            setStatus(myStatus);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write so that onDestroy, seeing it, leaves the store unmarked.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore == null) {
            return;
        }

        try {
            // On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; an
            // IOException instead gives ERROR_SAVING and an error broadcast.
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }

        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Field and stored value change together. commit() writes synchronously, so getStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PRESENT_PLAYLIST_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences present = getSharedPreferences(PRESENT_PLAYLIST_NAME, 0);

        if (present != null) {
            SharedPreferences.Editor e = present.edit();

            if (e != null) {
                // Stores the enum constant's name, which getStatus turns back into a
                // PlaylistStatus with valueOf.
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All failures share one action, so receivers learn which one occurred from this status
        // name.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus sta = getStatus(context);
        boolean b = sta == PlaylistStatus.EXPANDING;
        return b;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus sta = getStatus(context);
        boolean b = sta == PlaylistStatus.LOADING || sta == PlaylistStatus.EXPANDING;
        return b;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus sta = getStatus(context);
        boolean b = sta == PlaylistStatus.SAVING || sta == PlaylistStatus.EXPANDING;
        return b;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled, because every outcome path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so a save in progress is not
        // flagged; otherwise a pending or running loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // Each call handles one request; an unknown action, and ACTION_CANCEL, fall through
        // without changing the status.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A null or empty filename gives ERROR_LOADING and an error broadcast without creating
            // a loader.
            boolean goodIntent = !(filename == null || "".equals(filename));

            if (goodIntent) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked first, so a playlist loaded before the cancel arrived is
                // not published, although loadPlaylist has already passed it to AudioService.
                if (cancelled || playlistStore != null && playlistStore.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers reacting to
                        // PLAYLIST_LOADED can read the new playlist.
                        Radio173898_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, and for a failed loader
                    // whose status is still LOADING; EXTRA_STATUS tells receivers which.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands whatever the last load or expand stored; if nothing is stored, the request
            // ends with ERROR_EXPANDING.
            Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;
            // Each resource id defaults to 0 when absent, and Resources.getStringArray throws
            // NotFoundException for an id that doesn't exist, so callers must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a non-empty filename. A missing filename is null, which
            // passes the empty test and then fails in savePlaylist with ERROR_SAVING.
            boolean save = !"".equals(targetFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;

            // The flag is checked once here, before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            } else if (playlist != null) {
                Resources resources = getResources();

                if (resources != null) {
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    // A new expander is made for each request and kept in the field, so a cancel
                    // arriving during expand can reach it.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (playlistExpander != null) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        expandedPlaylist = playlistExpander.expand(files, titles,
                                descriptions, trackTypes).build();
                    }
                }
            }

            // Expander cancellation takes precedence over a built result, so a cancel during
            // expand reports CANCELLED_EXPANDING even if build() returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces currentPlaylist before the broadcast, so
                    // receivers and later save requests see the expanded version.
                    Radio173898_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // The save runs in the same worker call, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(expandedPlaylist, targetFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the last load or expand stored in currentPlaylist.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = Radio173898_PlaylistManager.getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() without a start id stops the service even if requests are queued;
                // onDestroy then repeats the cancellation.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, which queues it, and onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
