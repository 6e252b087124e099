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
 * An {@link IntentService} that loads, expands and saves playlists and reports
 * its progress through local broadcasts.
 */
public class Radio173884_PlaylistManager extends IntentService {
    /**
     * saveStatus and getStatus must use the same preferences name and the "STATUS" key.
     */
    private static final String SHARED_PREFS_NAME =
            "com.ixlevan.lisbonradios.Radio173884.PlaylistManager";

    /**
     * an action specifying that the service should start loading the specified playlist file.
     */
    private static final String ACTION_LOAD =
            "com.ixlevan.lisbonradios.Radio173884.PlaylistManager.action.LOAD";

    /**
     * an action specifying that the service should expand the current playlist.
     */
    private static final String ACTION_EXPAND =
            "com.ixlevan.lisbonradios.Radio173884.PlaylistManager.action.EXPAND";

    /**
     * an action specifying that the service should save the current playlist to the specified file.
     */
    private static final String ACTION_SAVE =
            "com.ixlevan.lisbonradios.Radio173884.PlaylistManager.action.SAVE";

    /**
     * an action specifying that the service should cancel the current operation.
     */
    private static final String ACTION_CANCEL =
            "com.ixlevan.lisbonradios.Radio173884.PlaylistManager.action.CANCEL";

    /**
     * extra specifying the name of the playlist file to which the Intent refers
     */
    private static final String EXTRA_FILENAME =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";

    /**
     * extra specifying the maximum acceptable age - in milliseconds - of a playlist that is being
     * loaded.
     * An older playlist is not loaded and the status is set to STALE.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * extra specifying a string array resource with the audio files
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";

    /**
     * extra specifying a string array resource with the audio file titles
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * extra specifying a string array resource with the audio file descriptions
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * extra specifying a string array resource with the audio file track types
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * extra specifying whether a file containing newly expanded playlist data should be saved
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * the current playlist at any point in time
     */
    private static Playlist currentPlaylist = null;

    /**
     * to notify the outside world of our working state
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * set in onStartCommand when a cancel action arrives
     */
    private volatile boolean cancelled;

    /**
     * handles storage of playlist data
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * handles 'expansion' of 'raw' playlist data
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * sends Intents to listeners within the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * prefix of the actions of the local broadcasts sent by this service
     */
    private static final String BROADCAST_ACTION_PREFIX =
            "com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_BROADCAST_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_STATUS =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Creates an IntentService for handling actions related to a {@link Playlist}
     */
    public Radio173884_PlaylistManager() {
        super("Radio173884_PlaylistManager");
    }

    /**
     * creates an intent to (re)load a playlist file
     *
     * @param ctx      the context using the service
     * @param filename the name of the playlist file
     * @return the intent to load the file
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio173884_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a reload accepts data of
        // any age. The 24-hour default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * loads the playlist contained in the specified file.
     *
     * @param filename          the file containing the playlist
     * @param maxAgeMillisecs   the maximum age of the playlist
     * @return the file data, as a Playlist, or null on error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        PlaylistStatus result;

        // A new loader is created for each load. It is kept in the field so onStartCommand and
        // onDestroy can signal it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so load duration is not counted in the data's
                // age.
                long currentTime = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // check whether the data is too old to use
                    long dataAge = currentTime - playlistStore.timestamp;
                    if (maxAgeMillisecs > 0) {
                        // A negative age means the stored timestamp lies in the future, which is
                        // also treated as stale. For example, with a max age of 86400000 and data
                        // written 25 hours ago, the age is 90000000, which exceeds the limit, so
                        // the status becomes STALE.
                        if (dataAge < 0 || dataAge > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            // Returns null with status STALE, and onHandleIntent then broadcasts
                            // NOT_LOADED carrying that status.
                            return loadedPlaylist;
                        }
                    }
                    // The status is FRESH and AudioService is notified before onHandleIntent
                    // checks for cancellation, which may still override the status with
                    // CANCELLED_LOADING.
                    loadedPlaylist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // now notify the AudioService that it has a new playlist
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                // If the loader was cancelled or reports an error without throwing, this returns
                // null and leaves the status as the caller set it.
                return loadedPlaylist;
            } catch (FileNotFoundException fnfe) {
                result = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(result);
        }
        return loadedPlaylist;
    }

    /**
     * check if the service is in the process of expanding a playlist
     *
     * @param ctx  the context using the service
     * @return true if expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // This reads the persisted status rather than the field, so it works without a service
        // instance. The value survives process restarts.
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * check if the service is loading or expanding a playlist
     *
     * @param ctx  the context using the service
     * @return true if loading or expanding a playlist, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        }

    /**
     * check if the service is saving or expanding a playlist
     *
     * @param ctx  the context using the service
     * @return true if saving or expanding a playlist, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * get the currently loaded playlist (or null, if none has been yet loaded or a load operation error)
     * @return the current playlist, or null, as above
     */
    static Playlist getCurrentPlaylist() {
        // This is a static, per-process value, replaced only by a successful LOAD or EXPAND.
        return currentPlaylist;
    }

