/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. The current
 * playlist is kept in a static field, and the last status is kept both in a volatile field and in
 * private SharedPreferences. onHandleIntent dispatches on the intent action, calling loadPlaylist
 * or savePlaylist or running the expansion inline, then reports the outcome as a local broadcast
 * carrying the status name, file name or playlist id. A cancel intent is intercepted in
 * onStartCommand, which runs on the main thread before queuing, so it can flag the active loader
 * or expander while the worker is still busy. Other components read the stored status through the
 * static getStatus helpers, which read the same preferences file that setStatus writes.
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

public class Radio173870_PlaylistManager extends IntentService {
	
	/**
	 * Shared across service instances; it is replaced only when a load or expansion succeeds, and
	 * it is the source read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for every later request
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	public Radio173870_PlaylistManager() {
		super("Radio173870_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; the preferences keep whatever value was last
		// written until the first setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}

	// A max age of 0 accepts the saved playlist whatever its age
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio173870_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * The prefix ends with a dot; with that dot removed, it also serves as the preferences file
	 * name in getStatus and putStatus.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast helper uses this manager, so broadcasts rely on onCreate having run
    	// first, which happens before any onHandleIntent call.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the file name is checked, so isLoadingOrExpanding reports
			// true for the whole request.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a saved playlist older than 86400000 ms (24 hours) is stale.
			// createLoadIntent passes 0 to turn the check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A null or "" name fails at once; broadcastError leaves out a null name, but an empty
			// name is still sent.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked only after loadPlaylist returns, so it overrides even a
			// FRESH result. The expander test can also match an expander left over from an earlier
			// expansion in this instance.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
			}
			else {
				// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING if the loader failed without throwing.
				broadcastNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist oldPlaylist = getCurrentPlaylist();
			String oldId = null;
			Playlist newPlaylist = null;
			
			int filesArrayId = 0;
			int titlesArrayId = 0;
			int descriptionsArrayId = 0;
			int trackTypesArrayId = 0;
			String saveName = null;
			boolean saveAfterExpanding = false;

			// With no current playlist, no extras are read and newPlaylist stays null, which leads
			// to ERROR_EXPANDING with a null id.
			if (oldPlaylist != null) {
				oldId = oldPlaylist.id;

				filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				saveName = intent.getStringExtra(EXTRA_FILENAME);
				// A null name passes this test. If the flag is true, savePlaylist then receives
				// null and reports ERROR_SAVING.
				saveAfterExpanding = !("".equals(saveName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is stored in the field before expand runs, so a cancel or
						// onDestroy on the main thread can reach it mid-run.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesArrayId);
							String[] titles = res.getStringArray(titlesArrayId);
							String[] descriptions = res.getStringArray(descriptionsArrayId);
							String[] trackTypes = res.getStringArray(trackTypesArrayId);
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			
			// Failure and cancellation share one error broadcast that carries the old playlist id.
			// CANCELLED_EXPANDING is chosen only when an old playlist existed and the expander
			// reports cancellation.
			if (newPlaylist == null || (expander != null && expander.isCancelled())) {
				if (oldPlaylist != null && expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				}
				broadcastError(null, oldId);
			}
			else {
				// Order matters: AudioService is told about the old playlist, the broadcast helper
				// then swaps in the new one, and the optional save runs last, so the status moves
				// on to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(oldPlaylist);
				if (newPlaylist != null) {
					broadcastExpandedPlaylist(newPlaylist);
				}
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, saveName);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current; a null playlist or file name ends in ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}
	
	/**
	 * The cancel intent is still passed to super and queued, so it also reaches onHandleIntent,
	 * where it does nothing. stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by writing its state directly, while the expander is
					// cancelled through its cancel method.
					loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    public void onDestroy() {
		// While SAVING, the loader is left alone so a destroy does not cut off a save in progress;
		// in any other status, a running or pending load is cancelled.
		if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isRunning() || loader.isPending())) {
	    		loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
	    	}
		}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
		super.onDestroy();
    }
    
	/**
	 * The time is read before load, so age is measured from the start of the load. For example,
	 * with maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which is greater than
	 * maxAge, so the result is STALE and null is returned. A timestamp in the future gives a
	 * negative age and is also STALE, while a maxAge of 0 accepts any age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
	    		long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				// If the loader is cancelled or failed, this returns null and leaves the status
				// unchanged.
				return playlist;
			} catch (FileNotFoundException ex) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return playlist;
	}
	
    private void savePlaylist(Playlist playlist, String fileName) {
    	PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
    
    	if (playlist != null && fileName != null && !("".equals(fileName))) {
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the loader field, so a cancel intent targets the saving loader, while
    		// onDestroy skips it because the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, fileName);
    				newStatus = PlaylistStatus.SAVED;
    				setStatus(newStatus);
    				broadcastPlaylistSaved(fileName);
    				return;
    			} catch (IOException ex) {
    				ex.printStackTrace();
    			}
    		}
    	}
    	setStatus(newStatus);
		broadcastError(fileName, null);
    }
    
    /**
     * The status name comes from the field, so callers must call setStatus before broadcasting.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Nothing is sent when the name is null.
     */
    private void broadcastNotLoaded(String filename) {
    	if (filename != null) {
    		Intent notLoadedIntent = new Intent();
    		notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
    		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcastManager.sendBroadcast(notLoadedIntent);
    	}
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    	if (playlist != null) {
    		Intent loadedIntent = new Intent();
    		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The static playlist is set before sending, so receivers calling getCurrentPlaylist
    		// see the new one.
    		setCurrentPlaylist(playlist);
    		loadedIntent.putExtra(EXTRA_FILENAME, filename);
    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(loadedIntent);
    	}
    }
    
    private void broadcastPlaylistSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(savedIntent);
    }
    
    private void broadcastExpandedPlaylist(Playlist newPlaylist) {
    	if (newPlaylist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			setCurrentPlaylist(newPlaylist);
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(expandedIntent);
    	}
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// commit writes synchronously, so the stored status is in place before any following
    	// broadcast is sent.
    	putStatus(PREF_STATUS, status);
    }
    
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sPrefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, (ACTION_PREFIX.length()-1)),
    															MODE_PRIVATE);
    	if (sPrefs != null) {
    		if (sPrefs.contains(PREF_STATUS)) {
    			// An absent key gives UNKNOWN; a stored string that is not a PlaylistStatus name
    			// makes valueOf throw IllegalArgumentException.
    			String statusString = sPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(statusString);
    		}
    	}
    	return status;
	}
    
	/**
	 * These helpers read the stored status rather than a service field, so any component with a
	 * context can query them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
	}
    
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, (ACTION_PREFIX.length()-1)),
														Context.MODE_PRIVATE);
		if (sPrefs != null) {
			SharedPreferences.Editor edit = sPrefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				edit.commit();
			}
		}
	}

	private static final String ACTION_PREFIX =
			"com.ixlevan.lisbonradios.Radio173870.PlaylistManager.";

	/**
	 * Extras use a different prefix from actions and broadcasts, so the two groups of keys never
	 * match each other.
	 */
	private static final String EXTRA_PREFIX =
			"com.ixlevan.lisbonradios.PlaylistManager.";
	
	private static final String ACTION_LOAD =				ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =				ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =			ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME =			EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =		EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID =		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS =				EXTRA_PREFIX + "extra.STATUS";
	
	private static final String PREF_STATUS =				"STATUS";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get these broadcasts.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED=ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_NOT_LOADED =		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR =			ACTION_PREFIX + "broadcast.ERROR";

}
