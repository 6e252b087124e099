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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. This service performs the
 * time-consuming tasks of playlist management: loading, expanding and saving.
 */
public class Radio173893_PlaylistManager extends IntentService {

    // State
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread while
     * onHandleIntent() runs on the worker thread, and both touch these fields.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate(), which runs before any onHandleIntent() call, so the broadcast
     * helpers can use it without a null check.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Current playlist
    private static Playlist currentPlaylist;

    /** @return the prefix of the intent action names */
    public static String getActionPrefix() { return "com.ixlevan.lisbonradios.Radio173893.PlaylistManager."; }

    // Intent actions
    private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";   // async, loads playlist from file
    /**
     * EXPAND and SAVE read currentPlaylist, not intent extras, so a playlist must be loaded or set
     * with setCurrentPlaylist() first.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND"; // async, expands playlist, with optional saves to a file
    private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";   // async, saves playlist to a file
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL"; // cancel load/expand/save operation in progress

    // Intent extra parameters
    private static final String EXTRA_FILENAME    = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds. A value of 0 or less skips the age check; when absent, LOAD uses 86400000 (24
     * hours).
     */
    private static final String EXTRA_MAX_AGE     = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each of these holds the ID of a string-array resource. A missing extra defaults to 0, which
     * getStringArray() rejects, so EXPAND needs all four.
     */
    private static final String EXTRA_FILES_RES_ID    = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID   = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name(), so receivers can map it back with valueOf().
     */
    private static final String EXTRA_STATUS = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast constants
    private static final String ACTION_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR               = getActionPrefix() + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Preferences
    private static final String PREFS = "com.ixlevan.lisbonradios.Radio173893.PlaylistManager";
    /**
     * The status is stored under this key as an enum name; getStatus() turns it back into a
     * PlaylistStatus with valueOf().
     */
    private static final String VALUE_STATUS = "STATUS";

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173893_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);  // 0 disables the age check
        return intent;
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio173893_PlaylistManager() {
        super("Radio173893_PlaylistManager");
    }


    /**
     * This Service runs on a single non-UI thread and tasks executed here are run
     * sequentially in a FIFO queue until finished.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the work starts, so isLoadingOrExpanding() reports true to
                // other components while loading.
                setStatus(PlaylistStatus.LOADING);
                // get filename & maximum age from intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE,
                                                              86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = null;
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first, so a load cancelled after it returned a
                    // playlist still reports CANCELLED_LOADING and does not publish the playlist.
                    if (cancelled ||
                          (loader != null && loader.isCancelled()) ||
                          (expander != null && expander.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast the Completion Message
                        if (playlist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers that call
                            // getCurrentPlaylist() see the new playlist.
                            currentPlaylist = playlist;  // put in static variable
                            // put in the extra info, the load succeeded
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    // Couldn't load the playlist
                    } else {
                        // Broadcast the Failure Message
                        final Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // error, did not get a valid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename may be null here; broadcastError() then leaves the extra out.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // use the current playlist held in the static variable instead of Intent extras
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // get resource IDs and filename from intent
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off. A null filename leaves it on, and
                    // savePlaylist() then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // this becomes false if filename is empty
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        // Cancelled already
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // create the expander & expand the playlist from resources
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // carry over the playlist's properties
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // check if it was cancelled while expanding
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Expanding succeeded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion;
                        // currentPlaylist is replaced only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast the Completion Message
                        if (expandedPlaylist != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast for the same reason as on load.
                            currentPlaylist = expandedPlaylist;   // put in static variable
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        // save it to file
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so the final status becomes SAVED
                            // or ERROR_SAVING, each with its own broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                     // Couldn't expand the playlist
                    } else {
                        // Broadcast the Failure Message
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // error, there is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist exists, so the error carries neither a filename nor a playlist
                    // id.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With a null currentPlaylist or an empty filename, savePlaylist() ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // use the current playlist held in the static variable instead of Intent extras
                final Playlist playlist = currentPlaylist;
                // get filename from intent parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // save the existing playlist
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing, it is handled in onStartCommand()
            }
        }
    }


    /**
     * Load the playlist from a file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand() and onDestroy() can set its state to CANCELLED.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // remember the time, to calculate how old is the saved playlist
                final long t0 = System.currentTimeMillis();
                // load it
                loader.load(this, filename);  // PlaylistManager is a Context
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // check if its too old, in this case ignore it
                    final long deltaT = t0 - loader.timestamp;
                    // A negative deltaT (timestamp later than t0) is also treated as stale.
                    if (maxAgeMillis > 0 && (deltaT < 0 || deltaT > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    // if its not too old, read the playlist
                    } else {
                        // This is the only path that returns a playlist. Otherwise the method
                        // returns null and the status explains why.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) { // this one needs to be caught before IOException
                // A missing file is reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Save the playlist into a file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // if there's something to save and a filename is given
        if (playlist != null && filename != null && !"".equals(filename)) {
            // When called from EXPAND, this moves the status from EXPANDED to SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy() now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // save it to file
                loader.save(this, filename);  // PlaylistManager is a Context
                // Broadcast the Completion Message
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the ERROR_SAVING fallthrough below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // if it gets here, there was nothing to save, no filename, or an error writing out the file.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The persisted copy is what the static is*() and getStatus() methods read, since they
        // have no service instance.
        saveStatus(VALUE_STATUS, status);
    }


    private void saveStatus(String valueStr, PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(valueStr, value.name());
                // commit() writes synchronously on the worker thread, so a getStatus() call right
                // after sees the new value.
                ed.commit();
            }
        }
    }


    private void broadcastSaved(String filename) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }


    private void broadcastError(String filename, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field at call time, so callers set the status before broadcasting.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(localIntent);
    }


    /** return the current playlist */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** check if the playlist is being expanded */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /** check if the playlist is being expanded or loaded */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /** check if the playlist is being expanded or saved */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /** read the last known status */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // valueOf() throws IllegalArgumentException if the stored name matches no constant, for
        // example after a constant is renamed.
        return prefs != null && prefs.contains(VALUE_STATUS)
                // get the status
                ? PlaylistStatus.valueOf(prefs.getString(VALUE_STATUS, defaultValue.name()))
                 // or return unknown if no status was saved
                : defaultValue;
    }


    /**
     * Supplies the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread. In onHandleIntent() it would wait behind the
            // running task in the FIFO queue.
            if (ACTION_CANCEL.equals(action)) {
                // mark the running and queued tasks as cancelled
                cancelled = true;
                // break any IO loaders in progress
                if (loader != null) loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if (expander != null) expander.cancel();
                // stop the service now and skip the task queue
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent(), where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /** Stop any in-progress loader/expander operations when service is destroyed */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {  // don't break the save operation!
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
            }
        }
        // The expander is cancelled even while saving; only the loader is spared.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

}