    /**
     * used to set the notion of the 'current' playlist (when it's been loaded, f.e.)
     * @param playlist the playlist used at any point in time
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * saves the playlist to local storage
     * @param playlistToSave the playlist to save
     * @param saveId the name of the file to save to
     */
    private void savePlaylist(Playlist playlistToSave, String saveId) {
        if (playlistToSave == null
                || saveId == null || "".equals(saveId)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError sends the status field, so setStatus must come before it. A null or
            // empty saveId and a null playlist both end here.
            broadcastError(saveId, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The store field now wraps the playlist being saved, replacing any loader from an earlier
        // load.
        playlistStore = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, saveId);

            // saved: update our status and notify anyone interested
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(saveId);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveId, null);
        }
    }

    /**
     * updates the operation status and stores it in shared preferences
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is persisted so the static getStatus can see it from any context. commit()
        // writes synchronously, so the value is stored by the time setStatus returns.
        saveStatus("STATUS", status);
    }

    /**
     * sends an Intent to inform that a playlist has been saved
     * @param filename the file to which the playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * saves the specified operation status value to shared preferences
     *
     * @param key key used for storing the value in shared preferences
     * @param value the value to save
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * reads an operation status value from shared preferences
     * @param ctx the context using the service
     * @return the status value retrieved from shared preferences
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            // With no stored key the result is UNKNOWN. valueOf throws IllegalArgumentException
            // for a stored name that no longer matches an enum constant, so renaming constants
            // affects previously saved values.
            if (sp.contains("STATUS")) {
                value = PlaylistStatus.valueOf(
                        sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    /*
     * broadcasts an error message carrying the current status and, if known,
     * the file name and the playlist id
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is the field's value at send time. Callers set the failure status
        // first.
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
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

    /**
     * get the action prefix for this service
     * @return the action prefix for this service
     */
    static public String getActionPrefix() {
        // Every ACTION_ and broadcast action string starts with this prefix. The EXTRA_ keys do
        // not.
        return "com.ixlevan.lisbonradios.Radio173884.PlaylistManager.";
    }

    /*
     * upon creation of the service, get the local broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * upon destruction of the service, stop any running load or expansion
     */
    @Override
    public void onDestroy() {
        // A save in progress is not signalled to stop. Only a running or pending load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            // signal the playlist store to stop
            playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()) ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles operations that were 'started' on this service.
     *
     * @param intent the intent used to start the operation
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PlaylistStatus result;
        if (intent != null) {
            // Actions not matched below are ignored.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    result = PlaylistStatus.ERROR_LOADING;
                    setStatus(result);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loading regardless of the result, and it takes
                // precedence over FRESH or STALE.
                if (cancelled
                        || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()) ) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before sending, so receivers calling
                        // getCurrentPlaylist see the loaded one.
                        setCurrentPlaylist(playlist);
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // loading failed
                    Intent newIntent = new Intent();
                    newIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status carries the reason, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(newIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by a previous LOAD or EXPAND.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand == null) {
                    // no playlist loaded, nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistToExpandId = playlistToExpand.id;

                // Resource IDs default to 0. Resources.getStringArray throws NotFoundException for
                // an ID it cannot find, so all four extras are required.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveId = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename still reads the flag, and savePlaylist then rejects the null
                // name with ERROR_SAVING.
                if (!"".equals(saveId)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;
                // A cancel received before expansion starts skips it entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.name);
                        if (playlistExpander != null) {
                            String[] audioFilesTemp =
                                    res.getStringArray(filesResId);
                            String[] audioFileNamesTemp =
                                    res.getStringArray(titlesResId);
                            String[] audioFileExtrasTemp =
                                    res.getStringArray(descriptionsResId);
                            String[] audioTrackTypesTemp =
                                    res.getStringArray(trackTypesResId);

                            expandedPlaylist = playlistExpander.expand(audioFilesTemp, audioFileNamesTemp,
                                    audioFileExtrasTemp, audioTrackTypesTemp).build();
                        }
                   }
                }

                // A cancelled expander wins even when expansion returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before sending, so receivers see the
                        // expanded playlist.
                        setCurrentPlaylist(expandedPlaylist);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, so the final persisted status
                    // becomes SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets the status again. A null current playlist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String saveId = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), saveId);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * upon receipt of an ACTION_CANCEL, cancel and exit.
     * @param intent the intent used to start the service
     * @param flags the start flags
     * @param startId the start id
     * @return the result of the superclass implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, on the main thread, because the worker thread runs queued
        // intents one at a time, so a queued CANCEL would only be seen after the current
        // operation. The flags are volatile because this thread writes them and the worker reads
        // them.
        if (intent!= null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing ever resets this flag, so every later LOAD or EXPAND handled by this
                // instance reports cancellation.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued to the worker, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
