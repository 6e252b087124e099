/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * selected by the intent action. Results go out as local broadcasts. The current playlist is kept
 * in a static field so other components can read it after the service stops. Each step records a
 * PlaylistStatus both in memory and in SharedPreferences, so the static getStatus helpers can see
 * it. An EXPAND request works on whatever playlist the last successful load or expand published,
 * so a load must come first. CANCEL is handled in onStartCommand on the main thread and sets flags
 * that the worker thread checks once each step finishes.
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
public class Radio173880_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance and stays readable through
     * getCurrentPlaylist; load, expand and setCurrentPlaylist replace it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * also supplies the STATUS extra of the NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the loader for the load or save in progress, which loadPlaylist and savePlaylist each
     * replace, so that CANCEL and onDestroy can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Created anew for each EXPAND so that CANCEL and onDestroy can call cancel on the running
     * expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * All results go through the local broadcast manager, so only receivers registered with it in
     * this process see them.
     */
    private LocalBroadcastManager broadcaster;

    public Radio173880_PlaylistManager() {
        super("Radio173880_PlaylistManager");
    }

    /**
     * The max age is 0, and loadPlaylist only checks expiry when it is above 0, so a file loaded
     * this way is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.ixlevan.lisbonradios.Radio173880.PlaylistManager.action.LOAD", null,
                context, Radio173880_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Action and broadcast names share this prefix, but the extra keys use the shorter
     * "com.ixlevan.lisbonradios.PlaylistManager." prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.lisbonradios.Radio173880.PlaylistManager.";
    }

    /**
     * Returns null until a load or expand succeeds, or after setCurrentPlaylist(null).
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.ixlevan.lisbonradios.Radio173880.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, so they report the last value setStatus wrote, even
     * when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcaster is set before the first
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running, but a pending or running load and any expansion are
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent runs here on the single worker thread, so a LOAD, EXPAND or SAVE never
        // overlaps with another one.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.action.LOAD".equals(action)) {
                // Set before any work starts, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the default of 86400000 ms (one day) applies.
                long expiry = intent.getLongExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (null != filename && false == "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, expiry);
                    // Cancellation wins over any result: even a playlist that loaded in full is
                    // dropped if any of these three flags is set.
                    if (cancelled
                            || (null != playlistFile && playlistFile.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        // cancelled while running:
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        // read playlist successfully:
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(
                                "com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see this playlist.
                        loadedPlaylist = playlist;
                        playlistLoadedIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
                        playlistLoadedIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcaster.sendBroadcast(playlistLoadedIntent);
                    } else {
                        // unable to read playlist:
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(
                                "com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: NOT_FOUND, ERROR_LOADING
                        // or STALE. If the loader failed without throwing, it is still LOADING.
                        playlistNotLoadedIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS",
                                status.name());
                        playlistNotLoadedIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcaster.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
                else {
                    // error: filename is null or empty:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion needs a playlist already published in loadedPlaylist, otherwise the
                // final else reports ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist lastLoadedPlaylist = getCurrentPlaylist();
                if (null != lastLoadedPlaylist) {
                    // The id is kept so that the error broadcasts after expansion can name the
                    // playlist.
                    String playlistId = lastLoadedPlaylist.id;
                    Playlist expandedPlaylist = null;
                    String filename = null;
                    boolean savePlaylist = false;
                    // Callers must supply all four array ids, because 0 is not a valid resource id
                    // and getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrResId = intent.getIntExtra(
                            "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tracktypesResId = intent.getIntExtra(
                            "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra (null) passes this test, so SAVE_AFTER_EXPANDING is
                    // still read; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    if (false == "".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(
                                "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // This only catches a CANCEL that arrived before expansion starts; a cancel
                    // during expand is detected through expander.isCancelled below.
                    if (cancelled) {
                        // cancelled:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastLoadedPlaylist.id);
                        return;
                    } else if (null != lastLoadedPlaylist) {
                        Resources rsrc = getResources();
                        if (null != rsrc) {
                            // The expander starts from the current playlist's id, title,
                            // description, author and image URL, and then gets the four resource
                            // arrays in one expand call.
                            expander = new Playlist.PlaylistExpander(lastLoadedPlaylist.id, lastLoadedPlaylist.title);
                            if (null != expander) {
                                String[] files = rsrc.getStringArray(filesResId);
                                String[] titles = rsrc.getStringArray(titlesResId);
                                String[] descrs = rsrc.getStringArray(descrResId);
                                String[] tracktypesOrdinals = rsrc.getStringArray(tracktypesResId);
                                expander.description = lastLoadedPlaylist.description;
                                expander.author = lastLoadedPlaylist.author;
                                expander.imageUrl = lastLoadedPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descrs, tracktypesOrdinals)
                                        .build();
                            }
                        }
                    }
                    // A cancel that reached the expander while expand ran takes priority over any
                    // playlist it returned.
                    if (null != expander && expander.isCancelled()) {
                        // cancelled while running:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != expandedPlaylist) {
                        // expanded playlist successfully:
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist that was current when expansion began,
                        // because loadedPlaylist is only replaced on the next lines.
                        AudioService.onPlaylistExpanded(lastLoadedPlaylist);
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(
                                "com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcaster.sendBroadcast(playlistExpandedIntent);
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // error while expanding:
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // error while expanding:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist was loaded, so the error carries neither a filename nor a
                    // playlist id.
                    broadcastError(null, null);
                }
            } else if ("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.action.SAVE".equals(action)) {
                // Setting SAVING here also stops onDestroy from cancelling the loader during the
                // save; a null loadedPlaylist or an empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker thread is still busy with an earlier request. The CANCEL intent
        // is still passed to super and then does nothing in onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // Stopping the service also makes onDestroy run, which cancels any pending or
                // running expander again.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the load is cancelled, fails, throws, or finds the file stale; the status
     * is set in every case except cancel or failure without an exception.
     */
    private Playlist loadPlaylist(String filename, long expiry) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (null != playlistFile) {
            try {
                // The time is taken before the load, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled()
                        || playlistFile.isFailed()) {
                    return playlist;
                } else {
                    long age = now - playlistFile.timestamp;
                    // With an expiry of 86400000 and a timestamp 90000000 ms old, age exceeds
                    // expiry, giving STALE and null. A timestamp in the future gives a negative
                    // age, which also counts as stale.
                    if (expiry > 0 && (age < 0 || age > expiry)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass of it and would otherwise never reach here.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Only success returns early; a null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null != playlist && null != filename && false == "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile makes a later CANCEL mark this save loader, not the earlier
            // load loader.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (null != playlistFile) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Replaces the current playlist without changing the status or sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Uses the same preferences file and key that getStatus reads.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.ixlevan.lisbonradios.Radio173880.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus in other
                // components sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Status setter and broadcast methods
     */

    private void setStatus(PlaylistStatus status) {
        // The in-memory copy feeds the STATUS extra of broadcasts; the persisted copy feeds
        // getStatus.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Sent only after save returns without throwing and the status has been set to SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when non-null.
     * For example, a cancelled expansion sends the id but no filename, and a failed load sends the
     * filename but no id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlevan.lisbonradios.Radio173880.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            errorIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }
}
