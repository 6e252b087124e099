/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, reports each
 * outcome as a local broadcast, and records a status in shared preferences so the static helpers
 * can read it without an instance. A load reads a file through PlaylistLoader, checks its
 * timestamp against a maximum age, and puts the result in the static currentPlaylist. An expand
 * builds a new playlist from four string-array resources around that playlist and can then save
 * it, and a save writes the current playlist. A cancel intent is handled in onStartCommand on the
 * main thread, which sets a flag and cancels the loader and expander while the worker is busy.
 * Every status change goes through setStatus.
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
import com.ixlevan.lisbonradios.Playlist.PlaylistLoader.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio173878_PlaylistManager extends IntentService {
	static private final String EXTRA_NAME_PREFIX = 
			"com.ixlevan.lisbonradios.PlaylistManager.extra.";
	static public final String EXTRA_STATUS = 
			EXTRA_NAME_PREFIX + "STATUS";
	static public final String EXTRA_FILENAME = 
			EXTRA_NAME_PREFIX + "FILENAME";
	static public final String EXTRA_PLAYLIST_ID = 
			EXTRA_NAME_PREFIX + "PLAYLIST_ID";
	static public final String EXTRA_FILES_RES_ID =
			EXTRA_NAME_PREFIX + "FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID =
			EXTRA_NAME_PREFIX + "TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_NAME_PREFIX + "DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_NAME_PREFIX + "TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_NAME_PREFIX + "SAVE_AFTER_EXPANDING";
	static public final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_NAME_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Broadcast and action names use a prefix with a Radio173878 segment that the extra names
	 * lack, and receivers must match these exact strings.
	 */
	static private final String BROADCAST_NAME_PREFIX = 
			"com.ixlevan.lisbonradios.Radio173878.PlaylistManager.broadcast.";
	static public final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_NAME_PREFIX + "PLAYLIST_LOADED";
	static private final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_NAME_PREFIX + "PLAYLIST_NOT_LOADED";
	static private final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_NAME_PREFIX + "PLAYLIST_SAVED";
	static public final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_NAME_PREFIX + "PLAYLIST_EXPANDED";
	static public final String BROADCAST_ERROR = BROADCAST_NAME_PREFIX +
			"ERROR";
	static private final String ACTION_NAME_PREFIX = 
			"com.ixlevan.lisbonradios.Radio173878.PlaylistManager.action.";
	static public final String ACTION_LOAD = ACTION_NAME_PREFIX + "LOAD";
	static private final String ACTION_EXPAND = ACTION_NAME_PREFIX + "EXPAND";
	static public final String ACTION_SAVE = ACTION_NAME_PREFIX + "SAVE";
	static public final String ACTION_CANCEL = ACTION_NAME_PREFIX + "CANCEL";
	/**
	 * This is the instance's copy of the status; the static helpers read the stored copy instead.
	 * It is volatile because the worker thread writes it and onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = 
			PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance. A successful load or expand replaces it,
	 * and expand and save read it.
	 */
	static private Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private volatile PlaylistLoader store;
	private volatile PlaylistExpander expander;
	/**
	 * onStartCommand sets this on the main thread and the worker reads it. Nothing here clears it,
	 * so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled; 
	private LocalBroadcastManager broadcaster;
	
	public Radio173878_PlaylistManager() {
		super("Radio173878_PlaylistManager");
	}
	
	/**
	 * Without the maximum-age extra, onHandleIntent would use its one-day default.
	 */
	static Intent createLoadIntent(Context context, 
				String filename) {
		Intent load = new Intent(ACTION_LOAD, null, context, 
				Radio173878_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero turns off the staleness check.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	
	/**
	 * All three checks read the stored status, so they reflect the last status written by any
	 * instance, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		// The preferences file is the prefix without its trailing dot,
		// "com.ixlevan.lisbonradios.Radio173878.PlaylistManager". This name must match the one in
		// saveStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				getActionPrefix().substring(0, 
						getActionPrefix().length() - 1), 
						Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = 
					prefs.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Unlike ACTION_NAME_PREFIX it has no "action." segment. Here it is used only to derive the
	 * preferences file name.
	 */
	static public String getActionPrefix() {
		return "com.ixlevan.lisbonradios.Radio173878.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this, and IntentService runs onCreate before it delivers
		// any intent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so that it can finish.
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by setting its state field directly, not through a method.
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = StoreState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the single worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			//
			//                       ==========================
			// ACTION:                    PLAYLIST SERVICE LOADS:                   
			//                       ================================================
			//
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, so the one-day default applies only to intents built
				// elsewhere.
				final long maxAgeInMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L); // default: 1 day
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = 
							loadPlaylist(filename, maxAgeInMilliseconds);
					// A flagged cancel wins even if a playlist was read, and that playlist is then
					// dropped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ((store == null || !store.isCancelled())
								&& (expander == null 
									|| !expander.isCancelled())) {
						// Here the status is whatever loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, or still LOADING if the loader was cancelled or failed.
						// The not-loaded broadcast carries that name.
						if (loadedPlaylist != null) {
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// that call getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							message.putExtra(EXTRA_FILENAME, filename);
							message.putExtra(EXTRA_PLAYLIST_ID, 
									loadedPlaylist.id);
							broadcaster.sendBroadcast(message);
						} else {
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							message.putExtra(EXTRA_STATUS, status.name());
							message.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(message);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				//
				//                       ==========================
				// ACTION:                    PLAYLIST SERVICE EXPANDS:                   
				//                       ================================================
				//
			} else if (ACTION_EXPAND.equals(action)) {
				// Expanding needs a playlist already put in place by a load or an earlier expand.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;
					Playlist expandedPlaylist = null;
					// All four ids must name string-array resources. getStringArray throws
					// Resources.NotFoundException for 0 or any other missing id, and nothing here
					// catches it.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int nicknamesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
							0);
					int trackTypesId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean overwriteExisting = 
							(!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so that onStartCommand and onDestroy
							// can cancel it while expand runs.
							expander = 
									new PlaylistExpander(loadedPlaylist.id, 
												loadedPlaylist.title);
							if (expander != null) {
								String[] files = 
										resources.getStringArray(filesId);
								String[] nicknames = 
										resources.getStringArray(nicknamesId);
								String[] descriptions = resources.getStringArray(
										descriptionsId);
								String[] trackTypes = 
										resources.getStringArray(trackTypesId);
								expander.title = loadedPlaylist.title;
								expander.description = loadedPlaylist.description;
								expandedPlaylist = expander.expand(
										files, nicknames, descriptions,
										trackTypes).build();
							}
						}
					}
					// Checking the expander's own state catches a cancel from onStartCommand or
					// onDestroy that arrived while expand was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before the expansion, and
						// currentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (expandedPlaylist != null) {
							Intent message = new Intent();
							message.setAction(BROADCAST_PLAYLIST_EXPANDED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							message.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							broadcaster.sendBroadcast(message);
						}
						// The save runs after the expanded broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (overwriteExisting) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If the current playlist is null or the filename is null or empty, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filenameToUse = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filenameToUse);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The time is read before the load, so age is measured from the start of the read. For
	 * example, with now 100000, timestamp 40000 and a maximum of 86400000, the age is 60000 and
	 * the playlist is FRESH. A future timestamp gives a negative age, which counts as STALE unless
	 * the maximum is 0 or less.
	 */
	private Playlist loadPlaylist(String source, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		store = new PlaylistLoader();
		if (store != null) {
			try {
				final long now = System.currentTimeMillis();
				store.load(this, source);
				// A cancelled or failed loader is not parsed, and the status stays
				// LOADING.
				if (!store.isCancelled() && !store.isFailed()) {
					long age = now - store.timestamp;
					if (maxAgeInMilliseconds <= 0 || 
							(age >= 0 && age <= maxAgeInMilliseconds)) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// This notifies AudioService before onHandleIntent checks for a cancel.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException one because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The field and the preference are always updated together, so the instance and the static
	 * helpers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * The new loader replaces store, so a cancel or onDestroy during the save acts on this one. On
	 * success the method returns early, and every other path reports ERROR_SAVING with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(message);
	}
	
	/**
	 * The status name lets receivers tell a cancel from a failure. The filename and id are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(message);
	}
	
	/**
	 * commit writes to disk synchronously, and the only callers here run on the worker thread.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0, 
						getActionPrefix().length() - 1), 
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
