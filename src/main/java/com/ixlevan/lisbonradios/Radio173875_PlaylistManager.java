/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, driven by
 * intents whose action strings share a common prefix. Each job moves a PlaylistStatus through
 * stages and keeps it in two places: a field, and private SharedPreferences that static helpers
 * such as getStatus read from other components. Outcomes go out as local broadcasts. The loaded or
 * expanded playlist is kept in a static field shared through getCurrentPlaylist, so an expand or
 * save job works on whatever the last load or expand left there. A cancel intent is caught in
 * onStartCommand rather than queued as work, and it flags the loader and expander so the running
 * job can notice and report cancellation.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Radio173875_PlaylistManager extends IntentService {

    /**
     * Loader used by the current load or save job. It is kept in a field so onStartCommand and
     * onDestroy, which run on the main thread, can mark it cancelled while the worker thread uses
     * it; volatile makes that hand-over visible across the two threads.
     */
    private volatile com.ixlevan.lisbonradios.Playlist.PlaylistLoader playlistStore;
    /**
     * Expander used by the current expand job, kept in a field for the same cross-thread
     * cancellation as playlistStore.
     */
    private volatile com.ixlevan.lisbonradios.Playlist.PlaylistExpander expander;
    /**
     * Set once a cancel intent arrives; load and expand jobs check it to report a cancelled status
     * instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status for broadcasts; setStatus also persists it so getStatus works
     * from other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the private preferences file holding the persisted status; getStatus reads the same
     * file, so both must use this name.
     */
    private static final String PREFS_ID = "com.ixlevan.lisbonradios.Radio173875.PlaylistManager";
    private static final String STATUS_PROPERTY = "STATUS";
    /**
     * Prefix for the action and broadcast names; getActionPrefix returns it to callers.
     */
    private static final String PACKAGE_NAME = "com.ixlevan.lisbonradios.Radio173875.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE_NAME + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_NAME + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_NAME + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_NAME + "action.CANCEL";
    /**
     * Extra keys use their own prefix, separate from PACKAGE_NAME, so senders and receivers must
     * use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age for a load, in milliseconds; zero or less means any age is accepted, as
     * loadPlaylist checks.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PACKAGE_NAME = PACKAGE_NAME + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_NAME + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_NAME + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_NAME + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_NAME + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PACKAGE_NAME + "ERROR";
    /**
     * Carries the status name on error and not-loaded broadcasts so receivers can tell, for
     * example, NOT_FOUND from STALE.
     */
    private static final String EXTRA_STATUS = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers; expand and save
     * jobs read it, while load and expand jobs replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio173875_PlaylistManager() {
        super("Radio173875_PlaylistManager");
    }

    /**
     * Updates the field used by broadcasts and persists the same value, so both views of the
     * status agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PROPERTY, status);
    }

    /**
     * Stores the enum by name(); getStatus turns it back with valueOf, so the stored string must
     * match a current PlaylistStatus constant.
     */
    private void putStatus(String key, PlaylistStatus p) {
        SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, p.name());
                // commit() writes synchronously, so a getStatus call made right after setStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Writes the playlist to filename through a PlaylistLoader and broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(com.ixlevan.lisbonradios.PlaylistStatus.SAVING);
            // Stored in the field while saving; onDestroy sees status SAVING and leaves this
            // loader uncancelled.
            playlistStore = new com.ixlevan.lisbonradios.Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(com.ixlevan.lisbonradios.PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(com.ixlevan.lisbonradios.PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the persisted status for any component; returns UNKNOWN when nothing has been stored
     * yet.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_PROPERTY)) {
            return PlaylistStatus.valueOf(prefs.getString(STATUS_PROPERTY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return PACKAGE_NAME;
    }

    /**
     * This and the next two checks read the persisted value, so they reflect the last status
     * written by any instance rather than this object's field.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus p = getStatus(cw);
        return ((p == PlaylistStatus.LOADING) || (p == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus p = getStatus(cw);
        return ((p == PlaylistStatus.SAVING) || (p == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so the
     * file is accepted however old; without this extra onHandleIntent would use its one-day
     * default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio173875_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do NOT cancel loading until save completes
        if ((status != com.ixlevan.lisbonradios.PlaylistStatus.SAVING)
                && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
            // Marks the loader cancelled so a load running on the worker thread sees it through
            // isCancelled and reports CANCELLED_LOADING.
            playlistStore.state = com.ixlevan.lisbonradios.Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(com.ixlevan.lisbonradios.PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (one day) applies only when the extra is absent;
                // createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                Playlist result;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(com.ixlevan.lisbonradios.PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: even a playlist loaded successfully is
                    // discarded if a cancel arrived during the load.
                    if (cancelled
                            || ((playlistStore != null) && playlistStore.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(com.ixlevan.lisbonradios.PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = result;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without cancellation; status
                        // holds whatever loadPlaylist left, such as STALE or NOT_FOUND, and the
                        // broadcast passes it on.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(com.ixlevan.lisbonradios.PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so the job works on one object even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    com.ixlevan.lisbonradios.Playlist result = null;
                    String currentPlaylistId = playlist.id;
                    boolean save = false;
                    // Each extra names a string-array resource; the four arrays are handed to the
                    // expander together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is enabled only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not empty. A missing filename also passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        boolean timeToSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        save = timeToSave;
                    }
                    if (cancelled) {
                        setStatus(com.ixlevan.lisbonradios.PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expanding so a cancel arriving on the
                            // main thread can reach it.
                            expander = new com.ixlevan.lisbonradios.Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                com.ixlevan.lisbonradios.Playlist.PlaylistExpander playlistExpander = expander;
                                // Copies the metadata the constructor does not take, so the built
                                // playlist keeps the source's description, category, author and
                                // image.
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion discards any result and reports the playlist id
                    // captured before expanding.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(com.ixlevan.lisbonradios.PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (result != null) {
                        setStatus(com.ixlevan.lisbonradios.PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (result != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers reading
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = result;
                            i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (save) {
                            // Saves the expanded result; savePlaylist moves the status on from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(com.ixlevan.lisbonradios.PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(com.ixlevan.lisbonradios.PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else {
                if (ACTION_SAVE.equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves whatever the static field holds; if it is null, savePlaylist reports
                    // ERROR_SAVING.
                    savePlaylist(currentPlaylist, filename);
                } else {
                    if (ACTION_CANCEL.equals(action)) {
                        // Nothing to do here
                    }
                }
            }
        }
    }

    /** Loads the playlist from the given file unless it is older than maxAgeMillis (when positive). */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Age check example: now 10,000 and file timestamp 4,000 give age 6,000. With maxAgeMillis
        // 5,000 the status becomes STALE and null is returned; with 0 the playlist is returned as
        // FRESH. A timestamp later than now gives a negative age, which counts as stale unless
        // maxAgeMillis is 0 or less.
        Playlist result = null;
        playlistStore = new com.ixlevan.lisbonradios.Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // now is taken before the load, so time spent reading the file does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled or failed load sets no new status and returns null; the caller then
                // checks for cancellation.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long playlistAge = now - playlistStore.timestamp;
                    if ((maxAgeMillis <= 0) || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                        result = playlistStore.getPlaylist(this);
                        setStatus(com.ixlevan.lisbonradios.PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(com.ixlevan.lisbonradios.PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because it is a subclass, so a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(com.ixlevan.lisbonradios.PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(com.ixlevan.lisbonradios.PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Status is read from the field at send time, so callers set the status first. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = com.ixlevan.lisbonradios.Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Passing the intent on queues it for onHandleIntent, where a cancel action does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
