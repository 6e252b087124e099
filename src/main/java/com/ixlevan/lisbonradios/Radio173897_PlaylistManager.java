/*
 * Runs playlist jobs (load from file, expand with track resources, save to file) one at a time on
 * the background thread of an IntentService, and reports each outcome through local broadcasts.
 * The current playlist lives in a static field: a load sets it, an expand reads it and replaces it
 * with the expanded result, and a save writes it out, so an expand or save only works after a
 * playlist has been loaded or set. Every status change goes both to an in-memory field and to
 * shared preferences, so the static queries can read progress from any context. A cancel request
 * is handled on the main thread in onStartCommand, so it can stop a job that is already running.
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

public class Radio173897_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	private static final String BROADCAST_ACTION_MANAGER = getActionPrefix() + "broadcast.";

	public static final String EXTRA_FILE_NAME = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status set. broadcastError and the not-loaded broadcast send it,
	 * and onDestroy checks it so that a save in progress is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance between a load, a later expand and a
	 * save.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager broadcaster;

	public Radio173897_PlaylistManager() {
		super(Radio173897_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the staleness check, so the file loads whatever its age. Without
	 * this extra, onHandleIntent falls back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio173897_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns the loaded playlist only when the load was neither cancelled nor failed and passed
	 * the age check. Otherwise it returns null and the status tells why.
	 */
	private Playlist loadPlaylist(String name,
			long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long start = System.currentTimeMillis();
				loader.load(this, name);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAge 60000 and a file stamped 100000 ms before start,
					// fileAge is 100000 > 60000, so the status becomes STALE and null is returned.
					// A timestamp later than start gives a negative age and also counts as stale.
					long fileAge = start - loader.timestamp;
					// a max age of zero or less disables the staleness check
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(Radio173897_PlaylistManager.this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnf) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status that putStatus wrote, from the same preferences file and key. It returns
	 * UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixlevan.lisbonradios.Radio173897.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return "com.ixlevan.lisbonradios.Radio173897.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null or empty file name, or no playlist, fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a loader, which writes it, and the result is reported as SAVED or
	 * ERROR_SAVING with a broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Sets the status in both places. commit writes synchronously, so the status in preferences is
	 * current before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_ACTION_MANAGER
				+ "PLAYLIST_SAVED");
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILE_NAME, fileName);
		broadcaster.sendBroadcast(playlistSavedIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.ixlevan.lisbonradios.Radio173897.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers which failure happened. The file name and playlist id are
	 * added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_MANAGER + "ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			errorIntent.putExtra(EXTRA_FILE_NAME, fileName);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These helpers go through the persisted status, so callers outside the service can poll
	 * progress without binding to it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish. A pending or running load is marked cancelled, and the
		// expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				String playlist = intent.getStringExtra(EXTRA_FILE_NAME);
				// The 86400000 ms default applies only when the extra is absent. createLoadIntent
				// always sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (playlist != null && !"".equals(playlist)) {
					Playlist result = this.loadPlaylist(playlist, maxAge);
					// Cancellation is checked before the result, so a cancel reported by the flag,
					// the loader or the expander beats a playlist that loaded anyway.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlist, null);
					} else if (result != null) {
						if (result != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_ACTION_MANAGER
									+ "PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = result;
							loadedIntent.putExtra(EXTRA_FILE_NAME, playlist);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									result.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// A null result without cancellation covers stale, missing and unreadable
						// files. The status extra tells them apart.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_ACTION_MANAGER
								+ "PLAYLIST_NOT_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_STATUS, status.name());
						loadedIntent.putExtra(EXTRA_FILE_NAME, playlist);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlist, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist result;
				String playlistID = null;
				// This local copy shadows the static field, so the rest of this branch sees one
				// playlist even if setCurrentPlaylist runs meanwhile.
				Playlist lastPlaylist = Radio173897_PlaylistManager.this.lastPlaylist;
				if (lastPlaylist != null) {
					playlistID = lastPlaylist.id;
					int track_files = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int track_titles = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int track_descriptions = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int track_types = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

					// Saving after the expand needs the flag and a file name other than the empty
					// string. A null name still passes here and then fails in savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName))
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before this point stops the expand before any resources
					// are read.
					if (cancelled) {
						result = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						return;
					}
					else if (lastPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(lastPlaylist.id,
									 lastPlaylist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(track_files);
								String[] titles = resources
										.getStringArray(track_titles);
								String[] descrs = resources
										.getStringArray(track_descriptions);
								String[] types = resources
								    .getStringArray(track_types);
								expander.author = lastPlaylist.author;
								expander.description = lastPlaylist.description;
								expander.category = lastPlaylist.category;
								// The expander takes the id and title from the current playlist
								// and copies its author, description and category. It builds the
								// new playlist from four parallel string arrays read by the
								// resource ids in the intent.
								result = expander
										.expand(files, titles,
												descrs, types).build();
							} else
								result = null;
						} else
							result = null;
					} else
						result = null;
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (result != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before the expand. The static
						// field is replaced by the result only afterwards.
						AudioService.onPlaylistExpanded(lastPlaylist);
						if (result != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_ACTION_MANAGER
									+ "PLAYLIST_EXPANDED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio173897_PlaylistManager.lastPlaylist = result;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
									result.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, fileName);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}

				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// Saves the shared playlist. With none loaded yet, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * that is in progress. The cancel intent is still passed on to the queue, where onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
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
}
