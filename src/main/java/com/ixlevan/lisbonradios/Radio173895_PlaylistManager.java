/*
 * Loads, expands and saves one process-wide playlist on the IntentService worker thread, records
 * each step's status in shared preferences and reports results through local broadcasts.
 * onHandleIntent dispatches LOAD to loadPlaylist, EXPAND to a PlaylistExpander fed from four
 * string-array resources (optionally followed by savePlaylist), and SAVE to savePlaylist. The
 * static loadedPlaylist ties these together: LOAD and EXPAND replace it, while EXPAND and SAVE
 * read it, so EXPAND needs an earlier LOAD or setCurrentPlaylist. A CANCEL request is handled in
 * onStartCommand on the main thread and reaches the worker through volatile fields.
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

/**
 * An {@link IntentService} subclass for managing playlist behaviors:
 * <ul>
 * <li>loading or saving a playlist</li>
 * <li>expanding a playlist, i.e. filling in its tracks from string array
 * resources</li>
 * </ul>
 * This allows these long-lived operations to be executed in a background
 * service rather than in an Activity instance.
 */
public class Radio173895_PlaylistManager extends IntentService
{
    /**
     * The name given to super is used by IntentService to name its worker thread.
     */
    public Radio173895_PlaylistManager()
    {
        super("Radio173895_PlaylistManager");
    }

    /**
     * Returns the prefix shared by the action and broadcast strings in this class.
     */
    public static String getActionPrefix()
    {
        return "com.ixlevan.lisbonradios.Radio173895.PlaylistManager.";
    }

    // Key of the status value persisted in this service's shared preferences
    private final static String PREF_STATUS="STATUS";
    /**
     * Returned by getStatus when no status has been persisted yet.
     */
    private final static PlaylistStatus PREF_STATUS_DEFAULT=PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is shared with other classes in the process
     * through the accessors below.
     */
    private static Playlist loadedPlaylist=null;
    static Playlist getCurrentPlaylist()
    {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        loadedPlaylist=playlist;
    }

    /**
     * Assigned in onCreate, before any intent is handled; every broadcast here stays within the
     * app process.
     */
    private LocalBroadcastManager broadcaster;

	/*
	 * Set when a cancel request reaches this service instance.
	 */
    private volatile boolean cancelled=false;
    
    /**
     * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel the operation in progress on the worker.
     */
    private volatile Playlist.PlaylistLoader playlistLoader=null;
    private volatile Playlist.PlaylistExpander playlistExpander=null;

    /**
     * Mirrors the last value passed to setStatus and supplies the STATUS extra of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

    /**
     * Builds an intent that makes this service load the given playlist file,
     * without any limit on the age of the saved playlist.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent result=null;

        result=new Intent("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.action.LOAD", null, context,
                Radio173895_PlaylistManager.class);

        result.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 takes the threshold<=0 branch in loadPlaylist, so a saved playlist of
        // any age is accepted.
        result.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return result;
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * file is young enough; otherwise it returns null with status set to STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename,
            final long threshold)
    {
        Playlist result=null;

        PlaylistStatus updatedStatus=PlaylistStatus.UNKNOWN;

        playlistLoader=new Playlist.PlaylistLoader();

        if(playlistLoader!=null)
        {
            try
            {
                // Taken before load runs, so age is measured from the start of the load rather
                // than its end.
                final long now=System.currentTimeMillis();

                // Try to load persisted playlist, if we have one
                playlistLoader.load(this, filename);

                if(!playlistLoader.isCancelled()
                        && !playlistLoader.isFailed())
                {
                    // File was loaded properly.
                    final long age=now
                            - playlistLoader.timestamp;
                    // With a one-day threshold (86,400,000 ms), a file stamped two hours ago has
                    // age 7,200,000 and is FRESH; one stamped two days ago, or in the future
                    // (negative age), is STALE.
                    if(threshold<=0
                            || (age>=0 && age<=threshold))
                    {
                        // No maximum age, or loaded playlist is
                        // young enough.
                        result=playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent publishes the playlist to
                        // loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

                // Returning here skips the setStatus below, so a load that was cancelled or failed
                // without an exception keeps the LOADING status set by onHandleIntent.
                return result;
            }
            catch(final FileNotFoundException e)
            {
                // A missing file gets its own status, distinct from a read error.
                updatedStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(final IOException e)
            {
                e.printStackTrace();

                updatedStatus =PlaylistStatus.ERROR_LOADING;
            }

            setStatus(updatedStatus);
        }
        return result;
    }


    /**
	 * Derive a {@link PlaylistStatus} value from the one saved in SharedPreferences
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		// Static, so any component can read the status the service last persisted without starting
		// or binding to it.
		PlaylistStatus result=PREF_STATUS_DEFAULT;
		
		SharedPreferences prefs=cw.getSharedPreferences("com.ixlevan.lisbonradios.Radio173895.PlaylistManager", MODE_PRIVATE);
		if(prefs!=null)
		{
			if(prefs.contains(PREF_STATUS))
			{
				String value=prefs.getString(PREF_STATUS, PREF_STATUS_DEFAULT.name());
				result=PlaylistStatus.valueOf(value);
			}
		}
		
		return result;
	}

    /**
     * Keeps the volatile field and the shared preferences in step, so in-process readers and
     * getStatus agree.
     */
    private void setStatus(final PlaylistStatus nv)
    {
		//Save locally for convenience
		status=nv;
		
		//Save persistently for later retrievals
		persistStatus(PREF_STATUS, nv);
    }

