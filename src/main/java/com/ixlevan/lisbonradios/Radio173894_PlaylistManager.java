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
 * An IntentService that manages {@link Playlist} tasks: loading, expanding, and saving.
 */
public class Radio173894_PlaylistManager extends IntentService {

	/**
	 * The status is also written to shared preferences on every change, so other components can
	 * read it through getStatus() without holding this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	// Loader and expander of the running task
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set on the main thread by onStartCommand() and read on the worker thread in
	 * onHandleIntent(), hence volatile.
	 */
	private volatile boolean cancelled;
	// Static field to store the current playlist
	private static Playlist currentPlaylist;

	/**
	 * Instantiates a new playlist manager object, used by Android.
	 */
	public Radio173894_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent().
		super("Radio173894_PlaylistManager");
	}

	// Create a Load intent to start the playlist manager
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.ixlevan.lisbonradios.Radio173894.PlaylistManager.action.LOAD",
			null, context, Radio173894_PlaylistManager.class 
		);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns the age check off, so the file is loaded however old it is. Without
		// this extra, onHandleIntent() uses a default of 24 hours.
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	// Loads the playlist from the given file, unless it is older than maxAge (when maxAge > 0)
	private Playlist loadPlaylist(String filename, long maxAge) {
		this.loader = new PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		// Load the playlist from the specified filename
		Playlist playlist = null;
		try {
			// The time is taken before the read, so the age is measured from the start of the
			// task.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// Returns without setting a status, so the status stays as the caller set it
			// (LOADING).
			if (this.loader.isCancelled() || this.loader.isFailed()) {
				return null;
			}
			// A negative age means the stored timestamp lies in the future; that case also counts
			// as stale. Example: with maxAge 86400000 (24 h), a file saved 90000000 ms ago is
			// STALE.
			long age = now - this.loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent() sends the PLAYLIST_LOADED broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// Reads the playlist operation status
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name must match the one used in storeStatus().
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.ixlevan.lisbonradios.Radio173894.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// Enum.valueOf() throws for a string that is not a constant name, so only
			// storeStatus() should write this key.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// Gets the common action namespace prefix, so receivers can filter the broadcasts
	public static String getActionPrefix() {
		// Actions carry this prefix and broadcasts use it plus "broadcast.", while extras use the
		// shorter "com.ixlevan.lisbonradios.PlaylistManager.extra." prefix.
		return "com.ixlevan.lisbonradios.Radio173894.PlaylistManager.";
	}

	/**
	 * Gets the current playlist object distributed by this manager.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist object distributed by this manager.
	 * 
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the playlist operation status. If it is busy expanding the
	 * fields in the playlist, then this method returns <b>true</b>.
	 * Otherwise, it returns <b>false</b>.
	 * 
	 * @param contextWrapper A parent context of this playlist manager.
	 * 
	 * @return <b>true</b> if the background manager is expanding,
	 * 		<b>false</b> otherwise.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the playlist operation status. If it is busy loading or expanding
	 * the fields in the playlist, then this method returns <b>true</b>.
	 * Otherwise, it returns <b>false</b>.
	 * 
	 * @param contextWrapper A parent context of this playlist manager.
	 * 
	 * @return <b>true</b> if the background manager is loading or expanding,
	 * 		<b>false</b> otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the playlist operation status. If it is busy saving or expanding
	 * the fields in the playlist, then this method returns <b>true</b>.
	 * Otherwise, it returns <b>false</b>.
	 * 
	 * @param contextWrapper A parent context of this playlist manager.
	 * 
	 * @return <b>true</b> if the background manager is saving or expanding,
	 * 		<b>false</b> otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Saves the specified playlist to a given file.
	 * 
	 * 'playlist' is the playlist to save.
	 * 'fileName' is the name of the file where to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Null and empty file names are both rejected, and the error broadcast then carries no
		// file name.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING is set before the write starts, so onDestroy() leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		this.loader = new PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	// Sets the playlist operation status
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		// commit() writes synchronously, so getStatus() elsewhere sees the new value at once.
		storeStatus("STATUS", this.status);
	}

	// Broadcasts an error together with the current status
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the status, so receivers can tell which step failed.
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS",this.status.name());
		if (fileName != null) {
			intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	// Broadcasts that the playlist was saved to the given file
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",fileName);
		this.broadcaster.sendBroadcast(intent);
	}

	// Stores a status value under the given key in the shared preferences
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences("com.ixlevan.lisbonradios.Radio173894.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		if (preferencesEditor != null) {
			preferencesEditor.putString(key, value.name());
			preferencesEditor.commit();
		}
	}

	// Hook method called when a new playlist manager instance is created.
	@Override
	public void onCreate() {
		super.onCreate();
		// Gets the broadcaster object used to broadcast status messages
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Hook method called when the playlist manager instance is destroyed.
	@Override
	public void onDestroy() {
		// Cancel the manager's loader operation
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Skipped while SAVING, so a save in progress is allowed to finish.
			loader.state = PlaylistLoader.StoreState.CANCELLED;
		}
		// Cancel the manager's expander operation
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// Destroy the service
		super.onDestroy();
	}

	// Hook method called on a separate thread to handle each client intent.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the file name is checked, so isLoadingOrExpanding() is true
			// for the whole task.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
			// The 24 h default (24 * 3600 * 1000 = 86400000 ms) applies only when the extra is
			// absent. createLoadIntent() always passes 0.
			final long maxAge = intent.getLongExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000l);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Load the playlist from the file
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked even after a successful read. A cancelled load broadcasts
			// CANCELLED_LOADING and leaves currentPlaylist unchanged.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					// Broadcasts the result of the playlist loading operations
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist() see
					// the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// Broadcasts the unsuccessful result of the playlist loading operations
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries NOT_FOUND, STALE or ERROR_LOADING. It is still LOADING if the loader
				// failed or was cancelled without setting a status.
				broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(broadcastIntent);
			}

		} else if ("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Retrieve the parameters for playlist expanding
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// The caller must supply all four string-array ids. The default of 0 is not a resource
			// id.
			int filesArrayId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsArrayId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesArrayId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
			// An empty file name turns auto-saving off. A null one is rejected later by
			// savePlaylist() with ERROR_SAVING.
			boolean autoStore = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// Check cancel status
			Playlist result = null;
			if (this.cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					result = null;
					this.expander = new PlaylistExpander(playlist.id, playlist.name);
					if (this.expander != null) {
						String[] files = resources.getStringArray(filesArrayId);
						String[] titles = resources.getStringArray(titlesArrayId);
						String[] descriptions = resources.getStringArray(descriptionsArrayId);
						String[] trackTypes = resources.getStringArray(trackTypesArrayId);
						result = this.expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Check cancel status
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (result != null) {
				// Broadcasts the result of the playlist expanding operations
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast, so a later SAVE writes the expanded playlist.
				currentPlaylist = result;
				broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID", result.id);
				this.broadcaster.sendBroadcast(broadcastIntent);
			}
			if (autoStore) {
				// Runs after PLAYLIST_EXPANDED is sent, and leaves the status at SAVED or
				// ERROR_SAVING instead of EXPANDED.
				this.savePlaylist(result, filename);
			}

		} else if ("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fileName);

		} else if ("com.ixlevan.lisbonradios.Radio173894.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	// Hook method used by Android when service start command is called.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Manage cancel command
		if (intent != null && "com.ixlevan.lisbonradios.Radio173894.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// onStartCommand() runs on the main thread, so CANCEL takes effect at once instead of
			// waiting behind queued intents.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = PlaylistLoader.StoreState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stopping the service also runs onDestroy(), which cancels the running loader and
			// expander again.
			stopSelf();
		}
		// CANCEL is still queued by super, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
