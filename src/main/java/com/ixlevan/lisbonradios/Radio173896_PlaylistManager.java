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
 * Playlist manager service.
 * 
 * Loads, expands and saves playlists in the background and reports the
 * results through local broadcasts.
 */
public class Radio173896_PlaylistManager extends IntentService 
{
	/**
	 * Broadcast action when a playlist is loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = 
			"com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * Broadcast action when a playlist is not loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast action when a playlist is saved
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action when a playlist has been expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast action error
	 */
	private static final String BROADCAST_ERROR = 
			"com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Action name to load a playlist file
	 */
	private static final String ACTION_LOAD = "com.ixlevan.lisbonradios.Radio173896.PlaylistManager.action.LOAD";
	
	/**
	 * Action name used to expand a loaded playlist to a full playlist
	 */
	private static final String ACTION_EXPAND = "com.ixlevan.lisbonradios.Radio173896.PlaylistManager.action.EXPAND";
	
	/**
	 * Action name to cancel a playlist operation
	 */
	private static final String ACTION_CANCEL = "com.ixlevan.lisbonradios.Radio173896.PlaylistManager.action.CANCEL";
	
	/**
	 * Action name to save a playlist to a file
	 */
	private static final String ACTION_SAVE = "com.ixlevan.lisbonradios.Radio173896.PlaylistManager.action.SAVE";
	
	/**
	 * Intent extra data item name to pass a filename
	 */
	private static final String EXTRA_FILENAME = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra data item name to pass a playlist ID
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Intent extra data item name to pass a playlist status string
	 */
	private static final String EXTRA_STATUS = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
	
	/**
	 * Intent extra data item name to pass the maximum age in milliseconds of a loaded playlist
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Intent extra data item name to pass an indicator whether to save a playlist immediately after expanding it
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Intent extra data item name to pass the resource id of the playlist files string array
	 */
	private static final String EXTRA_FILES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Intent extra data item name to pass the resource id of the playlist titles string array
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Intent extra data item name to pass the resource id of the playlist descriptions string array
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Intent extra data item name to pass the resource id of the playlist track types string array
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The loaded or created Playlist object that can be retrieved by statically-callable methods
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Return the action prefix string for all PlaylistManager intent action names
	 * @return The action prefix string
	 */
	public static String getActionPrefix() 
	{
		// Action and broadcast names start with this prefix. The extra names use a different
		// prefix, so they do not match it.
		return "com.ixlevan.lisbonradios.Radio173896.PlaylistManager.";
	}
	
