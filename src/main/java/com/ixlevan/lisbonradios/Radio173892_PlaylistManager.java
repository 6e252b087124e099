/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. Progress is reported
 * in two ways: a status value persisted in shared preferences, and local broadcasts. A load reads
 * a file through PlaylistLoader, rejects it when older than a maximum age, and keeps the result in
 * the static currentPlaylist. An expand rebuilds that playlist from four string-array resources
 * with PlaylistExpander, replaces currentPlaylist with the result and can then save it. Cancel
 * requests are caught in onStartCommand on the main thread, so they can flag a loader or expander
 * that the worker thread is still running.
 */
package com.ixlevan.lisbonradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.lisbonradios.Playlist.PlaylistExpander;
import com.ixlevan.lisbonradios.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves a playlist in a background thread.
 *
 * @see Playlist.PlaylistLoader
 */
public class Radio173892_PlaylistManager extends IntentService
{
    /**
     * In-memory copy of the last status written by updateStatus. It is volatile because the worker
     * thread writes it while onDestroy and the broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set to true only by onStartCommand when a cancel intent arrives. onHandleIntent checks it
     * after a load and before an expansion starts.
     */
    private volatile boolean cancelled; 
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives any one service instance and other classes can reach it
	 * through the accessors. It is assigned after a successful load or expansion.
	 */
	private static Playlist currentPlaylist; 
	
	public Radio173892_PlaylistManager()
	{
		super("Radio173892_PlaylistManager");
	}
	
	private static final String PACKAGE_NAME = "com.ixlevan.lisbonradios";
	
	public static String getActionPrefix()
	{
		return PACKAGE_NAME + ".Radio173892.PlaylistManager.";
	}
	
	/**
	 * Initialized before the ACTION_ constants below because static initializers run in textual
	 * order, and those constants concatenate this value.
	 */
	private static final String ACTION_PREFIX = getActionPrefix();
	
	//Action names having to do with loading a playlist
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	//Names of extras
	public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	/**
	 * Maximum playlist age in milliseconds. A value of 0 or less turns off the staleness check in
	 * loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four resource-id extras must name string-array resources, which are read by the expand
	 * action. Each defaults to 0 when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	//Names of actions broadcast by this class
	public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	//Names of broadcast intent extras
	public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	//The name of the shared preferences that knows the latest status message
	private static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".Radio173892.PlaylistManager";
	
	/**
	 * Builds an explicit load intent for this service. The max age of 0 makes loadPlaylist skip
	 * the staleness check, so the saved file is always accepted.
	 */
	static Intent createLoadIntent(Context ctx, String file)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio173892_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		
		//If a playlist is loaded, force it to always load exactly as saved to file.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  

