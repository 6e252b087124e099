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
 * Runs each request on a single worker thread, one at a time, and reports results only as local
 * broadcasts. The status is also saved to SharedPreferences so other components can query it with
 * getStatus(). A cancel request is handled in onStartCommand on the main thread, so it can reach
 * a job that is already running.
 */
public class Radio173876_PlaylistManager extends IntentService {
	/** The prefix of the actions handled by this service. */
	private static final String ACTION_PREFIX = "com.ixlevan.lisbonradios.Radio173876.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";
    
    public static final String EXTRA_PREFIX = "com.ixlevan.lisbonradios.PlaylistManager.extra.";
	
	public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String STATUS = EXTRA_PREFIX + "STATUS";

    public static final String SERVICE_NAME = "Radio173876_PlaylistManager";

    /**
     * Same key string as FILENAME, so requests and broadcasts share one filename extra key.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String sharedPrefs = "com.ixlevan.lisbonradios.Radio173876.PlaylistManager";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it; EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
    public Radio173876_PlaylistManager() {
		super(SERVICE_NAME);
	}

	/**
	 * Creates an Intent that makes this service load a playlist from the
	 * passed file, accepting the file whatever its age.
	 * 
	 * @param context
	 *            the Context.
	 * @param filename
	 *            the custom file containing a playlist
	 * @return the load Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173876_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns the age check off. Without this extra, onHandleIntent uses a
		// default of 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
				0l);
		return intent;
	}

	/**
	 * Loads a playlist from the passed filename. The file is only used if it
	 * is not older than the maximum age specified in milliseconds; a maximum
	 * age of zero or less accepts any file.
	 * <p>
	 * A new playlist is returned if a valid playlist is found in the file;
	 * otherwise null is returned.
	 * 
	 * @param fileName
	 *            the filename
	 * @param maxAgeMillisecs
	 *            the maximum age in milliseconds
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;
		
		try {
			// Taken before loading starts, so the time spent loading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// Returns null without setting a status, so the status stays LOADING as set by
			// onHandleIntent.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				return playlist;
			
			// Reject files older than the maximum age
			long storedAt = playlistLoader.timestamp;
			long age = now - storedAt;
			// Example: limit 86400000 (24 h), file stored 25 h ago, age 90000000 is over the
			// limit, so STALE. A negative age (storedAt in the future) is also stale, but only
			// when a limit is set.
			if (maxAgeMillisecs > 0l && (age < 0l || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE); 
				return playlist;
			}
			
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			// FileNotFoundException extends IOException, so this catch has to come first.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
    
	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = ((ContextWrapper)context).getSharedPreferences(sharedPrefs, 0);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that is no longer a
			// PlaylistStatus constant, so renaming constants breaks stored values.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
    
	/**
	 * Returns the prefix of the actions handled by this service.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current expanded playlist. Intended to be used as the source of
	 * the {@link ACTION_EXPAND} Intent or the {@link ACTION_SAVE} Intent.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio173876_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Save the passed playlist to the passed filename.
	 * <p>
	 * Broadcasts {@link PLAYLIST_SAVED} on success or
	 * {@link ERROR} (with extras of {@link FILENAME} and {@link STATUS}
	 * indicating the status) on failure.
	 * 
	 * @param playlist
	 *            the expanded playlist to be saved
	 * @param filename
	 *            the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
		// without a playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		boolean success = false;
		// While the status is SAVING, onDestroy leaves the loader alone, so a save in progress is
		// not cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;

		try {
			playlistLoader.save(this, filename);
			success = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
    
	/**
	 * Updates the in-memory status and the stored one. commit() writes synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME,  filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = (this).getSharedPreferences(sharedPrefs, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS carries the status at send time, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);		
	}

	/**
	 * Returns the current expanded playlist passed using setCurrentPlaylist()
	 * or the last loaded or last expanded playlist.
	 * <p>
	 * If not null this playlist can be used as the target of the
	 * {@link ACTION_EXPAND} Intent.
	 * 
	 * @return the current expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Checks if the stored status says the playlist is expanding.
	 * 
	 * @return whether the playlist is currently expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the stored status says the playlist is loading or expanding.
	 * 
	 * @return whether the playlist is currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the stored status says the playlist is saving or expanding.
	 * 
	 * @return whether the playlist is currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override 
	public void onDestroy() {
		// The loader is cancelled only when not saving; the expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Processes the Intents sent to the service, but does not send any results
	 * back directly; results are broadcast with the
	 * {@link LocalBroadcastManager}.
	 * <p>
	 * Handles the following actions:
	 * <ul>
	 * <li>{@link ACTION_LOAD}: loads the station information into a new
	 * current playlist from an {@link Intent} filename</li>
	 * <li>{@link ACTION_EXPAND}: if there is a current loaded playlist, expands
	 * the information from the Resources into the playlist</li>
	 * <li>{@link ACTION_SAVE} saves the information in the current playlist
	 * using the file name in an {@link Intent} filename</li>
	 * </ul>
	 * The extras in the passed intent are:
	 * <ul>
	 * <li>{@link EXTRA_FILENAME} the name of the file to save the playlist or
	 * the name of the file containing the loaded basic playlist</li>
	 * <li>{@link EXTRA_FILES_RES_ID} the resource id of an array of the files
	 * used to expand the playlist</li>
	 * <li>{@link EXTRA_TITLES_RES_ID} the resource id of an array of the titles
	 * to use when expanding to the playlist</li>
	 * <li>{@link EXTRA_DESCRIPTIONS_RES_ID} the resource id of an array of
	 * descriptions to use when expanding to the playlist</li>
	 * <li>{@link EXTRA_TRACK_TYPES_RES_ID} the resource id of an array of track
	 * types to use when expanding to the playlist</li>
	 * <li>{@link EXTRA_SAVE_AFTER_EXPANDING} flag used to indicate if the
	 * playlist should be saved after the {@link ACTION_EXPAND} operation</li>
	 * </ul>
	 * 
	 * @param intent
	 *            the Intent containing the action and its extras.
	 */
    @Override 
    protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Set before validation so readers see LOADING, then replaced by the outcome.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 86400000 ms, which is 24 h.
			long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
			