    /**
     * Tells local receivers which file was just written.
     */
    private void broadcastSaved(final String filename)
    {
        final Intent intent=new Intent();

        intent.setAction("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes the given status under the given key, each time it is set.
     */
    private void persistStatus(String someKey, PlaylistStatus someValue)
    {
		// commit writes synchronously, so a getStatus call made right after setStatus returns
		// already sees the new value.
		SharedPreferences prefs=getSharedPreferences("com.ixlevan.lisbonradios.Radio173895.PlaylistManager", MODE_PRIVATE);
		if(prefs!=null)
		{
			final SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null)
			{
				editor.putString(someKey, someValue.name());
				editor.commit();
			}
		}
    }

    /**
     * Reads the persisted status, so the answer reflects whichever service instance wrote last.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
    	return (getStatus(cw)==PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here, and as saving in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus ps=getStatus(cw);
    	return (ps==PlaylistStatus.LOADING
    			|| ps==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
    	PlaylistStatus ps=getStatus(cw);
    	return (ps==PlaylistStatus.SAVING
    			|| ps==PlaylistStatus.EXPANDING);
    }

	/**
	 * The STATUS extra tells receivers which step failed; FILENAME and PLAYLIST_ID are added only
	 * when non-null, so receivers can test for their presence.
	 */
	private void broadcastError(String someFilename, String somePlaylistId)
    {
        final Intent intent=new Intent();

        intent.setAction("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS", status.name());
        if(someFilename!=null)
        {
	        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", someFilename);
        }
        if(somePlaylistId!=null)
        {
	        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID", somePlaylistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster=LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is marked cancelled only when no save is running, so a save in progress is
        // allowed to finish; an active expander is cancelled whatever the status.
        if(status!=PlaylistStatus.SAVING &&
                playlistLoader!=null &&
                (playlistLoader.isPending() ||
                        playlistLoader.isRunning()))
        {
            playlistLoader.state=Playlist.PlaylistLoader.StoreState.CANCELLED;
        }

        if(playlistExpander !=null &&
                (playlistExpander.isPending() ||
                        playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		// CANCEL is handled here, before the intent is queued, so it takes effect while
		// onHandleIntent is still busy with an earlier request.
		if(intent!=null
		&& "com.ixlevan.lisbonradios.Radio173895.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// The flag is never reset, so any LOAD or EXPAND that this instance handles afterwards
			// takes its cancelled branch.
			cancelled=true;
			
            if(playlistLoader!=null)
            {
            	playlistLoader.state=Playlist.PlaylistLoader.StoreState.CANCELLED;
            }

            if(playlistExpander!=null)
            {
            	playlistExpander.cancel();
            }

            stopSelf();
        }

		// The CANCEL intent is still passed on and queued, but onHandleIntent has no branch for it
		// and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
        // Intents are handled one at a time on the worker thread; each action first persists an
        // in-progress status that getStatus and the isXxx helpers report.
        String action=null;
        Intent notification=null;
        Playlist updatedList=null;

        if(intent!=null)
        {
            action=intent.getAction();
        }

        if("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            final String filename=intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent. createLoadIntent always supplies 0.
            final long threshold=intent.getLongExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

            // A null or empty filename goes straight to ERROR_LOADING without creating a loader.
            if(filename!=null
                    && !"".equals(filename))
            {
                updatedList=loadPlaylist(filename, threshold);

                // A cancel can come from the service flag, the loader's state or an expander left
                // from an earlier EXPAND; any of them turns the result into CANCELLED_LOADING.
                if(!cancelled && (playlistLoader==null || !playlistLoader.isCancelled())
                        && (playlistExpander==null || !playlistExpander.isCancelled()))
                {
                    if(updatedList!=null)
                    {
                        if(updatedList!=null)
                        {
                            notification=new Intent();

                            notification.setAction("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            notification.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before broadcasting so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            loadedPlaylist=updatedList;

                            notification.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
                                    filename);
                            notification
                                    .putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID",
                                            updatedList.id);

                            broadcaster.sendBroadcast(notification);
                        }
                    }
                    else
                    {
                        // Reached when loading was not cancelled but produced nothing; the STATUS
                        // extra then carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the loader failed without an exception.
                        notification=new Intent();

                        notification
                                .setAction("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notification.addCategory(Intent.CATEGORY_DEFAULT);

                        notification.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS",
                                status.name());

                        notification.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
                                filename);

                        broadcaster.sendBroadcast(notification);
                    }
                }
                else
                {
                    //Was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else
            {
                // Filename is null or empty
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Copied once so a concurrent setCurrentPlaylist cannot change the playlist partway
            // through expansion.
            final Playlist currentPlaylist=loadedPlaylist;
            if(currentPlaylist!=null)
            {
                Playlist expandedPlaylist=null;
                final String playlistId=currentPlaylist.id;
                // Each ID selects a string-array resource read below; the four arrays go to the
                // expander in the order files, titles, descriptions, types.
                final int filesRes=intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesRes=intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsRes=intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesRes=intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename=intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
                // A null filename passes this test, so if the flag is set savePlaylist rejects it
                // and ends with ERROR_SAVING; an empty filename skips saving.
                final boolean saveUponExpanding=!"".equals(filename)
                        && intent.getBooleanExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);

                // A cancel received before expansion starts reports CANCELLED_EXPANDING with the
                // current playlist's id and builds nothing.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if(currentPlaylist !=null)
                {
                    final Resources res=getResources();

                    if(res!=null)
                    {
                        playlistExpander=
                                new Playlist.PlaylistExpander(currentPlaylist.id,
                                        currentPlaylist.name);
                        if(playlistExpander!=null)
                        {
                            final String[] files=res.getStringArray(filesRes);
                            final String[] titles=res.getStringArray(titlesRes);
                            final String[] descs=res.getStringArray(descsRes);
                            final String[] types=res.getStringArray(typesRes);

                            expandedPlaylist=playlistExpander.expand(files,
                                    titles, descs, types).build();
                        }
                    }
                }

                // The expander may have been cancelled while it was working
                if(playlistExpander!=null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if(expandedPlaylist!=null)
                {
                    // Expansion succeeded, so the status changes from EXPANDING to EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives currentPlaylist, the object held before expansion;
                    // loadedPlaylist is replaced a few lines below.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if(expandedPlaylist!=null)
                    {
                        notification=new Intent();

                        notification
                                .setAction("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        notification.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers and a later SAVE see the
                        // expanded playlist.
                        loadedPlaylist =expandedPlaylist;

                        notification.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        broadcaster.sendBroadcast(notification);
                    }

                    if(saveUponExpanding)
                    {
                        // When saving follows expansion, the status moves on from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    // Reached when resources were unavailable or the expander produced nothing.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            {
                // No playlist has been loaded to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE writes whatever loadedPlaylist holds at this moment; if it is null,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename=intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");

            savePlaylist(loadedPlaylist, filename);
        }
    }

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise it writes
	 * through a new loader and broadcasts PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist newPlaylist, final String filename)
	{
		if(newPlaylist!=null
		&& filename!=null
		&& !"".equals(filename))
		{
			// Set again here because the EXPAND path arrives with status EXPANDED; while the
			// status is SAVING, onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);
			
	        // Replacing the field means that cancel requests and onDestroy act on this save's
	        // loader from now on.
	        playlistLoader=new Playlist.PlaylistLoader(newPlaylist);
	        
	        if(playlistLoader!=null)
	        {
	            try
	            {
	                playlistLoader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);

	                broadcastSaved(filename);
	            }
	            catch(final IOException e)
	            {
	                e.printStackTrace();

	                setStatus(PlaylistStatus.ERROR_SAVING);
	                broadcastError(filename, null);
	            }
	        }
		}
		else
		{
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
}