		return intent;
	}
	
	/**
	 * Loads a playlist from disk
	 * @see #onDestroy()
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
	    		// The time is captured before reading, so the time spent in load does not count
	    		// toward the playlist's age.
	    		long now = System.currentTimeMillis();

	    		//Don't create the playlist until it is confirmed that it's not expired.
				playlistLoader.load(this, filename);
				// A cancelled or failed loader leaves result null without setting a new status.
				// onHandleIntent then reports the outcome.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
		    		// Example: a file stamped one hour ago gives age 3,600,000 ms. That is under
		    		// the default 86,400,000, so the playlist is FRESH. A timestamp in the future
		    		// gives a negative age and counts as STALE.
		    		long age = now - playlistLoader.timestamp;
	
		    		if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
		    		{
	    				updateStatus(PlaylistStatus.STALE);
		    			return null;
	    			}

			    	// AudioService is told about the new playlist here, before onHandleIntent
			    	// stores it and broadcasts BROADCAST_PLAYLIST_LOADED.
			    	result = playlistLoader.getPlaylist(this);
			    	updateStatus(PlaylistStatus.FRESH);
			    	AudioService.onPlaylistLoaded(result);
			    } 
			}
			catch (FileNotFoundException e)
			{
				// This catch must precede the IOException one because FileNotFoundException is a
				// subclass of IOException. A missing file therefore gets its own NOT_FOUND status.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component holding a
	 * context. It returns UNKNOWN when nothing has been saved yet. Enum valueOf throws if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 	
			ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * Keeps the field and the preference in step. Every status change in this class goes through
	 * here.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = 
			getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * This helper and the two below it read the persisted status, so callers outside the service
	 * can poll it without binding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
	 * an error broadcast. So does an IOException thrown by save.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
		    	try
		    	{
		    		playlistLoader.save(this, filename);
	    			saved = true;
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
		    	}
		    	catch (IOException e)
		    	{
					e.printStackTrace();
		    	}
			}
			else
				return;
		}
		
		if (!saved)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Error broadcasts carry the current status name, so receivers can tell which stage failed,
	 * for example ERROR_SAVING versus CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistId)
	{
    	Intent notify = new Intent();
	    notify.setAction(BROADCAST_ERROR);
	    notify.addCategory(Intent.CATEGORY_DEFAULT);
	    notify.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    	notify.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null)
	    	notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(notify);
	}

	private void broadcastPlaylistSaved(String filename)
	{
    	Intent notify = new Intent();
	    notify.setAction(BROADCAST_PLAYLIST_SAVED);
	    notify.addCategory(Intent.CATEGORY_DEFAULT);
	    notify.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(notify);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here so it exists before any intent reaches onHandleIntent or the broadcast
		// helpers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a pending or running playlist loader or expander
	 */
	@Override
	public void onDestroy()
	{
		// A running save is not cancelled, so a file being written is left to finish. An active
		// expander is still cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the IntentService worker thread, one queued intent at a time, so load, expand and
	 * save never overlap one another.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
	    		updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//Defaults to 24 hours
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	            	// Cancellation is checked first because a cancelled load also returns null and
	            	// would otherwise be reported as simply not loaded.
	            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
	            			(playlistExpander != null && playlistExpander.isCancelled()))
	    			{
	    	    		updateStatus(PlaylistStatus.CANCELLED_LOADING);
	    	    		broadcastError(filename, null);
	            	}
	            	//If nothing was loaded, broadcast that no playlist was loaded
	            	else if (playlist == null)
	            	{
                    	// The status sent here is STALE, NOT_FOUND or ERROR_LOADING. It stays
                    	// LOADING when the loader failed without throwing.
                    	Intent notify = new Intent();
	        		    notify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		    notify.addCategory(Intent.CATEGORY_DEFAULT);
	        		    notify.putExtra(EXTRA_STATUS, status.name());
	        		    notify.putExtra(EXTRA_FILENAME, filename);
	    			    broadcastManager.sendBroadcast(notify);
	            	}
	            	else
	    			{
	                    if (playlist != null)
	                    {
	                    	Intent broadcast = new Intent();
	                    	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
	                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// Stored before the broadcast, so receivers calling getCurrentPlaylist
	                    	// see the new playlist.
	                    	currentPlaylist = playlist;
	                	    broadcast.putExtra(EXTRA_FILENAME, filename);
	                	    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                	    broadcastManager.sendBroadcast(broadcast);
	                    }
	    			}
				}
				else
				{
		    		// A null or empty filename is reported as a loading error without touching the
		    		// disk.
		    		updateStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
	    		updateStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever the last load or expand left in currentPlaylist.
				// Without one it fails at once.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String loadedPlaylistId = null;
				if (playlist != null)
					loadedPlaylistId = playlist.id;
				int defaultFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int defaultTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int defaultDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int defaultTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = 
	            	!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expanded = null;
	            if (cancelled)
	            {
		    		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlist.id);
		    		return;
	            }
	            else if (playlist != null)
	            {
	    			Resources ro = getResources();
	    			if (ro != null)
	    			{
	    		    	// Only id and name go to the constructor. Description, author and image
	    		    	// URL are copied onto the expander field by field below.
	    		    	playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
	    		    	if (playlistExpander != null)
	    		    	{
			            	String[] files = ro.getStringArray(defaultFilesId);
			            	String[] titles = ro.getStringArray(defaultTitlesId);
			            	String[] descrips = ro.getStringArray(defaultDescriptionsId);
			            	String[] trkTypes = ro.getStringArray(defaultTrackTypesId);
			            	playlistExpander.description = playlist.description;
			            	playlistExpander.author = playlist.author;
			            	playlistExpander.imageUrl = playlist.imageUrl;
			    			// The four arrays are passed together to expand. build then produces
			    			// the new playlist, or null, which leads to ERROR_EXPANDING below.
			    			expanded = playlistExpander.expand(files, titles, descrips, trkTypes).build();
	    		    	}
	    			}
	            }

	    		// Checked first because onStartCommand may cancel the expander while expand is
	    		// running on this thread.
	    		if (playlistExpander != null && playlistExpander.isCancelled())
	    		{
	    			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, loadedPlaylistId);
	    		}
	    		else if (expanded != null)
	    		{
	    			updateStatus(PlaylistStatus.EXPANDED);
	    			AudioService.onPlaylistExpanded(playlist);
	    			if (expanded != null)
                    {
                    	Intent broadcast = new Intent();
                    	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    	// The expanded playlist replaces the loaded one before the broadcast. A
                    	// save that follows, when requested, writes this expanded version.
                    	currentPlaylist = expanded;
                	    broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                	    broadcastManager.sendBroadcast(broadcast);
                    }
	    			
	                //If an expanded playlist should be saved
	            	if (saveAfterExpanding)
                		savePlaylist(expanded, filename);
	    		}
	    		else
	    		{
	        		updateStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, loadedPlaylistId);
	    		}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is recorded even when savePlaylist then rejects a missing playlist or
				// filename.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy. The super call still queues the cancel intent, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asks the service to stop, which leads to onDestroy cancelling anything still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
