/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with the broadcast prefix.
 * Each step records its progress through setStatus, which keeps the value in a volatile field and
 * also writes it to private shared preferences, so the static getStatus helpers can read it from
 * any context. A loaded or expanded playlist is kept in a static field that later expand and save
 * intents read, so an expand needs an earlier successful load or a setCurrentPlaylist call. A
 * cancel intent is caught in onStartCommand on the main thread, where it sets a flag, cancels the
 * active loader and expander, and stops the service.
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

public class Radio173874_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.ixlevan.lisbonradios.Radio173874.PlaylistManager";
	
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	private static final String ACTION_PREFIX = "com.ixlevan.lisbonradios.Radio173874.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String EXTRA_PREFIX = "com.ixlevan.lisbonradios.PlaylistManager.extra.";
		
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Replaced by each load or save job and read from the main thread by onStartCommand and
	 * onDestroy so that they can cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Set only by a cancel intent and never cleared here, so any later load or expand handled by
	 * the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;

	
	/**
	 * Static, so the playlist stays available across service instances in the same process.
	 */
	private static Playlist currentPlaylist;
	

	
	/**
	 * The status name tells receivers which step failed; the filename and playlist id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		localBroadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio173874_PlaylistManager() {
		super("Radio173874_PlaylistManager");
	}

	



	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted. A load intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD,
				null, context,
				Radio173874_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

		return intent;
	}


	
	/**
	 * 
	 * @param filename the name of the file from which to read the playlist data
	 * @param maxAgeMillis the maximum age (in milliseconds) for the playlist before it has to be updated
	 * 
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		
		Playlist playlist = null; 

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		
		try {
			// Taken before loading so that the age is measured from when the load started.
			long now = System.currentTimeMillis();

			playlistLoader.load(this, filename);

			// Returns null without changing the status, which stays LOADING. onHandleIntent then
			// reports either CANCELLED_LOADING or a not-loaded broadcast that carries LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				// Cancelled or failed: nothing to return
				return playlist;
			}
			
			// If we've been provided a maximum age and
			// the playlist is too old to be used,
			// signal that the playlist needs to be updated
			long age = now - playlistLoader.timestamp;
			// Example: with the 24-hour default of 86,400,000 ms and a timestamp 25 hours old, age
			// is 90,000,000, so the status becomes STALE. A timestamp in the future gives a
			// negative age and is also STALE. A max age of 0 skips this check.
			if (maxAgeMillis > 0
						&&
						(age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
	        	return playlist;
			}

			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// Hand the playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			// No saved playlist
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			
		}
		
		return playlist;
	}


	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
			retVal = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retVal;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		// An invalid request fails before any loader is created and is reported as ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before the loader starts so that onDestroy sees SAVING and leaves the save running.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}


	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}

	/**
	 * Writes to both the field and the preferences so that the instance and the static
	 * isExpanding-style helpers agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(intent);
	}


	private void saveStatus(String key, PlaylistStatus value) {
		
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences == null) {
			return;
		}

		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}

		editor.putString(key, value.name());
		// commit writes synchronously, so a status query made right after setStatus returns sees
		// the new value.
		editor.commit();
		
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	


	@Override
	public void onCreate() {
		super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leave a save in progress running
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}

		// Cancel a running expansion
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default of 24 hours is 24 * 60 * 60 * 1000 = 86,400,000 ms.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// If cancelled, return immediately
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

			} else if (expandTask != null && expandTask.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			} else if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored so that later expand and save intents work on this playlist.
					setCurrentPlaylist(playlist);
					
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					localBroadcastManager.sendBroadcast(loadedIntent);
				}

			} else {
				Intent loadedIntent = new Intent();
				// The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING, or a
				// failed load that is still LOADING apart.
				loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_STATUS, status.name());
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(loadedIntent);
				
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			String playlistId = null;
			Playlist playlist = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			
			// Expansion works only on the playlist currently held; without one it ends with
			// ERROR_EXPANDING.
			Playlist _playlist = getCurrentPlaylist();
			if (_playlist != null) {
				playlistId = _playlist.id;

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false; savePlaylist
				// later rejects it with ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
			} else {
				// Nothing to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;

			} else if (_playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander takes its id and title from the current
					// playlist.
					expandTask = new Playlist.PlaylistExpander(_playlist.id, _playlist.title);
					if (expandTask != null) {
						
						// Each id must name a string array resource; an id of 0 from a missing
						// extra makes getStringArray throw Resources.NotFoundException.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						

						playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();

					} // expandTask != null
				} // resources != null
				
			} // playlist != null
			
			// The expander may have been cancelled from the main thread during expand, so
			// cancellation takes precedence over a built playlist.
			if (expandTask != null && expandTask.isCancelled()) {
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Pass the playlist on to the audio service
				AudioService.onPlaylistExpanded(_playlist);
				
				if (playlist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaces the current playlist with the expanded one, so a later save intent
					// writes the expanded version.
					setCurrentPlaylist(playlist);
					
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					localBroadcastManager.sendBroadcast(expandedIntent);
				}

				// Runs after the EXPANDED status and broadcast, so receivers see the expansion
				// before the status moves to SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Load data from input arguments
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Uses the shared static playlist; when nothing has been loaded or expanded it is
			// null, and the save ends with ERROR_SAVING.
			savePlaylist(this.currentPlaylist, filename);
		
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
		
		
	}

	
	/**
	 * Runs on the main thread as soon as the intent arrives, while queued intents wait for the
	 * current job to finish, so cancellation can reach a job that is already running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancel the loading immediately
				if (playlistLoader != null) {
					// Marking the loader CANCELLED is what makes the load branch's isCancelled
					// check report CANCELLED_LOADING.
					playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				
				// Cancel the expansion
				if (expandTask != null) {
					expandTask.cancel();
				}
				
				// Stopping triggers onDestroy, which cancels any loader that is still pending or
				// running.
				this.stopSelf();
			}
		}
		
		// The cancel intent is still queued here, and onHandleIntent takes no action on it.
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	
}
