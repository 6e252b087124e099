/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request is handled one
 * at a time on a worker thread, and reports each outcome through local broadcasts. Progress is
 * stored twice: in the volatile status field, and in a SharedPreferences entry that the static
 * getStatus and is…/isSaving… helpers read without needing a service instance. The static
 * currentPlaylist links the operations. A successful load or expand replaces it, and expand and
 * save work on it, so an expand or save needs an earlier load or setCurrentPlaylist. Cancellation
 * comes in through onStartCommand on the main thread and reaches the loader, the expander and the
 * cancelled flag while the worker thread is still busy.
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
   PlaylistManager class load, expand, and save a playlist in an asynchronous thread,
   keeping the UI responsive and allowing showing progress information.
   It broadcast intents when these operations are completed, have an error, or are cancelled.
 */
public class Radio173890_PlaylistManager extends IntentService {
	/**
	 * This name goes into both the preferences file name and the broadcast prefix, so each radio
	 * has its own status store and its own action strings.
	 */
	private static final String RADIO_NAME_AND_LISTENER = "Radio173890.PlaylistManager";

	/**
	 * Names the SharedPreferences file that holds the single "STATUS" entry written by saveStatus
	 * and read by getStatus.
	 */
	private static String getStatusSharedPreferencesName() { return "com.ixlevan.lisbonradios." + RADIO_NAME_AND_LISTENER; }

	private static final String broadcastPrefix = "com.ixlevan.lisbonradios." + RADIO_NAME_AND_LISTENER + ".";

	// Extras are shared by all radios and carry no radio name.
	private static final String extraPrefix = "com.ixlevan.lisbonradios.PlaylistManager.";

    /**
     * onHandleIntent dispatches on these actions, except ACTION_CANCEL, which onStartCommand acts
     * on before the intent is queued.
     */
    private static final String ACTION_LOAD = broadcastPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = broadcastPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = broadcastPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = broadcastPrefix + "action.CANCEL";

