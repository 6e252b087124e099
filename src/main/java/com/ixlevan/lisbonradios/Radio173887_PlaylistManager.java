/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action to loadPlaylist, the expander or savePlaylist, and records every step with
 * setStatus. setStatus also writes the status to private shared preferences, so the static helpers
 * can read it from any ContextWrapper. The static currentPlaylist is read by expansion and saving
 * and is replaced by the loaded and expanded broadcasts. Cancellation arrives through
 * onStartCommand on the main thread and reaches running work through the volatile loader, expander
 * and cancelRequested fields.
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

public class Radio173887_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on each expansion. It is volatile so the main-thread cancel paths in onStartCommand
	 * and onDestroy see the instance the worker thread is using.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the loader from the last load or save, since loadPlaylist and savePlaylist each
	 * replace it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the status last passed to setStatus. broadcastError and
	 * broadcastPlaylistNotLoaded send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so destroy cancels only loads; the
		// expander is cancelled in either case.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is one day in milliseconds. createLoadIntent
				// always sends 0, which turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// This check comes before the null test, so a load that ended because of a cancel
				// reports CANCELLED_LOADING rather than not-loaded. A cancel from onStartCommand
				// sets cancelRequested and marks the loader, so either flag is enough.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
					return;
				}
				// Reached when the file was missing, stale or unreadable, and EXTRA_STATUS tells
				// which. The status stays LOADING if the loader was marked failed without
				// throwing.
				broadcastPlaylistNotLoaded(filename);
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expansion.
				final Playlist playlist1 = currentPlaylist;
				if (playlist1 == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlist1Id = playlist1.id;
				// flag becomes 1 when the filename extra is not the empty string and
				// EXTRA_SAVE_AFTER_EXPANDING is true. A null filename also sets it, and
				// savePlaylist then reports ERROR_SAVING.
				int flag = 0;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (!("".equals(filename))) {
					if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						flag = 1;
					}
				}
				String[] files = null, titles = null, descriptions = null, trackTypes = null;
				Playlist expandedPlaylist = null;
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist1.id);
					return;
				}
				else {
					Resources res = this.getResources();
					if (res != null) {
						// Stored in the field before expanding, so a cancel that arrives during
						// expand can reach it. The local copy below keeps using this instance even
						// if the field is replaced.
						expander = new Playlist.PlaylistExpander(playlist1.id, playlist1.title);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander currentExpander = expander;
							expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand is detected only here, after expand and build return, and
				// it takes precedence over any playlist they produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist1Id);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist1);
					if (expandedPlaylist != null) {
						// broadcastPlaylistExpanded makes the expanded playlist current, so a
						// later ACTION_SAVE saves the expanded form.
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					if (flag != 0) {
						// Saving runs after the expanded broadcast, so receivers see EXPANDED
						// first, then SAVED or an error.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist1Id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment. If none has been loaded or
				// expanded, savePlaylist reports ERROR_SAVING.
				final Playlist playlist2 = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist2, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private static final String SHARED_PREF_NAME = "com.ixlevan.lisbonradios.Radio173887.PlaylistManager";
	/**
	 * Set by a cancel request in onStartCommand and checked by the load and expand branches of
	 * onHandleIntent.
	 */
	private volatile boolean cancelRequested;

	private static final String SHARED_PREF_KEY_STATUS = "STATUS";

	/**
	 * The ACTION_ and BROADCAST_ constants all start with this prefix; the EXTRA_ constants use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.";
	}

	/**
	 * Returns the status last committed by setStatus, or UNKNOWN if none is stored. A stored
	 * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		SharedPreferences sharedPref;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		sharedPref = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(SHARED_PREF_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal. Callers
	 * set the status before broadcasting because the broadcasts read the field.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREF_KEY_STATUS, status);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Like isExpanding, these read the stored status, so other components can query it without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		boolean result = false;
		final PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * commit writes synchronously on the calling worker thread, so getStatus reflects the new
	 * value once setStatus returns.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences sharedPref;
		sharedPref = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load succeeds and the file is fresh. Otherwise it returns
	 * null, with status NOT_FOUND, ERROR_LOADING or STALE, or unchanged when the loader was
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before loading, so the time spent reading the file does not add to
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
				}
				else {
					final long age = now - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
					// 90000000, which is greater than maxAge, so the status becomes STALE and null
					// is returned. A timestamp later than now gives a negative age, which is also
					// STALE. A maxAge of 0 or less skips the check.
					if (maxAgeMSecs > 0 && (age < 0 || age > maxAgeMSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent;
		intent = new Intent();
		if (intent != null) {
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Invalid input reports ERROR_SAVING, with the filename if one was given. Otherwise the loader
	 * field is replaced by one wrapping the playlist, and the SAVING status keeps onDestroy from
	 * cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(Radio173887_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent;
		intent = new Intent();
		if (intent != null) {
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist see the expanded playlist.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * A null filename or playlist id is left out of the intent. EXTRA_STATUS carries the status
	 * field, so setStatus must run first.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent;
		intent = new Intent();
		if (intent != null) {
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent;
		intent = new Intent();
		if (intent != null) {
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent;
		// Nothing is sent for a null playlist, and currentPlaylist then keeps its old value.
		if (playlist != null) {
			intent = new Intent();
			if (intent != null) {
				intent.setAction(BROADCAST_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(intent);
			}
		}
	}

	public Radio173887_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Radio173887_PlaylistManager");
	}

	public static final String EXTRA_FILENAME = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD = "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Builds a load request from within the package, since ACTION_LOAD is private. A max age of 0
	 * means loadPlaylist accepts the file at any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent;
		intent = new Intent(Radio173887_PlaylistManager.ACTION_LOAD, null, context, Radio173887_PlaylistManager.class);
		intent.putExtra(Radio173887_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio173887_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels the expander again and cancels the loader
			// unless the status is SAVING.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
