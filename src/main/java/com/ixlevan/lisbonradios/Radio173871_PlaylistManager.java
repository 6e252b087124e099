/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * chosen by the intent's action, and reports the outcome as local broadcasts. Each job records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static getters
 * can read progress from any context. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save jobs take as input, so it must be set first. Cancel
 * intents are handled in onStartCommand on the main thread, which marks the running loader or
 * expander as cancelled and stops the service.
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

public class Radio173871_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every send method uses it, so broadcasts can only go out once the service
     * has been created.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by load and save jobs: each job puts a fresh loader here, and onStartCommand and
     * onDestroy may cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created by each expand job; cancel() on it is how cancel intents and onDestroy stop an
     * expansion.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a cancel intent and never cleared in this class, so every later load or expand
     * on the same service instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * In-process copy of the last status; onDestroy reads it to spare a running save, and every
     * broadcast that carries EXTRA_STATUS copies its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives service instances; written by the loaded and expanded broadcasts and
     * by setCurrentPlaylist, and read as input by expand and save jobs.
     */
    private static Playlist currentPlaylist;

    private static final String PREFS_NAME =
        "com.ixlevan.lisbonradios.Radio173871.PlaylistManager";

    private static final String STATUS = "STATUS";

    private static final String ACTION_PREFIX =
        "com.ixlevan.lisbonradios.Radio173871.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
        "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID =
        "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID =
        "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS =
        "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Updates the field first, then commits the same value to preferences, so getStatus sees it
     * from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus(STATUS, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string must be an enum constant
     * name, as putStatus writes, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (null != prefs && prefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(
                prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return PlaylistStatus.LOADING == status ||
            PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return PlaylistStatus.SAVING == status ||
            PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Create intent that can be used to load a playlist.
     *
     * @param  context      Application context
     * @param  filename     Filename from which to load the playlist
     * @return Intent       Load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Load intents built here always carry a max age of 0, so the one-day default in
        // onHandleIntent applies only to intents that omit the extra.
        Intent intent =
            new Intent(ACTION_LOAD, null, context,
                       Radio173871_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                        0L); // Zero disables the age check.

        return intent;
    }

    /**
     * Returns the playlist only if the loader finished without cancel or failure and the data
     * passed the age check; otherwise it returns null, with the reason left in status (STALE,
     * NOT_FOUND, ERROR_LOADING, or the caller's LOADING if the loader was cancelled or failed
     * without an exception).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (null != playlistLoader) {
            try {
                long startTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Age is measured from this job's start back to the loader's timestamp; with a
                    // max of 86,400,000 ms, a timestamp 10 hours (36,000,000 ms) earlier gives
                    // FRESH and one 30 hours earlier gives STALE.
                    long estimatedAgeMillis =
                        startTimeMillis - playlistLoader.timestamp;

                    // A negative age, meaning a timestamp later than the start time, counts as
                    // stale unless the age check is off.
                    if (maxAgeMillis <= 0 /* No age check. */ ||
                        (estimatedAgeMillis >= 0 &&
                         estimatedAgeMillis <= maxAgeMillis)) {
                        result = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise it saves through a new loader and broadcasts PLAYLIST_SAVED on success.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            sendError(filename, null);
        } else {
            // Set before the loader is replaced, so any onDestroy from here on sees SAVING and
            // leaves this save running.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    sendPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    sendError(filename, null);
                }
            }
        }
    }

    public Radio173871_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio173871_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // The loader field is shared with saves, so a save in progress is spared; a pending or
        // running load is cancelled by setting its state.
        if (PlaylistStatus.SAVING != status) {
            /*
             * Cancel loading unless a save is in progress.
             */

            if (null != playlistLoader &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is.
        if (null != playlistExpander &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, which is the only way a cancel can
     * reach a job already running in onHandleIntent on the worker thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != playlistLoader) {
                    playlistLoader.state =
                        Playlist.PlaylistLoader.StoreState.CANCELLED;
                }

                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, cancel intents included, goes to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Holds the max age: one day (86,400,000 ms) when the extra is absent, or 0 from
                // createLoadIntent, which turns the age check off.
                final long oneDaysAgoMilis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        1000L * 60L * 60L * 24L /* One day */);

                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    sendError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, oneDaysAgoMilis);

                    /*
                     * Handle cancellation, a cancel intent having been
                     * received by onStartCommand().
                     */

                    if (cancelled ||
                        (null != playlistLoader && playlistLoader.isCancelled()) ||
                        (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        sendError(filename, null);
                    } else {
                        // A null playlist that was not caused by a cancel is reported with
                        // PLAYLIST_NOT_LOADED, carrying the status loadPlaylist left, such as
                        // STALE or NOT_FOUND.
                        if (null != playlist) {
                            sendPlaylistLoaded(filename, playlist);
                        } else {
                            Intent intent2 = new Intent();
                            intent2.setAction(PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra(EXTRA_STATUS, status.name());
                            intent2.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds an expanded copy of currentPlaylist from four string-array resources
                // named by extras, then broadcasts it and can also save it.
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist originalPlaylist =
                    Radio173871_PlaylistManager.currentPlaylist;

                if (null != originalPlaylist) {
                    // Kept so that the error broadcasts below can name the playlist.
                    String playlistId = originalPlaylist.id;

                    // All four resource ids must be supplied: the 0 default names no resource, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the extra set to true and a filename other than the empty
                    // string; a null filename passes this test and is then rejected by
                    // savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                               false);

                    // A cancel that arrived before this point skips the expansion and is reported
                    // here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendError(null, originalPlaylist.id);
                    } else {
                        if (null != originalPlaylist) {
                            Resources resources = getResources();

                            if (null != resources) {
                                /*
                                 * Create the expander.
                                 */

                                playlistExpander = new Playlist.PlaylistExpander(
                                    originalPlaylist.id, originalPlaylist.title);

                                if (null != playlistExpander) {
                                    String[] names =
                                        resources.getStringArray(filesResId);
                                    String[] titles =
                                        resources.getStringArray(titlesResId);
                                    String[] descriptions =
                                        resources.getStringArray(descsResId);
                                    String[] types =
                                        resources.getStringArray(typesResId);

                                    // Copies the remaining metadata, since the constructor took
                                    // only the id and title.
                                    playlistExpander.description =
                                        originalPlaylist.description;
                                    playlistExpander.category =
                                        originalPlaylist.category;
                                    playlistExpander.author =
                                        originalPlaylist.author;
                                    playlistExpander.imageUrl =
                                        originalPlaylist.imageUrl;

                                    // A cancel that arrives during this call is detected
                                    // afterwards through isCancelled().
                                    playlist = playlistExpander.expand(names,
                                                                      titles,
                                                                      descriptions,
                                                                      types).build();
                                }
                            }
                        }
                    }

                    /*
                     * Handle cancellation of the expander by
                     * onStartCommand().
                     */

                    if (PlaylistStatus.CANCELLED_EXPANDING == status) {
                        // Already reported before the resource reads.
                    } else if (null != playlistExpander && playlistExpander.isCancelled()) {
                        // Reached when the expander was cancelled during expand(); the status test
                        // above keeps an earlier cancel from being reported twice.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        sendError(null, playlistId);
                    } else {
                        if (null != playlist) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(originalPlaylist);

                            // Broadcast before saving, so listeners learn of the expansion even if
                            // the save then fails; the broadcast also makes the result the
                            // currentPlaylist.
                            sendPlaylistExpanded(playlist);

                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            sendError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null one ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist originalPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(originalPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Always carries the status name; filename and playlist id are added only when non-null, so
     * receivers must treat both as optional.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistLoaded(String filename, Playlist playlist) {

        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting, so a receiver calling getCurrentPlaylist() finds the
            // playlist named by the broadcast.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before broadcasting, as in sendPlaylistLoaded, so receivers read the expanded
            // playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so the status is persisted before the
     * following broadcast is sent.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor edits = prefs.edit();

            if (null != edits) {
                edits.putString(key, status.name());
                edits.commit();
            }
        }
    }
}