			// Checked after the load, so a cancel that arrives during loading gives
			// CANCELLED_LOADING instead of a loaded broadcast.
			if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
 
			if (loaded != null) {
				if (loaded != null) {
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(PLAYLIST_LOADED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist changes only on a successful load.
					currentPlaylist = loaded;
					playlistIntent.putExtra(FILENAME, filename);
					playlistIntent.putExtra(PLAYLIST_ID, loaded.id);
					broadcaster.sendBroadcast(playlistIntent);
				}				
			} else {
				Intent playlistIntent = new Intent();
				playlistIntent.setAction(PLAYLIST_NOT_LOADED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS tells why, e.g. STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING
				// when the loader stopped early.
				playlistIntent.putExtra(STATUS, status.name());
				playlistIntent.putExtra(FILENAME, filename);
				broadcaster.sendBroadcast(playlistIntent);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist basicPlaylist = currentPlaylist;
			Playlist expanded = null;
			String originalPlaylistId = null;
			String filename = null;
			boolean saveAfter = false;
			if (basicPlaylist != null) {
				originalPlaylistId = basicPlaylist.id;
				// Each id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so all four ids must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			 
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Checked before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basicPlaylist.id);
					return;
				} 

				if (basicPlaylist != null) {
					Resources r = this.getResources();
					if (r != null) {
						playlistExpander = new Playlist.PlaylistExpander(basicPlaylist.id, basicPlaylist.name);
						if (playlistExpander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							
							Playlist.PlaylistExpander expander = playlistExpander;

							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancel that arrived while the tracks were being built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				} 

			} else {
				// Expanding needs a current playlist from a previous load or setCurrentPlaylist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			} 
			
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(basicPlaylist);
				if (expanded != null) {
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(PLAYLIST_EXPANDED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before saving, so a later ACTION_SAVE writes the expanded playlist.
					currentPlaylist = expanded;
					playlistIntent.putExtra(PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(playlistIntent);
				}
				if (saveAfter) {
					savePlaylist(expanded, filename);
				}				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist makes savePlaylist report ERROR_SAVING.
			Playlist playlistToSave = currentPlaylist;
			savePlaylist(playlistToSave, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Leads to onDestroy, which also cancels any running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
