/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a playlist file. EXPAND builds
 * a new playlist from the current one plus four string-array resources. SAVE writes the current
 * playlist to a file. Each job moves a PlaylistStatus through setStatus, which keeps the status
 * field and a private SharedPreferences entry in step, so the static getStatus helpers can read
 * progress from any context. Results go out as local broadcasts (PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR) with filename, playlist id or
 * status extras, and the loaded or expanded playlist is kept in a static field. A CANCEL intent is
 * caught on the main thread in onStartCommand and flags the loader or expander, which the worker
 * checks once the load or expansion returns.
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

public class Radio173899_PlaylistManager extends IntentService {

    /**
     * The name passed to super labels the worker thread that IntentService runs onHandleIntent on.
     */
    public Radio173899_PlaylistManager() {
        super("Radio173899_PlaylistManager");
    }

    /**
     * Shared by every instance and by other classes through the static accessors; it is replaced
     * only after a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile for the same cross-thread reason as loader; a new one is created for each EXPAND
     * job that gets past the cancel check.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by CANCEL and never cleared; LOAD and EXPAND jobs on this instance test it, SAVE does
     * not.
     */
    private volatile boolean cancelled;

    /**
     * Last status set by this instance; broadcastError and PLAYLIST_NOT_LOADED send its name, and
     * onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD request with maximum age 0, which turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        String action = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, context, Radio173899_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus last committed, so callers outside the service see progress,
     * and returns UNKNOWN when nothing has been stored yet. A stored name must match a
     * PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        String prefsName = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager";
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        PlaylistStatus status;
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", defaultStatus.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        else {
            status = defaultStatus;
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This check and the two after it each read the stored status once, so the answer reflects the
     * service's last commit, not the live field.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        PlaylistStatus statusExpanding = PlaylistStatus.EXPANDING;
        return status == statusExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        PlaylistStatus statusLoading = PlaylistStatus.LOADING;
        PlaylistStatus statusExpanding = PlaylistStatus.EXPANDING;
        return status == statusLoading || status == statusExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        PlaylistStatus statusSaving = PlaylistStatus.SAVING;
        PlaylistStatus statusExpanding = PlaylistStatus.EXPANDING;
        return status == statusSaving || status == statusExpanding;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Prefix shared by the action names of the intents and broadcasts here; the extra keys use a
     * different prefix without Radio173899.
     */
    public static String getActionPrefix() {
        return "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result of this service is sent through this local manager, so only receivers
        // registered with LocalBroadcastManager in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so CANCEL is handled here to take effect at once instead of waiting in the queue.
        if (intent != null) {
            action = intent.getAction();
            String actionCancel = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.action.CANCEL";
            if (actionCancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    Playlist.PlaylistLoader.StoreState loaderState = Playlist.PlaylistLoader.StoreState.CANCELLED;
                    loader.state = loaderState;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a pending or running
                // expander.
                stopSelf();
            }
        }
        // CANCEL is still handed to super, so it is queued and later reaches onHandleIntent like
        // any other action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        PlaylistStatus statusSaving = PlaylistStatus.SAVING;
        // While status is SAVING the loader is left alone, so destroying the service does not cut
        // a save short; a pending or running load is marked cancelled.
        if (status != statusSaving && loader != null && (loader.isPending() || loader.isRunning())) {
            Playlist.PlaylistLoader.StoreState loaderState = Playlist.PlaylistLoader.StoreState.CANCELLED;
            loader.state = loaderState;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        Intent broadcastIntent;
        String filename;

        // Runs on the worker thread, one intent at a time in arrival order; a null intent does
        // nothing.
        if (intent != null) {
            action = intent.getAction();
            String actionLoad = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.action.LOAD";
            if (actionLoad.equals(action)) {
                PlaylistStatus statusLoading = PlaylistStatus.LOADING;
                // LOADING is committed first so getStatus callers see work in progress before the
                // file is read.
                setStatus(statusLoading);
                String extraFilename = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
                filename = intent.getStringExtra(extraFilename);
                String extraMaxAgeMillisecs = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
                long oneDayInMillisecs = 86400000L;
                // A missing extra means one day, 86,400,000 ms; createLoadIntent always sends 0,
                // which disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(extraMaxAgeMillisecs, oneDayInMillisecs);
                // A null or empty filename skips loading and reports ERROR_LOADING with the
                // filename it got.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result, so a playlist that loaded just
                    // before a CANCEL is dropped and currentPlaylist stays unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        PlaylistStatus statusCancelledLoading = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(statusCancelledLoading);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            String actionPlaylistLoaded = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_LOADED";
                            broadcastIntent.setAction(actionPlaylistLoaded);
                            String category = "android.intent.category.DEFAULT";
                            broadcastIntent.addCategory(category);
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;
                            String extraFilename2 = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
                            broadcastIntent.putExtra(extraFilename2, filename);
                            String extraPlaylistId = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
                            String playlistId = playlist.id;
                            broadcastIntent.putExtra(extraPlaylistId, playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        broadcastIntent = new Intent();
                        String actionPlaylistNotLoaded = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                        broadcastIntent.setAction(actionPlaylistNotLoaded);
                        String category = "android.intent.category.DEFAULT";
                        broadcastIntent.addCategory(category);
                        String extraStatus = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        String statusName = status.name();
                        broadcastIntent.putExtra(extraStatus, statusName);
                        String extraFilename2 = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
                        broadcastIntent.putExtra(extraFilename2, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    PlaylistStatus statusErrorLoading = PlaylistStatus.ERROR_LOADING;
                    setStatus(statusErrorLoading);
                    broadcastError(filename, null);
                }
            }
            else {
                String actionExpand = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.action.EXPAND";
                boolean expand = actionExpand.equals(action);
                String planPlaylistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean doSave;
                Resources resources;
                PlaylistStatus statusExpanding;
                Playlist oldPlaylist;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                String extraFilesResId;
                String packageName;
                if (expand) {
                    statusExpanding = PlaylistStatus.EXPANDING;
                    setStatus(statusExpanding);
                    // Expansion needs a current playlist; without one the job ends with
                    // ERROR_EXPANDING and an ERROR broadcast carrying only the status.
                    oldPlaylist = currentPlaylist;
                    if (oldPlaylist != null) {
                        planPlaylistId = oldPlaylist.id;
                        extraFilesResId = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
                        // Each resource id defaults to 0 when absent and must name a string-array
                        // resource, since getStringArray below throws Resources.NotFoundException
                        // for an unknown id.
                        filesResId = intent.getIntExtra(extraFilesResId, 0);
                        String extraTitlesResId = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
                        titlesResId = intent.getIntExtra(extraTitlesResId, 0);
                        String extraDescrResId = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
                        descriptionsResId = intent.getIntExtra(extraDescrResId, 0);
                        String extraTtResId = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
                        trackTypesResId = intent.getIntExtra(extraTtResId, 0);
                        String extraFilename = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
                        filename = intent.getStringExtra(extraFilename);
                        String emptyString = "";
                        // The save flag is read only when filename is not empty; a null filename
                        // passes this test, and savePlaylist then reports ERROR_SAVING.
                        if (!emptyString.equals(filename)) {
                            String extraSaveAfterExp = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
                            doSave = intent.getBooleanExtra(extraSaveAfterExp, false);
                        }
                        else {
                            doSave = false;
                        }
                        Playlist p = null;
                        // A CANCEL seen before starting ends the job at once with
                        // CANCELLED_EXPANDING and the old playlist id.
                        if (!cancelled) {
                            resources = getResources();
                            if ((resources != null) && (oldPlaylist != null)) {
                                String name = oldPlaylist.id;
                                // Stored in the field before use so a CANCEL arriving during
                                // expansion can reach it. It carries over the old playlist's id
                                // and title.
                                expander = new Playlist.PlaylistExpander(name, oldPlaylist.title);
                                if (expander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // expand returns the expander itself, and build turns it into
                                    // the new playlist p, which is null-checked below.
                                    Playlist.PlaylistExpander pex = expander.expand(files, titles, descriptions, trackTypes);
                                    p = pex.build();
                                }
                            }
                        }
                        else {
                            statusExpanding = PlaylistStatus.CANCELLED_EXPANDING;
                            setStatus(statusExpanding);
                            broadcastError(null, oldPlaylist.id);
                            return;
                        }
                        // A cancel during expansion outranks a built result, which is then dropped
                        // without touching currentPlaylist.
                        if ((expander != null) && expander.isCancelled()) {
                            statusExpanding = PlaylistStatus.CANCELLED_EXPANDING;
                            setStatus(statusExpanding);
                            filename = null;
                            broadcastError(filename, planPlaylistId);
                        }
                        else if (p != null) {
                            statusExpanding = PlaylistStatus.EXPANDED;
                            setStatus(statusExpanding);
                            // AudioService is given the old playlist, before currentPlaylist is
                            // replaced below.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (p != null) {
                                broadcastIntent = new Intent();
                                String actionPlaylistExpn = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
                                broadcastIntent.setAction(actionPlaylistExpn);
                                String category = "android.intent.category.DEFAULT";
                                broadcastIntent.addCategory(category);
                                currentPlaylist = p;
                                String extraPlaylisId = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
                                packageName = p.id;
                                broadcastIntent.putExtra(extraPlaylisId, packageName);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so the stored status then
                            // moves on to SAVING and then to SAVED or ERROR_SAVING.
                            if (doSave) {
                                savePlaylist(p, filename);
                            }
                        }
                        else {
                            statusExpanding = PlaylistStatus.ERROR_EXPANDING;
                            setStatus(statusExpanding);
                            filename = null;
                            broadcastError(filename, planPlaylistId);
                        }
                    }
                    else {
                        statusExpanding = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(statusExpanding);
                        filename = null;
                        planPlaylistId = null;
                        broadcastError(filename, planPlaylistId);
                    }
                }
                else if ("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.action.SAVE".equals(action)) {
                    statusExpanding = PlaylistStatus.SAVING;
                    setStatus(statusExpanding);
                    // Saves whatever currentPlaylist holds; if it is null, or the filename extra
                    // is missing or empty, savePlaylist reports ERROR_SAVING.
                    Playlist p = currentPlaylist;
                    filename = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
                    String filenameToSave = intent.getStringExtra(filename);
                    savePlaylist(p, filenameToSave);
                }
                else {
                    "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.action.CANCEL".equals(action);
                }
            }
        }
    }

    /**
     * The field and the preference are kept in step. commit writes synchronously, so getStatus
     * elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String prefStatus = "STATUS";
        saveStatus(prefStatus, status);
    }

    /**
     * Writes through a PlaylistLoader kept in the loader field; onDestroy leaves it alone while
     * status is SAVING, though a CANCEL still marks it cancelled. The save ends in SAVED with a
     * PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            PlaylistStatus statusErrorSaving = PlaylistStatus.ERROR_SAVING;
            setStatus(statusErrorSaving);
            broadcastError(filename, null);
        }
        else {
            PlaylistStatus statusSaving = PlaylistStatus.SAVING;
            setStatus(statusSaving);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                statusSaving = PlaylistStatus.SAVED;
                setStatus(statusSaving);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ioe) {
                // The IOException is reported through status and broadcast, not rethrown, so the
                // worker goes on to the next intent.
                ioe.printStackTrace();
                PlaylistStatus statusErrorSaving = PlaylistStatus.ERROR_SAVING;
                setStatus(statusErrorSaving);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, the loader is neither cancelled nor failed, and
     * the age check passes; every other path returns null, with the status set to STALE, NOT_FOUND
     * or ERROR_LOADING, or left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        Playlist.PlaylistLoader loader2 = loader;

        if (loader2 != null) {
            PlaylistStatus statusError= PlaylistStatus.ERROR_LOADING;
            PlaylistStatus statusFresh = PlaylistStatus.FRESH;
            PlaylistStatus statusStale = PlaylistStatus.STALE;
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // add to the computed age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.isFailed()) {
                    // Example: maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms before
                    // timeNow give an age of 90,000,000, above the limit, so the status becomes
                    // STALE and null is returned.
                    long age = timeNow - loader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillisecs>0L && (age<0L || age>maxAgeMillisecs)) {
                        setStatus(statusStale);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(statusFresh);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation or sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // This catch has to come before the IOException one, since FileNotFoundException
                // is a subclass of it.
                PlaylistStatus statusNotFound = PlaylistStatus.NOT_FOUND;
                setStatus(statusNotFound);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(statusError);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        String action = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_SAVED";
        intent.setAction(action);
        String category = "android.intent.category.DEFAULT";
        intent.addCategory(category);
        String extraFilename = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
        intent.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String pref, PlaylistStatus plStatus) {
        // Same preferences file name that getStatus reads; the key is the one setStatus passes in.
        String pName = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(pName, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if ((edit != null)) {
                String plStatusName = plStatus.name();
                edit.putString(pref, plStatusName);
                edit.commit();
            }
        }
    }

    /**
     * The status extra is always present and comes from the status field, so every caller sets the
     * status first; a null filename or id is left out of the intent instead of being sent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        String actionError = "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.ERROR";
        intent.setAction(actionError);
        String defaultCat = "android.intent.category.DEFAULT";
        intent.addCategory(defaultCat);
        String extraStatus = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
        String statusName = status.name();
        intent.putExtra(extraStatus, statusName);
        if (filename != null) {
            String extraFilename = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
            intent.putExtra(extraFilename, filename);
        }
        if (playlistId != null) {
            String extraPlaylisId = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
            intent.putExtra(extraPlaylisId, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
