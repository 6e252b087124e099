/*
 * Loads a playlist from a file, expands it with string-array resources and saves it, one intent at
 * a time on the IntentService worker thread. Outcomes reach receivers as local broadcasts. The
 * current playlist lives in a static field shared across service instances, and progress is
 * written to SharedPreferences so other components can query it through the static helpers. CANCEL
 * is handled in onStartCommand on the main thread, which flags the loader and expander the worker
 * is using.
 */
package com.ixlevan.lisbonradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlevan.lisbonradios.Playlist.PlaylistLoader.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio173886_PlaylistManager extends IntentService {
	/**
	 * Extra keys use their own prefix below, which lacks the Radio173886 segment, so senders must
	 * use the EXTRA_ constants rather than build keys from this prefix.
	 */
	public static final String ACTION_PREFIX = "com.ixlevan.lisbonradios.Radio173886.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, EXPANDED
	 * carries the id, SAVED carries the filename, and ERROR carries status plus whichever of
	 * filename and id is non-null.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.ixlevan.lisbonradios.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * Static, so the playlist outlives each service instance. EXPAND and SAVE read it, so a LOAD
	 * or setCurrentPlaylist must come first.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Mirrors the value persisted by setStatus. It is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

	/**
	 * Set only by ACTION_CANCEL on the main thread and never reset here. The worker checks it
	 * after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Hold the most recent loader and expander, so cancel and onDestroy on the main thread can
	 * reach the object the worker is using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Radio173886_PlaylistManager() {
		super("Radio173886_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Radio173886_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the file is used however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173886_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. A stored string that is not a constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.lisbonradios.Radio173886.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String savedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(savedStatus);
			}
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These read the persisted status, so any component with a ContextWrapper can ask without
	 * binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * commit writes synchronously, so getStatus sees the value as soon as setStatus returns. The
	 * file name must match the one in getStatus.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.lisbonradios.Radio173886.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field is set before persisting. broadcastError reads the field, so callers set the
	 * status before broadcasting.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

    @Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so teardown does not mark a save in
		// progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = StoreState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs before the intent is queued, so cancellation takes effect while the worker
			// is still busy. The intent is still passed to super and later reaches the empty
			// CANCEL branch.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = StoreState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
                
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Without the extra, the limit is 86400000 ms, which is 24 hours.
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        		if ((filename == null) || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        		else {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	        		// Cancellation can come from the service flag, from the loader's own state, or
	        		// from an expander left over from an earlier EXPAND in this instance.
	        		if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	        		}
	            	else if (playlist != null) {
	            		if (playlist != null) {
	            			Intent broadcastIntent = new Intent();
	            			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            			// Stored before broadcasting, so receivers can fetch it with
	            			// getCurrentPlaylist.
	            			setCurrentPlaylist(playlist);
	            			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			broadcastManager.sendBroadcast(broadcastIntent);
	            		}
	            	}
	            	else {
	            		// The playlist is null. loadPlaylist's status says why: STALE, NOT_FOUND
	            		// or ERROR_LOADING. It stays LOADING if the loader failed without
	            		// throwing.
	            		Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	            	}
        		}
            }
            else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);

        		Playlist playlist = null;
        		Playlist expandedPlaylist = null;
        		
        		Playlist loadedPlaylist = getCurrentPlaylist();
        		String playlistId = null;
        		int filesResId = 0;
        		int titlesResId = 0;
        		int descriptionsResId = 0;
        		int trackTypesResId = 0;
        		String filename = null;
        		boolean saveAfterExpanding = false;
        		
        		if (loadedPlaylist != null) {
	        		playlistId = loadedPlaylist.id;
	        		// A missing id stays 0, and getStringArray(0) throws
	        		// Resources.NotFoundException, so callers must supply all four array ids.
	        		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes this test. savePlaylist then rejects it with
	        		// ERROR_SAVING after the EXPANDED broadcast.
	        		saveAfterExpanding = (!"".equals(filename) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
        		}
        		else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}

    			// Checked before the expansion work starts, so a cancel that arrived during an
    			// earlier intent skips it.
    			if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
    			}
    			else if (loadedPlaylist != null) {
    				Resources resources = getResources();
    				if (resources != null) {
        				expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
        				if (expander != null) {
							// The four arrays are handed to expand together, and build turns the
							// result into the new playlist.
							String[] partialFiles = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
	            			playlist = expander.expand(partialFiles, titles, descriptions, trackTypes).build();
        				}
    				}
    			}
    			
				// Checked after expand returns, since cancel may have reached the expander
				// mid-expansion.
				if (((expander != null) && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
    			else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

            		// Receives the playlist as loaded, before setCurrentPlaylist replaces it with
            		// the expanded one.
            		AudioService.onPlaylistExpanded(loadedPlaylist);

					expandedPlaylist = playlist;
	        		if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
	        		}

	        		// Runs in this same worker call, so status goes EXPANDED, then SAVING, then
	        		// SAVED or ERROR_SAVING, and receivers get both the EXPANDED and the SAVED
	        		// broadcast.
	        		if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
	        		}
				}
				else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
            }
            else if (ACTION_SAVE.equals(action)) {
        		// Saves whatever getCurrentPlaylist holds. If no playlist is set, savePlaylist
        		// reports ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
                
        		Playlist playlist = getCurrentPlaylist();
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
        	}
            else if (ACTION_CANCEL.equals(action)) {
        		// Processed in onStartCommand
            }
        }
	}

	/**
	 * Returns null unless the file loads and is fresh enough; the status says which case happened.
	 * The loader is stored in the field before load so cancel can reach it. If the loader is
	 * cancelled or failed, status is left at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	    	try {
	            // Taken before the read, so the time spent loading does not count toward the age.
	            long now = System.currentTimeMillis();
	    		loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
		            long timestamp = loader.timestamp;
		            long age = now - timestamp;
		            // A max age of zero or less skips the check. For example, with a limit of
		            // 86400000 and a file stamped 7200000 ms ago, the age passes and the playlist
		            // is FRESH. A timestamp in the future gives a negative age, which counts as
		            // STALE.
		            if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears only of fresh playlists, and before the LOADED
						// broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
	    	} catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
	    		e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }

	    return playlist;
	}

	/**
	 * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise a new
	 * loader wraps the playlist and writes it. Only IOException is caught, and it turns into
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field. onDestroy sees this loader but skips it while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * EXTRA_STATUS comes from the current field, so the caller's setStatus must come first.
	 * Filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