    /**
     * Receivers find the filename, the playlist id or the status name in the extras below,
     * depending on the broadcast.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "broadcast.PLAYLIST_SAVED";

	/**
	 * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with
	 * PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; if the extra is
     * absent, onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
     * method can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * onStartCommand sets this on the main thread and the worker reads it; nothing here resets it,
     * so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The worker creates these and the main thread cancels them through the same references, so
     * they must be volatile for each side to see the other's writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // ============================================

    /**
       Playlist manager Intent service constructor.
       RU: Конструктор намеренного сервиса менеджера плейлиста.
     */
    public Radio173890_PlaylistManager() {
        // The string names the worker thread. The in-memory status starts as UNKNOWN, but the
        // persisted value stays unchanged until the first setStatus.
        super("Radio173890_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // ============================================

    /**
       Load playlists.
       RU: Загрузить плейлисты.
     */
    static Intent createLoadIntent(Context context, String m3uFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173890_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, m3uFilename);
        // Zero disables the age check, so a stored playlist of any age is accepted; without this
        // extra, onHandleIntent would reject anything older than one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so any component with a context can ask without binding to the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    };

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    };

    /**
     * Returns null when the loader is cancelled or failed, or when the playlist is stale, missing
     * or unreadable. A cancelled or failed loader leaves the status at LOADING; every other
     * outcome sets a specific status.
     */
    private Playlist loadPlaylist(String m3uFilename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // The clock is read before loading, so age is the request time minus the stored
                // timestamp.
                long millis = System.currentTimeMillis();
                loader.load(this, m3uFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = millis - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a timestamp two days
                    // old, age is 172,800,000, so STALE is set. A negative age, meaning a
                    // timestamp in the future, is stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * 86,400,000 fits in an int and is widened to long where it serves as the default maximum age.
     */
    private static final int MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;

    /**
     * Returns UNKNOWN if nothing has been stored yet. Mode 0 is MODE_PRIVATE, the same file that
     * saveStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(getStatusSharedPreferencesName(), 0);
        if (settings != null) {
            String key = "STATUS";
            if (settings.contains(key)) {
                String currentStatus = settings.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(currentStatus);
            }
        }
        return status;
    }

    /**
     * Produces the same string as broadcastPrefix, so receivers can match every action and
     * broadcast of this radio.
     */
    public static String getActionPrefix() {
        return getStatusSharedPreferencesName() + ".";
    }
 
    /**
     * Seeds the playlist that ACTION_EXPAND and ACTION_SAVE work on when no load has run.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio173890_PlaylistManager.currentPlaylist = playlist;
    }

    // ============================================

    /**
       Save playlist.
       RU: Сохранить плейлист.
     */
    private void savePlaylist(Playlist playlist, String m3uFilename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && m3uFilename != null && !"".equals(m3uFilename)) {
            // SAVING is set before the loader is replaced, so onDestroy leaves this save running
            // instead of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loading loader with one that wraps the playlist for writing.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, m3uFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(m3uFilename);
                return;
            } catch (IOException e) {
                // After the stack trace, control falls through to the ERROR_SAVING status and the
                // error broadcast.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(m3uFilename, null);
    }

    // ============================================

    private void setStatus(PlaylistStatus newStatus) {
        // Both copies are updated because broadcasts read the field while the static helpers read
        // the preferences.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String m3uFilename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, m3uFilename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * Stores the enum by name, so getStatus can rebuild it with valueOf.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences settings =
            getSharedPreferences(getStatusSharedPreferencesName(), MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously, so a getStatus right after sees the new value.
                // It is called only from the worker thread.
                editor.commit();
            }
        }
    }

    /**
       Broadcast error during loading, expanding or saving the playlist.
       RU: Сообщить об ошибке при загрузке, расширении или сохранении плейлиста.
     */
    private void broadcastError(String m3uFilename, String playlistId) {
        // Sends whatever status was current at the time of the call, so each caller sets the
        // specific error status first.
        Intent errorIntent = new Intent();
        errorIntent.setAction(Radio173890_PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (m3uFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, m3uFilename);
        };
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        };
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Shares broadcastPrefix, so it falls under getActionPrefix like the other broadcasts.
     */
    public static final String BROADCAST_ERROR =
        Radio173890_PlaylistManager.broadcastPrefix + "broadcast.ERROR";

    // ============================================

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // ============================================

    /**
       Initialise the playlist manager.
       RU: Инициализировать менеджер плейлиста.
     */
    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
       Destroy the playlist manager.
       RU: Уничтожить менеджер плейлиста.
     */
    @Override public void onDestroy() {
        // A loader in the middle of a save is spared, so destroying the service does not abandon a
        // write; pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, handling queued intents one at a time in the order
     * they arrived.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String m3uFilename = intent.getStringExtra(EXTRA_FILENAME);
                // RU: Если код загружает плейлист старше максимального возраста, автоматически не используем его.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_IN_DAY);
                if (m3uFilename == null || "".equals(m3uFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(m3uFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(m3uFilename, maxAgeMillis);
                    // Cancellation wins even if a playlist came back: the result is discarded and
                    // CANCELLED_LOADING is broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(m3uFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(Radio173890_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is updated before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, m3uFilename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(Radio173890_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader reported failure.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, m3uFilename);
                        broadcastManager.sendBroadcast(notLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy keeps the expansion working on one playlist even if
                // setCurrentPlaylist changes the static field meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String m3uFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this test, since "".equals(null) is false;
                    // savePlaylist later rejects it with ERROR_SAVING.
                    if (!"".equals(m3uFilename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist;
                    // A cancel that arrived before expansion starts ends the request here, with no
                    // expander created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    }  else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The four resource arrays are passed together, in order, to the
                                // expander, which builds the expanded playlist from them.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // The expander is checked again after expand returns, because a cancel can
                    // arrive while it is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, not the expanded one.
                            AudioService.onPlaylistExpanded(source);
                            if (playlist != null) {
                                Intent expanded = new Intent();
                                expanded.setAction(Radio173890_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source, so later saves and
                                // expansions use it.
                                currentPlaylist = playlist;
                                expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(expanded);
                            }
                            // The save runs after the expanded broadcast, so a failed save sends
                            // BROADCAST_ERROR after EXPANDED.
                            if (save) {
                                savePlaylist(playlist, m3uFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String m3uFilename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist handles a null currentPlaylist or a bad filename by broadcasting
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, m3uFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // RU: Отмена задачи в onStartCommand().
            }
        }
    }

    /**
       Start command handler of the playlist manager.
       RU: Обработчик запуска команды менеджера плейлиста.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the running request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // When the service is destroyed, onDestroy repeats the cancellation for any pending or
            // running work.
            stopSelf();
        }
        // The cancel intent is still handed to IntentService, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
