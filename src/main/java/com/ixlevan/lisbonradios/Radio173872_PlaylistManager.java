/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome as a local broadcast and recording progress in a status kept both in a field and in
 * shared preferences. Requests are intents whose action is the prefix plus LOAD, EXPAND, SAVE or
 * CANCEL. CANCEL is acted on in onStartCommand, on the main thread, so it can flag the loader or
 * expander the worker thread may be running. A loaded or expanded playlist is held in a static
 * field that receivers read through getCurrentPlaylist, because broadcasts carry only its id.
 * EXPAND and SAVE work on that static playlist, so they need a prior LOAD or a setCurrentPlaylist
 * call.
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

public class Radio173872_PlaylistManager extends IntentService {
    /**
     * Prefixes every action and broadcast name; with its trailing dot removed it also names the
     * shared preferences file that holds the status.
     */
    public static String getActionPrefix() { return "com.ixlevan.lisbonradios.Radio173872.PlaylistManager."; }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL in onStartCommand and checked by the LOAD and EXPAND paths after their work.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the request in progress, volatile so onStartCommand and onDestroy on the main
     * thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with the receivers of the
     * broadcasts.
     */
    private static Playlist loadedPlaylist;
    static Playlist getCurrentPlaylist() { return loadedPlaylist; }
    static void setCurrentPlaylist(Playlist value) { loadedPlaylist = value; }

    public Radio173872_PlaylistManager() {
        super("Radio173872_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio173872_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 means no age limit in loadPlaylist, so a playlist loaded through this
        // intent is accepted however old its file is.
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is missing, reading fails or
     * the file is too old; only the last three change the status, so a cancelled or failed load
     * leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        this.fileLoader = new Playlist.PlaylistLoader();
        if (this.fileLoader != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                this.fileLoader.load(this, filename);
                if (this.fileLoader.isCancelled() || this.fileLoader.isFailed()) {
                    return playlist;
                }
                final long age = now - this.fileLoader.timestamp;
                // Example: maxAge 86400000 and a timestamp two days old gives age 172800000, which
                // exceeds maxAge, so the result is STALE and null. A timestamp later than now
                // gives a negative age, which is also STALE whenever maxAge is positive.
                if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                    playlist = this.fileLoader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2) {
                e2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null filename is passed on to broadcastError, which then leaves the filename extra
        // out.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replaces the loader kept for cancellation; while the status is SAVING, onDestroy leaves
        // it alone, though a CANCEL still marks it.
        this.fileLoader = new Playlist.PlaylistLoader(playlist);
        if (this.fileLoader != null) {
            try {
                this.fileLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is let run on destroy, while a pending or running load is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileLoader != null && (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
                this.fileLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 86400000 ms, one day.
                final long max = intent.getLongExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, max);
                // Cancellation takes precedence over a non-null result, so a CANCEL that arrives
                // during the load turns it into CANCELLED_LOADING and an error broadcast.
                if (this.cancelled || (this.fileLoader != null && this.fileLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    this.broadcastPlaylistLoaded(playlist, filename);
                    return;
                }
                // Its status extra is STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
                // was cancelled or failed.
                this.broadcastPlaylistNotLoaded(filename);
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expands the static playlist. Without one the result is ERROR_EXPANDING and an
                // error broadcast with neither filename nor id.
                final Playlist loadedPlaylist = getCurrentPlaylist();
                Playlist expanded;
                boolean saveExpanded;
                if (loadedPlaylist != null) {
                    boolean saveAfterExpanding = false;
                    // All four array ids must be supplied; the default 0 is not a valid resource
                    // id, so getStringArray would throw.
                    final int filesResId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, and a save then fails in savePlaylist
                    // with ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    expanded = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        saveExpanded = false;
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Built from the source playlist's id and title; description, category
                            // and author are copied next so the expanded playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (this.expander != null) {
                                final String[] expandFileNames = resources.getStringArray(filesResId);
                                final String[] expandTitles = resources.getStringArray(titlesResId);
                                final String[] expandDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] expandTrackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = loadedPlaylist.description;
                                this.expander.category = loadedPlaylist.category;
                                this.expander.author = loadedPlaylist.author;
                                expanded = this.expander.expand(expandFileNames, expandTitles, expandDescriptions, expandTrackTypes).build();
                                saveExpanded = saveAfterExpanding;
                            }
                            else {
                                saveExpanded = saveAfterExpanding;
                            }
                        }
                        else {
                            saveExpanded = saveAfterExpanding;
                        }
                    }
                    else {
                        saveExpanded = saveAfterExpanding;
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Catches a CANCEL that arrived while expand was running, before the result is
                // used.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, loadedPlaylist.id);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist, while broadcastPlaylistExpanded
                    // stores the expanded one as current.
                    AudioService.onPlaylistExpanded(loadedPlaylist);
                    this.broadcastPlaylistExpanded(expanded);
                    if (saveExpanded) {
                        // Saved under the same FILENAME extra that enabled saveAfterExpanding.
                        this.savePlaylist(expanded, intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME"));
                        return;
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, loadedPlaylist.id);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME"));
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.fileLoader != null) {
                    this.fileLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The CANCEL intent is still passed to super below, so it is queued, and
                // onHandleIntent ignores it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // Set before sending so that receivers, which only get the id, can fetch the playlist
            // with getCurrentPlaylist.
            setCurrentPlaylist(playlist);
            intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        // Tells receivers which outcome left the playlist unloaded.
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the current one before the broadcast, so receivers
            // fetching by id get the expanded version.
            setCurrentPlaylist(playlist);
            intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and id are added only when non-null, so receivers must handle either extra being
     * absent; the status extra is always present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Example: the prefix with its trailing dot dropped names the file, the same name
        // saveStatus writes to. valueOf throws IllegalArgumentException if the stored text matches
        // no constant.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Kept in both the field and preferences. The field feeds outgoing broadcasts, and preferences
     * feed getStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, -1 + getActionPrefix().length()), Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus called from elsewhere sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status, which keeps its last written value after the service has
     * stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for LOADING or EXPANDING; every terminal status, including STALE and the cancelled
     * ones, gives false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for SAVING or EXPANDING, read from the same persisted value as getStatus.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
