/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action is getActionPrefix() plus
 * "broadcast." plus a suffix. onHandleIntent dispatches on the intent action: loading goes through
 * loadPlaylist, expanding runs a Playlist.PlaylistExpander over four string-array resources and
 * the current playlist, and saving goes through savePlaylist. The last loaded or expanded playlist
 * lives in a static field that other components reach through getCurrentPlaylist and
 * setCurrentPlaylist. Every status change is written to shared preferences, so the static query
 * methods can read it from any ContextWrapper. A CANCEL intent is seen in onStartCommand on the
 * main thread and sets flags that the worker thread checks.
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
 * An {@link IntentService} subclass for managing playlists in a background
 * thread, one at a time.
 */
public class Radio173885_PlaylistManager extends IntentService {


    /**
     * Constructor
     */
    public Radio173885_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio173885_PlaylistManager");
    }


    /**
     * Builds an explicit LOAD intent for this service; the caller must still start the service
     * with it. A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173885_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because onCreate runs before any onHandleIntent call, and every broadcast
        // helper on the worker thread uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While saving, playlistFile holds the saver, so it is not marked cancelled and the save
        // is not flagged as cancelled during teardown.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }

        // Stops an expansion that is still queued or running when the service is torn down, for
        // example after stopSelf in onStartCommand.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent is handled to completion before the next queued one starts, so load, expand
        // and save never overlap inside one service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default is 24 hours; createLoadIntent passes 0, which
                // disables the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    // Load the playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Don't send the broadcast if the loading was cancelled.
                    if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast a message indicating that the playlist has been loaded.
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() + "broadcast." + ACTION_PLAYLIST_LOADED_SUFFIX);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static current playlist is replaced only on a successful,
                                // uncancelled load.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null playlist means loadPlaylist found no file, found a stale one,
                            // or hit an error. The status it set, such as NOT_FOUND or STALE,
                            // travels in EXTRA_STATUS so receivers can tell these cases apart.
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast." + ACTION_PLAYLIST_NOT_LOADED_SUFFIX);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The cancel flag, a cancelled loader or a cancelled expander all lead
                        // here. The result is a single error broadcast carrying CANCELLED_LOADING,
                        // whatever the load returned.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Copying the static field into a local keeps the same playlist for the whole
                // expansion, even if setCurrentPlaylist is called from another thread meanwhile.
                Playlist currentPlaylist = Radio173885_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String id = currentPlaylist.id;
                    // Get the IDs of the string array resources.
                    int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still lets the flag
                    // through, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts reports at once and returns
                    // without creating an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        // Get a reference to the resources.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it from another thread.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // Expand the playlist.
                                String[] files = resources.getStringArray(files_res);
                                String[] titles = resources.getStringArray(titles_res);
                                String[] descriptions = resources.getStringArray(descriptions_res);
                                String[] trackTypes = resources.getStringArray(trackTypes_res);
                                // The local reference keeps the expander used here fixed, even
                                // though the volatile field could be replaced.
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.title = currentPlaylist.title;
                                currentExpander.author = currentPlaylist.author;
                                currentExpander.description = currentPlaylist.description;
                                // Title, author and description are copied first so the
                                // built playlist keeps them.
                                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check if expanding has been cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancellation takes priority: even if build() returned a playlist, the
                        // job reports CANCELLED_EXPANDING and the static reference is left
                        // unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist that was expanded, before the static
                        // reference is swapped for the new one.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast." + ACTION_PLAYLIST_EXPANDED_SUFFIX);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Update the reference to the current playlist.
                            Radio173885_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving happens after the EXPANDED broadcast, so the stored status moves
                        // on to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds at this moment; savePlaylist
                // rejects a null playlist.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No need to do anything here, because cancelling of loading / expanding is done
                // through the 'cancelled' flag.
            }
        }
    }


    /**
     * Loads the playlist stored in the specified file.
     * @param filename The name of the file that stores the playlist.
     * @param maxAgeMillis The maximum age of the playlist, in milliseconds. If the file is older
     *                     than this, it is not parsed.
     * @return Returns the playlist itself, or null if the file doesn't exist of if it is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Only a fresh, readable file yields a non-null result. The reason for any null is left in
        // status for onHandleIntent to broadcast. The loader is kept in playlistFile so a cancel
        // from another thread can mark it.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before loading starts, so the age is measured from when the
                // request began.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Make sure that the loading or saving wasn't cancelled midway.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long lastModifiedMillis = playlistFile.timestamp;
                    long playlistAgeMillis = currentTimeMillis - lastModifiedMillis;
                    // Check how old the playlist is; if it's older than the maximum age, return null.
                    if ((maxAgeMillis <= 0L) || (playlistAgeMillis >= 0L) && (playlistAgeMillis <= maxAgeMillis)) {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
     * the given filename. The loader wrapping the playlist goes into playlistFile, so onDestroy
     * sees the SAVING status and leaves it alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The SAVED broadcast is sent only after save returns without an IOException.
                    broadcastSaved(filename);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * Keeps two copies in step: the field, read by the broadcast helpers, and the preference, read
     * by the static getStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread. Once it
                // returns, getStatus called from another component sees the new value.
                editor.commit();
            }
        }
    }


    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + ACTION_PLAYLIST_SAVED_SUFFIX);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Receivers learn the reason from EXTRA_STATUS, so callers set the status before calling this.
     * The filename and ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + ACTION_ERROR_SUFFIX);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    // *********************************  STATIC METHODS  **************************************
    private static Playlist currentPlaylist = null;


    /**
     * May return null before any playlist has been loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the enum name written
     * by saveStatus back to the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    /**
     * Reads the persisted status, so it reflects the last setStatus call even from a component
     * that never bound to this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * True only while a job is in LOADING or EXPANDING; terminal states such as FRESH or EXPANDED
     * return false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * True only for SAVING or EXPANDING, the states in which the current playlist is being
     * rewritten or persisted.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * The prefix of the actions used by this service.
     */
    public static java.lang.String getActionPrefix() {
        // Shared by incoming and outgoing actions. For example, a load request uses prefix +
        // "action.LOAD", and its success broadcast uses prefix + "broadcast.PLAYLIST_LOADED".
        return "com.ixlevan.lisbonradios.Radio173885.PlaylistManager." ;
    }


    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The L on the last factor makes the product long.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000L;


    /**
     * The private preferences file that holds only the status entry under PREF_STATUS.
     */
    private static final String PREFS_NAME =
            "com.ixlevan.lisbonradios.Radio173885.PlaylistManager";
    private static final String PREF_STATUS =
            "STATUS";


    /**
     * Incoming actions that onHandleIntent and onStartCommand compare against.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";


    /**
     * Suffixes appended to prefix + "broadcast." to form the outgoing broadcast actions.
     */
    private static final String ACTION_PLAYLIST_LOADED_SUFFIX =
            "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED_SUFFIX =
            "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED_SUFFIX =
            "PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED_SUFFIX =
            "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR_SUFFIX =
            "ERROR";


    /**
     * Extra keys used both in request intents and in the broadcasts sent back.
     */
    private static final String EXTRA_FILENAME =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Volatile because onStartCommand writes it on the main thread while the worker reads it. Once
     * true, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for the current load or save. It is volatile so that cancellation from the
     * main thread is visible to the worker.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Starts as UNKNOWN until the first job sets it, and is included in every error and not-loaded
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
}
