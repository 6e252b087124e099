/*
 * Loads a playlist from a file, builds an expanded playlist from four string-array resources, or
 * saves the current playlist, and reports each outcome by local broadcast. Callers send intents
 * carrying the private ACTION_ and EXTRA_ constants, and onHandleIntent dispatches them to
 * loadPlaylist, the inline expand branch or savePlaylist. Every step goes through setStatus, so
 * the instance field and the stored preference stay in step. Expand and save both act on the
 * static current playlist, so a successful load or a setCurrentPlaylist call must come first.
 * Cancel intents are caught in onStartCommand, which flags the service and cancels the active
 * loader or expander.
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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Each
 * status change is also written to shared preferences, so the static isLoadingOrExpanding,
 * isExpanding and getStatus calls can check it without binding to the service.
 */
public class Radio173889_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced after every successful load or
	 * expand and read by expand and save.
	 */
	static private Playlist loadedPlaylist = null;
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Radio173889_PlaylistManager() {
		super("Radio173889_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a stored playlist is
	 * accepted whatever its timestamp; without this extra the one-day default would apply.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio173889_PlaylistManager.ACTION_LOAD, null, context, Radio173889_PlaylistManager.class);
		intent.putExtra(Radio173889_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio173889_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the stored copy is stale, or on a
	 * read error. For example, with a max age of 86,400,000 ms and a timestamp 100,000,000 ms
	 * before the start, the age exceeds the limit, the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				Playlist playlist = null;				
				long startTimeMillisecs = System.currentTimeMillis();
				loader.load(Radio173889_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the time taken before loading began, so slow reads do
					// not count against it.
					long ageMillisecs = startTimeMillisecs - loader.timestamp;
					// A stored playlist older than the allowed age (or dated in the future) is not used
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(Radio173889_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent makes this the current playlist.
					AudioService.onPlaylistLoaded(playlist);	
				}	
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored. valueOf would throw on a string that is not a
	 * constant name, which cannot happen while writeStatus stores only name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {	
		PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences(Radio173889_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(Radio173889_PlaylistManager.KEY_STATUS)) {
				String value = settings.getString(Radio173889_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				retrievedStatus = PlaylistStatus.valueOf(value);
			}
		}
		return retrievedStatus; 
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}
	
	/**
	 * A null playlist or an empty or null filename gives ERROR_SAVING and an error broadcast with
	 * the filename. Success gives SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field, so onDestroy and a cancel intent can reach the loader
		// that is saving.
		loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
		try {
			loader.save(Radio173889_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}	
	
	static private final String PREFERENCES_NAME = "com.ixlevan.lisbonradios.Radio173889.PlaylistManager";
	static private final String KEY_STATUS = "STATUS";
	/**
	 * commit() writes synchronously, so a static status check made after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(Radio173889_PlaylistManager.KEY_STATUS, newStatus);
	}	
	
	/**
	 * The current status name is sent so receivers can tell which kind of failure happened;
	 * filename and id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);				
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(Radio173889_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putString(key, value.name());
			editor.commit();
		}
	}	
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the stored preference rather than the instance field, so it works from any component
	 * without a service reference.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running when the service is destroyed; only a load is
		// cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}	
	
	/**
	 * Receivers can build intent filters from this prefix, since the action constants are private.
	 */
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}	

	private static final String ACTION_PREFIX = "com.ixlevan.lisbonradios.Radio173889.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PREFIX = "com.ixlevan.lisbonradios.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename check, so a bad request briefly shows LOADING
			// and then ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist loadedPlaylist = null;
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load, so a playlist that did load is discarded
				// and CANCELLED_LOADING is broadcast instead.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					 if (loadedPlaylist != null) {
						 Intent bIntent = new Intent();
						 bIntent.setAction(ACTION_PLAYLIST_LOADED);
						 bIntent.addCategory(Intent.CATEGORY_DEFAULT);		
						 // The static playlist is replaced before broadcasting, so receivers that
						 // call getCurrentPlaylist get the new one.
						 Radio173889_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
						 bIntent.putExtra(Radio173889_PlaylistManager.EXTRA_FILENAME, filename);
						 bIntent.putExtra(Radio173889_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						 broadcastManager.sendBroadcast(bIntent);							 
					 }
					 return;
				 }
			}

			// Reached when loadPlaylist returned null without a cancel; the status sent is then
			// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed.
			Intent bIntent = new Intent();
			bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
			bIntent.addCategory(Intent.CATEGORY_DEFAULT);		
			bIntent.putExtra(Radio173889_PlaylistManager.EXTRA_STATUS, status.name());
			bIntent.putExtra(Radio173889_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(bIntent);							
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static current playlist, not on anything carried in the
			// intent.
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				String[] filesArray = null;
				String[] titlesArray = null;
				String[] descriptionsArray = null;
				String[] trackTypesArray = null;
				Playlist expandedPlaylist = null;
				// Each id defaults to 0, which is not a valid resource id, so callers must supply
				// all four or getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveAtFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename gives null, and "".equals(null) is false, so null passes this
				// test; savePlaylist later rejects it with ERROR_SAVING. Saving happens only when
				// SAVE_AFTER_EXPANDING is also true.
				boolean saveExpandedPlaylist = !("".equals(saveAtFilename));
				if (saveExpandedPlaylist && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true) {
					saveExpandedPlaylist = true;
				} else {
					saveExpandedPlaylist = false;
				}
				// Checked before any resource is read, so a cancel sent during an earlier job
				// stops this one early.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							filesArray = resources.getStringArray(filesResId);
							titlesArray = resources.getStringArray(titlesResId);
							descriptionsArray = resources.getStringArray(descriptionsResId);
							trackTypesArray = resources.getStringArray(trackTypesResId);
							
							expander.description = playlist.description;
				    		expander.author = playlist.author;
							// expand fills the expander from the four parallel arrays, and build
							// returns a new Playlist; the original keeps its contents.
							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					    }
					}
				}

				// expander.cancel() from onStartCommand may arrive while expand runs, so the
				// result is thrown away if the cancel flag is set.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist from before expansion; the expanded one
					// becomes current just below.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent bIntent = new Intent();
						bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);		
						Radio173889_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						bIntent.putExtra(Radio173889_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(bIntent);					
					}
					// Runs after the EXPANDED broadcast, so the status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, saveAtFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);
				}
			}			
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again on valid input, or ERROR_SAVING if the playlist or
			// filename is missing.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