	/**
	 * Make an intent to load a playlist
	 * 
	 * @param context
	 * @param filename
	 * @return the intent made for loading the specified playlist
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component makes the intent reach this service regardless of any intent
		// filters.
		Intent loadIntent = new Intent(Radio173896_PlaylistManager.ACTION_LOAD, null, 
				context, Radio173896_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would apply its default of one day.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Get the current playlist status
	 * 
	 * @param context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Callers outside the service read the status from preferences, so it is visible without a
		// service instance. A missing key yields UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// This preferences name must match the one storeStatus writes to.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixlevan.lisbonradios.Radio173896.PlaylistManager", Context.MODE_PRIVATE);
		
		if((prefs == null) || (!prefs.contains("STATUS")))
			return result;
		
		// The stored value must be a PlaylistStatus constant name. storeStatus only ever writes
		// status.name().
		result = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	/**
	 * Return whether the service is expanding a playlist
	 * 
	 * @param context
	 * @return true if service is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return whether playlist is currently loading or expanding
	 * 
	 * @param context
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Return whether playlist is currently saving or expanding
	 * 
	 * @param context
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Standard constructor. Simply creates an IntentService instance
	 */
	public Radio173896_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super(Radio173896_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Broadcasts go through LocalBroadcastManager, so they reach only receivers in this app's
		// process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stores a playlist status in the shared preferences under the given key
	 * 
	 * @param key - preference key
	 * @param status - playlist status to store
	 */
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.ixlevan.lisbonradios.Radio173896.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs == null)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		
		if(editor != null)
		{
			editor.putString(key, status.name());
			// commit writes before returning, so getStatus sees the new value as soon as setStatus
			// returns.
			editor.commit();
		}
	}
	
	/**
	 * Method used internally to update the playlist status
	 * 
	 * @param status - new playlist status
	 */
	private void setStatus(PlaylistStatus status)
	{
    	// The field feeds the EXTRA_STATUS broadcast extras. The preference copy serves the static
    	// status queries.
    	this.status = status;
    	storeStatus("STATUS", status);
	}
	
	/**
	 * Broadcast an error to client
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// This carries whatever status was set last, so callers must call setStatus before
    	// broadcastError.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	if(filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	
    	if(playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcast playlist saved to client
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Handles the cancel action at once, before queued intents are processed.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread while onHandleIntent runs queued intents one at a
		// time on the worker. Handling CANCEL here keeps it from waiting behind the work it is
		// meant to stop.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(action != null)
	        {
	        	if(ACTION_CANCEL.equals(action))
        		{
	        		// The flag stays true for the rest of this service instance, so later LOAD and
	        		// EXPAND intents on it report cancellation.
	        		cancelled = true;
	        		if(loader != null)
	        			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
	        		if(expander != null)
	        			expander.cancel();
	        		// stopSelf ends the service, and onDestroy cancels any loader or expander
	        		// still pending or running.
	        		stopSelf();
	        	}
	        }
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Check for obvious problems and forward to loader assigned to this service
	 *  
	 * @param filename
	 * @param maxAgeMillis
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
    	if(loader == null)
    		return result;
    	
    	try
    	{
    		// The time is taken before loading, so the load's own duration does not add to the
    		// playlist's age.
    		long now = System.currentTimeMillis();
    		
    		loader.load(this, filename);
    			
    		// A cancelled or failed load returns null without changing the status here.
    		boolean fatalErrors = loader.isCancelled() || loader.isFailed();
    		if(fatalErrors)
    			return result;
    		
			// Example: with maxAgeMillis of 86,400,000 (one day), a playlist stamped 25 hours ago
			// has an age of 90,000,000. That exceeds the limit, so it is STALE and nothing is
			// returned.
			long playlistAge = now - loader.timestamp;
			
			// A negative age means the timestamp lies in the future, and it is also treated as
			// stale. A maxAgeMillis of 0 or less skips this check.
			if((maxAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillis)))
			{
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			else
			{
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
			}
    	}
    	catch(FileNotFoundException e)
    	{
    		// A missing file gets its own status, NOT_FOUND, separate from read errors.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException e) 
    	{
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	
    	return result;
	}
	
	/**
	 * Checks for obvious problems and forwards to the save method of the
	 * PlaylistLoader assigned to this service.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without creating
		// a loader.
		if((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field lets a cancel or onDestroy reach this save's loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/** 
	 * Handles the LOAD, EXPAND and SAVE actions. The EXPAND action works on
	 * the playlist loaded before and can save the expanded playlist afterwards.
	 */
	@Override 
	protected void onHandleIntent(Intent intent) 
	{
		if(intent == null)
    		return;
    	
    	final String action = intent.getAction();
    	if(action == null)
    		return;
    	
    	if(ACTION_LOAD.equals(action))
    	{
    		setStatus(PlaylistStatus.LOADING);
    		
    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// The default of one day applies only when the extra is absent.
    		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
    				DateUtils.DAY_IN_MILLIS);
    		
    		if((filename == null) || ("".equals(filename)))
    		{
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		Playlist result = loadPlaylist(filename, maxAgeMillis);
    		// Cancellation takes precedence over a loaded result. The status becomes
    		// CANCELLED_LOADING even if loadPlaylist had already set FRESH.
    		if(cancelled || ((loader != null) && loader.isCancelled()) || 
    				((expander != null) && expander.isCancelled()))
    		{
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			
    			return;
    		}
    		else if(result != null)
    		{
    			if(result != null)
    			{
    				Intent broadcastResult = new Intent();
    		    	broadcastResult.setAction(BROADCAST_PLAYLIST_LOADED);
    		    	broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
    		    	// The static playlist is set before broadcasting, so receivers calling
    		    	// getCurrentPlaylist get this one.
    		    	loadedPlaylist = result;
    		    	broadcastResult.putExtra(EXTRA_FILENAME, filename);
    		    	
	    			if(result != null)
	    				broadcastResult.putExtra(EXTRA_PLAYLIST_ID, result.id);
	    			
    		    	broadcastManager.sendBroadcast(broadcastResult);
    			}
    		}
    		else
    		{
    			Intent broadcastResult = new Intent();
		    	broadcastResult.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
		    	
		    	// The status tells receivers why nothing was loaded, for example STALE or
		    	// NOT_FOUND.
		    	broadcastResult.putExtra(EXTRA_STATUS, status.name());
		    	
		    	if(filename != null)
		    		broadcastResult.putExtra(EXTRA_FILENAME, filename);
		    	
		    	broadcastManager.sendBroadcast(broadcastResult);
    		}
    	}
    	else if(ACTION_EXPAND.equals(action))
    	{
    		setStatus(PlaylistStatus.EXPANDING);
        	
        	Playlist playlist = null;
        	// EXPAND works only on the playlist kept by an earlier LOAD or by setCurrentPlaylist.
        	// Without one, ERROR_EXPANDING is broadcast with no id.
        	final Playlist partialPlaylist = loadedPlaylist;
        	String playlistId = null;
        	if(partialPlaylist != null)
        	{
        		playlist = null;
        		playlistId = partialPlaylist.id;
        	}
        	else
        	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    			
    			return;
        	}
        	// All four resource ids must be supplied. 0 is never a valid resource id, and
        	// getStringArray would throw for it.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A save needs both a non-empty filename and the flag. A null filename passes this
        	// test, and savePlaylist then reports ERROR_SAVING.
        	final boolean saveAfterExpanding = (!"".equals(filename)) && 
        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		
    		// If a cancel arrived before expansion started, no expander is created.
    		if(cancelled)
    		{
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, partialPlaylist.id);
    			return;
    		}
    		else if(partialPlaylist != null)
    		{
	    		Resources resources = getResources();
	    		if(resources != null)
	    		{
	    			expander = new Playlist.PlaylistExpander(
	    					partialPlaylist.id, partialPlaylist.name);
	    			if(expander != null)
	    			{
		    			String files[] = resources.getStringArray(filesResId);
		    			String titles[] = resources.getStringArray(titlesResId);
		    			String descriptions[] = resources.getStringArray(descriptionsResId);
		    			String trackTypesA[] = resources.getStringArray(trackTypesResId);
		    			
		    			playlist = expander.expand(files, titles, descriptions, 
		    					trackTypesA).build();
	    			}
	    		}
    		}
    		// Checked after expand returns, because a cancel from onStartCommand can stop the
    		// expander midway.
    		if((expander != null) && expander.isCancelled())
    		{
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    		}
    		else if(playlist != null)
    		{
    			setStatus(PlaylistStatus.EXPANDED);
    			
    			AudioService.onPlaylistExpanded(partialPlaylist);
    	    	
    			if(playlist != null)
    			{
    				Intent broadcastResult = new Intent();
		    		broadcastResult.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    		broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Later SAVE and EXPAND intents work on the expanded playlist from here on.
		    		loadedPlaylist = playlist;
    				broadcastResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		    	broadcastManager.sendBroadcast(broadcastResult);
    			}
        	
    			// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED first and
    			// then SAVED or ERROR.
    			if(saveAfterExpanding)
    			{
    				//savePlaylist will broadcast result or error
    				savePlaylist(playlist, filename);
    			}
    		}
    		else 
    		{
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    		}
    	}
    	else if(ACTION_SAVE.equals(action))
        {
    		setStatus(PlaylistStatus.SAVING);
    		// A null loaded playlist or a missing filename ends in ERROR_SAVING.
    		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    	else if(ACTION_CANCEL.equals(action))
		{
    		//cancelling is handled in onStartCommand
    	}
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while the status is SAVING, so a save in progress still
		// finishes writing its file.
		if((status != PlaylistStatus.SAVING) && (loader != null) && 
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		
		if((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * The playlist is static, so it outlives service instances. LOAD and EXPAND replace it.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist loaded) {
		Radio173896_PlaylistManager.loadedPlaylist = loaded;
	}
}
