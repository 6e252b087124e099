/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through local broadcasts. Requests arrive as intents; onHandleIntent handles them one at
 * a time on a worker thread and sends results through loadPlaylist, savePlaylist and the broadcast
 * helpers. Each step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so the static query methods can read progress from other components. The static
 * currentPlaylist is what a load or expand produces and what expand and save consume, so an expand
 * or save needs a load or setCurrentPlaylist first. Cancellation comes in through onStartCommand
 * on the main thread, which flags the running loader or expander.
 */
package com.ixlevan.lisbonradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio173883_PlaylistManager extends IntentService {

    // Intent Actions
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent Extras
    private static final String EXTRA_FILENAME = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
    /**
     * Used only when a load intent carries no max-age extra; intents from createLoadIntent always
     * carry 0, which disables the age check.
     */
    private static final long DEFAULT_LOADING_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Shared-preferences file holding the last status; it is read back by getStatus, so status
     * survives across service instances in the same app.
     */
    private static final String SAVE_LOAD_PREFS_NAME = "com.ixlevan.lisbonradios.Radio173883.PlaylistManager";
    private static final String SL_KEY_STATUS = "STATUS";

    /**
     * Static so it outlives each short-lived service instance; load and expand replace it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile fields are written by the worker thread in onHandleIntent and read or changed by
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Radio173883_PlaylistManager() {
        super("Radio173883_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.ixlevan.lisbonradios.Radio173883.PlaylistManager.";
    }

    /**
     * Creates the intent that makes this service load the given playlist file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component means the intent is delivered to this service, which queues it
        // behind any request already running.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173883_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored file however old it is.
        long maxAgeMillisecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Load the playlist stored in the given file; a positive max age rejects older files as stale
        Playlist playlist = null;
        // Stored in the field rather than a local so onStartCommand and onDestroy can mark this
        // load as cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // The age is measured from the moment loading started back to the timestamp
                    // the loader read from the file.
                    long ageMillisecs = startTime - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms, a file stamped two hours
                    // earlier has age 7,200,000 and is accepted; a file stamped in the future
                    // gives a negative age and is treated as stale, as is one older than a day.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        // Playlist loaded => mark it as fresh
                        setStatus(PlaylistStatus.FRESH);
                        // Inform the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported apart from other I/O errors so callers can tell
                // "nothing saved yet" from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null on stale, missing, failed or cancelled loads; after a cancelled or failed load the
        // status is still LOADING, as set by onHandleIntent.
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Return the status of the last save/load operation, stored in shared preferences
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that putStatus writes, so any component can check
        // progress without binding to the service.
        SharedPreferences prefs = context.getSharedPreferences(SAVE_LOAD_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // An absent key yields UNKNOWN; the stored string is turned back into the enum with
            // valueOf, so it must be one of the PlaylistStatus names.
            String strStatus = prefs.contains(SL_KEY_STATUS) ? prefs.getString(SL_KEY_STATUS, PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }

    /**
     * Lets other components set the playlist that a later expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step recorded by any
     * instance of this service, not only the running one.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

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
        // Created once per service instance; every broadcast helper depends on it being set here
        // before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(Radio173883_PlaylistManager.this);
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the processing happens on a worker thread that runs independently
     * from other application logic. So, if this code takes a long time, it will hold up other requests to the same IntentService, but it will not hold up anything else. When all requests have
     * been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored, leaving the stored status untouched.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any work so isLoadingOrExpanding reports true while the
            // file is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOADING_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            // An empty or null filename ends the request at once with ERROR_LOADING and an error
            // broadcast that carries no filename.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String) null);
                return;
            }

            // Cancellation is checked after loading, so a load that finished just before the
            // cancel flag was set is still discarded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, (String) null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Playlist loaded => set this as the current playlist & broadcast this event
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the loader failed or was cancelled without an exception.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Expansion works from the static current playlist; without one the request ends in
            // the final else branch with ERROR_EXPANDING and a null id.
            Playlist workingPlaylist = currentPlaylist;
            String playlistId = null;
            if (workingPlaylist != null) {
                playlistId = workingPlaylist.id;
                // Missing resource-id extras default to 0, which is passed straight to
                // getStringArray below.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expansion; a null filename still reads
                // the extra and then fails inside savePlaylist.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion started stops here without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, workingPlaylist.id);
                    return;
                } else if (workingPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so a cancel request on the main thread can reach this
                        // expander while expand runs.
                        expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descriptions = res.getStringArray(descriptionsResourceId);
                            String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            expander.description = workingPlaylist.description;
                            expander.category = workingPlaylist.category;
                            // The expanded playlist copies the working playlist's id, name,
                            // description and category. A null build result leaves playlist null, which ends in
                            // ERROR_EXPANDING.
                            Playlist expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            if (expandedPlaylist != null)
                                playlist = expandedPlaylist;
                        }
                    }
                }

                // Playlist expansion was cancelled?..
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, workingPlaylist.id);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Inform the audio service about the original (unexpanded) playlist
                    AudioService.onPlaylistExpanded(workingPlaylist);

                    if (playlist != null) {
                        // Playlist expanded => set this as the current playlist & broadcast this event
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a following save
                        // request writes the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, workingPlaylist.id);
                    return;
                }

                // Runs only after a successful expansion, because every failure path above has
                // returned already.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the current playlist is at the time the request is handled, which can
            // be null and then ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Save the given playlist to a file using the given filename
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built from a playlist is used for writing, and it goes in the shared field
            // so cancel and destroy logic can see it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from reaching the error steps below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both on invalid input and after an IOException, so every unsuccessful save sends
        // an error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, (String) null);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // MODE_PRIVATE keeps the status file readable only by this app.
        SharedPreferences prefs = getSharedPreferences(SAVE_LOAD_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is on disk
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus val) {
        // The field feeds broadcast extras in this instance; the persisted copy feeds the static
        // getStatus queries.
        status = val;
        putStatus(SL_KEY_STATUS, status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach a load
        // or expansion that is blocking the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is checked by onHandleIntent after loading and before expanding; the
                // loader and expander are also marked so their own cancellation checks see it.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status name on every error, and a filename or playlist id only when
        // one is known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can match the filename against the save they asked for.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy, while a pending or running load is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        // An expansion still pending or running is cancelled so it does not continue after the
        // service has gone.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
