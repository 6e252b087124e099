/*
 * Runs playlist jobs on the single worker thread of an IntentService, one intent at a time in
 * arrival order. onHandleIntent dispatches on the action. Load reads a file through a
 * PlaylistLoader and checks its age. Expand builds a new playlist from four string-array resources
 * plus the current playlist's metadata. Save writes the current playlist. Each result is kept in
 * the static currentPlaylist, and each status change is persisted before its broadcast. A cancel
 * intent is handled earlier, on the main thread in onStartCommand, by flagging the loader and
 * expander that the worker job checks after its steps.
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

// Loads, expands and saves playlists in a background worker, keeps its status in the
// shared preferences and reports the results through local broadcasts.

public class Radio173877_PlaylistManager extends IntentService {

    /**
     * onHandleIntent dispatches on these actions, except ACTION_CANCEL, whose work is done in
     * onStartCommand before the intent is queued.
     */
    public static final String ACTION_LOAD = "com.ixlevan.lisbonradios.Radio173877.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixlevan.lisbonradios.Radio173877.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.ixlevan.lisbonradios.Radio173877.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.ixlevan.lisbonradios.Radio173877.PlaylistManager.action.CANCEL";

    /**
     * MAX_AGE is a long in milliseconds, and a value of zero or less turns the staleness check
     * off. The resource-id extras default to 0 when absent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the preference file holding the status. It is also the prefix returned by
     * getActionPrefix.
     */
    public static final String PREFS_NAME = "com.ixlevan.lisbonradios.Radio173877.PlaylistManager";
    private static final String PREF_STATUS = "STATUS"; // the PlaylistManager status

    /**
     * Last status written by setStatus. It is volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue drains.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and reach
     * into whichever job the worker is running.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Set by a cancel intent on the main thread. The worker checks it before expanding and after
     * loading.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio173877_PlaylistManager() {
        super("Radio173877_PlaylistManager");
    }

    /**
     * Max age 0 makes the load accept the file whatever its age. Without this extra, the handler
     * would apply its one-day default.
     */
    static Intent createLoadIntent(Context from, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, from, Radio173877_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or the loader ends cancelled or
     * failed; the status set here says which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist workerPlaylist = null;
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // The clock is read before load, so the age is measured from when loading started.
                long time = System.currentTimeMillis();

                fileLoader.load(this, filename);

                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    // Age of the file, e.g. started at 90,000,000 ms with timestamp 3,600,000
                    // gives 86,400,000 ms, exactly one day, which is still fresh under the default
                    // limit.
                    time = time - fileLoader.timestamp;
                    // When the check is on, a file stamped in the future (negative age) is also
                    // stale. For example, with a limit of 86,400,000, an age of 86,400,001 sets
                    // STALE and returns null.
                    if ((maxAgeMillis > 0L) && ((time < 0L) || (time > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        workerPlaylist = null;
                    } else {
                        workerPlaylist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(workerPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first,
                // or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return workerPlaylist;
    }

    /**
     * Every ACTION_ and BROADCAST_ string begins with this prefix, PREFS_NAME plus a dot, while
     * the EXTRA_ strings do not.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Lets any component read the persisted status without binding to the service, and yields
     * UNKNOWN if nothing was ever written. valueOf needs a stored enum name, and setStatus only
     * ever writes those.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper reads the preferences once and compares the result against the busy states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Installs the playlist that later ACTION_SAVE and ACTION_EXPAND jobs work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write entirely. That case, like an
     * IOException, ends in ERROR_SAVING and an error broadcast, and only a successful save sends
     * BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
        boolean ok = false;

        if (aPlaylist != null &&
            filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader is kept in the field, and onDestroy leaves it alone while the
            // status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(aPlaylist);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    ok = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first and then persisted, so every path that calls this before broadcasting
     * has both views current when receivers react.
     */
    private void setStatus(PlaylistStatus yourStatus) {
        mStatus = yourStatus;
        putStatus(PREF_STATUS, mStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String yourName, PlaylistStatus yourStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(yourName, yourStatus.name());
                // commit writes synchronously on the worker thread, so getStatus in other
                // components sees the new value before the following broadcast. Its boolean result
                // is not checked.
                settingsEditor.commit();
            }
        }
    }

    /**
     * Carries the current mStatus, so callers must set the status first. The filename and id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast methods depend on this manager, which exists only once onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a pending or running load by setting its state directly. During a save the loader
        // is left alone, so a write in progress can finish.
        if ((mStatus != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }

        // Cancels an unfinished expansion, whose result the worker then discards as
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports busy right away.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, 1000*60*60*24 = 86,400,000 ms, which fits in an int
                // before it is widened to long.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

                if (filename != null && !"".equals(filename)) {
                    Playlist workerPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation outranks the result: even a successfully loaded playlist is
                    // dropped and reported as CANCELLED_LOADING.
                    if ((cancelled) ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (workerPlaylist != null) {
                            if (workerPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, and before the
                            // broadcast, so receivers calling getCurrentPlaylist see the new
                            // playlist.
                            currentPlaylist = workerPlaylist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, workerPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        // The status extra tells receivers the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist. If the loader ends failed without
                        // throwing, it stays LOADING.
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The source is copied to a local, so a concurrent setCurrentPlaylist cannot
                // change it partway through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Every id defaults to 0, which is not a valid resource, and getStringArray
                    // throws Resources.NotFoundException for it, so callers must supply all four
                    // ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. An absent filename (null) passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist workerPlaylist = null;

                    // The cancel flag is checked once, before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it. Description and category
                            // are copied over from the source.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander workerExpander = expander;
                                workerExpander.description = sourcePlaylist.description;
                                workerExpander.category = sourcePlaylist.category;
                                workerPlaylist = workerExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after expand returns, and a cancelled expander's
                    // result is thrown away.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (workerPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the pre-expansion sourcePlaylist, not the
                            // expanded one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            if (workerPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The swap happens before the broadcast, so receivers see the
                                // expanded playlist.
                                currentPlaylist = workerPlaylist;
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, workerPlaylist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }

                            // The save runs after the EXPANDED broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(workerPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There was no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist, and a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start, before the intent is queued, so a cancel reaches the
     * running job at once instead of waiting behind it. The cancel intent still goes to super and
     * gets queued, and onHandleIntent ignores it. stopSelf leads to onDestroy, which repeats the
     * cancellation.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // Handle the cancel command immediately
        if (intent != null &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
