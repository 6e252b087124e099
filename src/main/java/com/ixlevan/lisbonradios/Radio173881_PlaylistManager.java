/*
 * Runs playlist loading, expanding and saving as queued background work, one request at a time,
 * and reports each outcome through local broadcasts. Requests arrive as intents with LOAD, EXPAND,
 * SAVE or CANCEL actions. onHandleIntent handles the first three on the worker thread, while
 * CANCEL is acted on at once in onStartCommand, which flags cancellation and cancels the running
 * loader or expander. A successful load or expand replaces the static loadedPlaylist before its
 * broadcast goes out, and an expand can chain into a save of the new playlist. Every status change
 * goes through setStatus, which also writes the status name to shared preferences, so the static
 * status queries read the persisted value rather than the instance field.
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

public class Radio173881_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below is built from this prefix; the extra keys use their
     * own, separate prefix.
     */
    private static final String INTENT_ACTION_PREFIX = "com.ixlevan.lisbonradios.Radio173881.PlaylistManager.";

    private static final String INTENT_ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String INTENT_ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String INTENT_ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String INTENT_ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT through the local broadcast manager.
     */
    private static final String INTENT_BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Keys for the string-array resource ids that the EXPAND action reads; each defaults to 0 when
     * the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
    
    /**
     * Mirrors the last value given to setStatus; error and NOT_LOADED broadcasts send its name,
     * while other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile. Once set, it stays true for the life of this service
     * instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Holds the most recent loader, used for both loading and saving, so onStartCommand and
     * onDestroy can reach it from outside the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFileTask;
    private volatile Playlist.PlaylistExpander playlistExpandTask;
    /**
     * Obtained in onCreate, which runs before any intent is handled; all result broadcasts go
     * through it and so stay within the app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance, which is destroyed once its queue is empty.
     * Other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    public Radio173881_PlaylistManager()
    {
        // The name is given to the IntentService's worker thread.
        super( "Radio173881_PlaylistManager" );
    }

    /**
     * Gives other classes the shared prefix of all action and broadcast names, trailing dot
     * included.
     */
    public static String getActionPrefix()
    {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * The prefix without its trailing dot, giving
     * "com.ixlevan.lisbonradios.Radio173881.PlaylistManager".
     */
    private static final String PREFS_NAME = INTENT_ACTION_PREFIX.substring(0, INTENT_ACTION_PREFIX.length()-1);
    private static final String RADIO_STATUS_PREF = "STATUS";

    /**
     * commit writes synchronously, so the value is stored before the caller continues; every
     * caller runs on the worker thread, so the blocking write does not hold up the main thread.
     */
    private void saveStatusToPrefs( String key, PlaylistStatus status )
    {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if( sharedPreferences != null )
        {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if( prefsEditor != null )
            {
                prefsEditor.putString( key, status.name() );
                prefsEditor.commit();
            }
        }
    }

    /**
     * Single point for status changes: the field serves this instance's broadcasts, and the
     * preference serves the static queries in other components.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        saveStatusToPrefs( RADIO_STATUS_PREF, status );
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
     * accepted; the one-day default in onHandleIntent applies only when this extra is missing.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( INTENT_ACTION_LOAD, null, context, Radio173881_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Returns null unless the file was obtained and is fresh enough. For example, with a max age
     * of 86,400,000 ms (one day) and a file fetched 25 hours ago, the age is 90,000,000 ms, which
     * gives STALE. A negative age also counts as stale unless the max age is 0 or less. If the
     * task is cancelled or reports a failure, the status stays LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
    {
        playlistFileTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if( playlistFileTask != null )
        {
            try
            {
                // Taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistFileTask.load( this, filename );
                if( !playlistFileTask.isCancelled() && !playlistFileTask.isFailed() )
                {
                    long ageMilliSecs = now - playlistFileTask.timestamp;
                    if( (maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs)) )
                    {
                        // FRESH is set and AudioService notified here, but loadedPlaylist is only
                        // replaced by the caller, after its cancel check.
                        playlist = playlistFileTask.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( playlist );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
            }
            catch( FileNotFoundException e )
            {
                // A missing file is reported as NOT_FOUND, apart from other I/O failures, which
                // become ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component with a context, even when no
     * service instance exists. UNKNOWN is returned when nothing was ever stored; a stored string
     * that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( (sharedPreferences != null) && (sharedPreferences.contains(RADIO_STATUS_PREF)) )
        {
            playlistStatus = PlaylistStatus.valueOf( sharedPreferences.getString(RADIO_STATUS_PREF, PlaylistStatus.UNKNOWN.name()) );
        }

        return playlistStatus;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or when save throws
     * IOException, the status becomes ERROR_SAVING and an error broadcast follows; on success the
     * status goes SAVING, then SAVED, and a PLAYLIST_SAVED broadcast is sent.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if( (playlist != null) && (filename != null) && !"".equals(filename) )
        {
            setStatus( PlaylistStatus.SAVING );
            // Kept in the shared field while the status is SAVING, so onDestroy leaves this save
            // running.
            playlistFileTask = new Playlist.PlaylistLoader( playlist );
            if( playlistFileTask == null )
            {
                return;
            }
            try
            {
                playlistFileTask.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                broadcastPlaylistSaved( filename );
                return;
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Returns what the last successful load or expand, or setCurrentPlaylist, stored; null until
     * then.
     */
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        loadedPlaylist = playlist;
    }

    /**
     * These read the persisted status, so they reflect the last value any service instance wrote,
     * not necessarily work that is still running.
     */
    static boolean isExpanding( ContextWrapper context )
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel playlist tasks that are still around, unless a save is in progress
        if( (status != PlaylistStatus.SAVING) && (playlistFileTask != null) && (playlistFileTask.isPending() || playlistFileTask.isRunning()) )
        {
            playlistFileTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if( (playlistExpandTask != null) && (playlistExpandTask.isPending() || playlistExpandTask.isRunning()) )
        {
            playlistExpandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();

            if( INTENT_ACTION_LOAD.equals(action) )
            {
                // Written first, so isLoadingOrExpanding is true for the whole load; a loader that
                // fails without throwing leaves LOADING in place, and the NOT_LOADED broadcast
                // then sends it.
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Without the extra the max age is 1000 × 60 × 60 × 24 = 86,400,000 ms; intents
                // from createLoadIntent always carry 0.
                long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L );

                Playlist playlist = null;
                if( (filename != null) && !"".equals(filename) )
                {
                    playlist = loadPlaylist( filename, maxAgeMilliSecs );
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                // Checked after loadPlaylist returns, so a cancel that arrives mid-load discards
                // even a playlist that was read successfully, before loadedPlaylist is touched.
                if( cancelRequested || ((playlistFileTask != null) && playlistFileTask.isCancelled()) || ((playlistExpandTask != null) && playlistExpandTask.isCancelled()) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                if( playlist != null )
                {
                    Intent intentResult = new Intent();
                    if( playlist != null )
                    {
                        intentResult.setAction( INTENT_BROADCAST_PLAYLIST_LOADED );
                        intentResult.addCategory( Intent.CATEGORY_DEFAULT );
                        // Set before the broadcast, so receivers calling getCurrentPlaylist() see
                        // the new playlist.
                        loadedPlaylist = playlist;
                        intentResult.putExtra( EXTRA_FILENAME, filename );
                        intentResult.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcastManager.sendBroadcast( intentResult );
                    }
                }
                else
                {
                    // Reached for STALE, NOT_FOUND, ERROR_LOADING or a failed loader that left
                    // LOADING; the status name lets receivers tell these apart.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction( INTENT_BROADCAST_PLAYLIST_NOT_LOADED );
                    resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    resultIntent.putExtra( EXTRA_STATUS, status.name() );
                    resultIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast( resultIntent );
                }
            }
            else if( INTENT_ACTION_EXPAND.equals(action) )
            {
                setStatus( PlaylistStatus.EXPANDING );

                // Snapshot, so a later setCurrentPlaylist does not change which playlist is being
                // expanded.
                Playlist oldPlaylist = loadedPlaylist;

                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither filename nor playlist id.
                if( oldPlaylist != null )
                {
                    String playlistId = oldPlaylist.id;
                    // All four ids must name string-array resources; an id of 0 names no resource,
                    // so getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    boolean savePlaylist = false;
                    // An empty filename turns saving off; a null filename passes this check, and
                    // savePlaylist later rejects it with ERROR_SAVING.
                    if( !"".equals(filename) )
                    {
                        savePlaylist = intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    }

                    Playlist newPlaylist = null;
                    // A cancel flagged before expansion starts ends the request without building
                    // anything.
                    if( cancelRequested )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, oldPlaylist.id );
                        return;
                    }
                    else if( oldPlaylist != null )
                    {
                        Resources resources = getResources();
                        if( resources != null )
                        {
                            // The expander gets the old playlist's id and title, and its
                            // description and image URL are copied onto it before expanding.
                            playlistExpandTask = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.title );
                            if( playlistExpandTask != null )
                            {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                playlistExpandTask.title = oldPlaylist.title;
                                playlistExpandTask.description = oldPlaylist.description;
                                playlistExpandTask.imageUrl = oldPlaylist.imageUrl;

                                // The four resource arrays go to expand, and build produces the
                                // new playlist.
                                newPlaylist = playlistExpandTask.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // A cancel during expansion discards the result, even when build returned a
                    // playlist.
                    if( (playlistExpandTask != null) && playlistExpandTask.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                        return;
                    }

                    if( newPlaylist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService is told about the old playlist before loadedPlaylist
                        // switches to the new one.
                        AudioService.onPlaylistExpanded( oldPlaylist );

                        if( newPlaylist != null )
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction( INTENT_BROADCAST_PLAYLIST_EXPANDED );
                            resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaced before sending, so receivers of PLAYLIST_EXPANDED get the
                            // new playlist from getCurrentPlaylist.
                            loadedPlaylist = newPlaylist;
                            resultIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );
                            broadcastManager.sendBroadcast( resultIntent );
                        }

                        // The save runs in this same pass on the worker thread, moving the status
                        // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if( savePlaylist )
                        {
                            savePlaylist( newPlaylist, filename );
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );

                    return;
                }
            }
            else if( INTENT_ACTION_SAVE.equals(action) )
            {
                setStatus( PlaylistStatus.SAVING );
                // Saves whichever playlist is current when the request is handled; a null one ends
                // in ERROR_SAVING.
                savePlaylist( loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME) );
            }
            else if( INTENT_ACTION_CANCEL.equals(action) )
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistSaved( String filename )
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction( INTENT_BROADCAST_PLAYLIST_SAVED );
        resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
        resultIntent.putExtra( EXTRA_FILENAME, filename );
        broadcastManager.sendBroadcast( resultIntent );
    }

    /**
     * Every error broadcast carries the status set just before it, which tells receivers what
     * failed; filename and playlist id are added only when non-null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent resultIntent = new Intent();
        resultIntent.setAction( INTENT_BROADCAST_ERROR );
        resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
        resultIntent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null )
        {
            resultIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if( playlistId != null )
        {
            resultIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        broadcastManager.sendBroadcast( resultIntent );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( INTENT_ACTION_CANCEL.equals(action) )
            {
                cancelRequested = true;
                if( playlistFileTask != null )
                {
                    playlistFileTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if( playlistExpandTask != null )
                {
                    playlistExpandTask.cancel();
                }
                // The cancel intent is still handed to super below; onHandleIntent does nothing
                // for it.
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
