/*
 * An IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread and
 * reports each outcome as a local broadcast. The playlist being worked on sits in a static field
 * that the requests share: LOAD sets it, EXPAND reads it and replaces it with the expanded copy,
 * and SAVE writes it to a file. Every status change is also written to shared preferences, so the
 * static status queries can read it from any context without a running service. CANCEL is handled
 * on the main thread in onStartCommand, which flags the running loader or expander while the
 * worker is still busy.
 */
package com.ixlevan.lisbonradios;

import android.app.AlarmManager;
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
 * Loads, expands and saves playlists on a worker thread and reports the results as local broadcasts.
 */
public class Radio173882_PlaylistManager extends IntentService {
	/** Prefix of the actions and broadcasts, also the name of the preferences file. */
	private static final String PACKAGE_NAME = "com.ixlevan.lisbonradios.Radio173882.PlaylistManager";
	/** Prefix of the extras' keys. */
	private static final String PREFIX = "com.ixlevan.lisbonradios.PlaylistManager.extra";
	/** Preference key of the persisted status. */
	private static final String PREF_STATUS = "STATUS";
	/** <code>True</code> if the loading/expanding operation has been cancelled. */
	private volatile boolean cancelled;
	/** The {@link PlaylistLoader} object. */
	private volatile PlaylistLoader playlistLoader;
	/** The {@link PlaylistExpander} object. */
	private volatile PlaylistExpander playlistExpander;
	/** A {@link Playlist} object. */
	private static Playlist currentPlaylist;
	/** Status of the last load/expand operation that was performed. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * send messages to making the application aware of playlist-loading
	 * events
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Radio173882_PlaylistManager() {
		// The name passed to the superclass names the service's worker thread.
		super("Radio173882_PlaylistManager");
	}

	/**
	 * Save <code>playlist</code> as <code>file</code>.<br>
	 * <p>
	 * @param playlist A reference to the {@link Playlist} to be saved.
	 * @param filename Path of the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist (for example SAVE before any LOAD) or a null or empty filename goes
		// straight to the error path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field means onDestroy and CANCEL act on this save, while
			// earlier loads are no longer tracked.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid input or a failed write; the status is set first because
		// broadcastError copies the current status into the broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Write the passed-in playlist status to the persistent store and a field in this class. */
	private void setStatus(PlaylistStatus theStatus) {
		this.status = theStatus;
		// Persisting lets getStatus report progress to other components; commit writes
		// synchronously, so the value is stored before the next step runs.
		persistStatus(PREF_STATUS, theStatus);
	}

	/**
	 * Loads the playlist in <code>file</code>.<br>
	 * <p>
	 * 
	 * @param filename Name of the playlist file.
	 * @param maxAgeMillis The maximum permissible age, in millisecs, of the file.
	 *        If the age of the file is outside the range [0, maxAgeMillis] it is
	 *        probably stale and shouldn't be loaded. Pass in <code>0</code>
	 *        to accept any age.
	 * 
	 * @return A {@link Playlist} object, or <code>null</code> if no such
	 *         file or if an error occured.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the file's age is measured from when the
				// request started and a slow load does not add to it.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader reports cancellation or failure without throwing, no playlist is
				// returned and the status stays as the caller set it.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMillis = now - playlistLoader.timestamp;
					// A zero maxAgeMillis skips the check. With the one-day default of 86,400,000
					// ms and a file stamped 25 hours ago, ageMillis is 90,000,000, so the file is
					// STALE. A negative age, meaning a timestamp in the future, is rejected too.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						/* file is too old for use */
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(PACKAGE_NAME + ".broadcast." + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PREFIX + "." + "FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PACKAGE_NAME + ".broadcast." + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver tells failures apart by this status, for example ERROR_SAVING,
		// CANCELLED_LOADING or ERROR_EXPANDING.
		intent.putExtra(PREFIX + "." + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(PREFIX + "." + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(PREFIX + "." + "PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		// Reads the value persistStatus wrote to the same preferences file. The result is UNKNOWN
		// when no status has ever been stored.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			rc = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return rc;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Writes to the preferences file named PACKAGE_NAME, which the static status queries read
	 * back.
	 */
	private void persistStatus(String pref, PlaylistStatus theStatus) {
		SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {
				edit.putString(pref, theStatus.name());
				edit.commit();
			}
		}
	}

	static Intent createLoadIntent(Context ctx, String filepath) {
		// A max age of 0 lets the load accept a file of any age. An intent built without this
		// extra gets a one-day limit in onHandleIntent.
		final Intent intent = new Intent(PACKAGE_NAME + ".action." + "LOAD", null, ctx, Radio173882_PlaylistManager.class);
		intent.putExtra(PREFIX + "." + "FILENAME", filepath);
		intent.putExtra(PREFIX + "." + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/* ********************************************************************* */

	/** Prefix of this service's actions and broadcasts. */
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}

	/** sets the current playlist. */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives each service instance and stays shared with callers for
		// the life of the process.
		Radio173882_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Radio173882_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast sender finds this set.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled, so a destroy doesn't
		// flag a running save as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = PlaylistLoader.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// This string matches the one createLoadIntent builds, because ".action." + "LOAD" and
			// "." + "action.LOAD" join to the same text.
			if ((PACKAGE_NAME + "." + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PREFIX + "." + "FILENAME");
				/* maxAgeMillis == 0 ==> allow any age */
				final long MAX_AGE_MILLISECS = intent.getLongExtra(PREFIX + "." + "MAX_AGE_MILLISECS",
						AlarmManager.INTERVAL_DAY /* day */);
				// A missing filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);
					// A CANCEL can arrive from onStartCommand while loadPlaylist runs, so the
					// flags are checked only after it returns.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						/* loadPlaylist(...) failed */
						final Intent intent2 = new Intent();
						// The status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, tells receivers why nothing was loaded.
						intent2.setAction(PACKAGE_NAME + ".broadcast." + "PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(PREFIX + "." + "STATUS", status.name());
						intent2.putExtra(PREFIX + "." + "FILENAME", filename);
						localBroadcastManager.sendBroadcast(intent2);
					} else {
						// loaded a non-null playlist
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(PACKAGE_NAME + ".broadcast." + "PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that react
							// to it can already fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							intent2.putExtra(PREFIX + "." + "FILENAME", filename);
							intent2.putExtra(PREFIX + "." + "PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(intent2);
						}
					}
				}
			} else if ((PACKAGE_NAME + "." + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD or EXPAND. Without one it
				// ends in the error branch at the bottom.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// The four ids default to 0 when the extras are missing.
					final int filesResId = intent.getIntExtra(PREFIX + "." + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(PREFIX + "." + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(PREFIX + "." + "DESCRIPTIONS_RES_ID",
							0);
					final int mimesResId = intent.getIntExtra(PREFIX + "." + "TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(PREFIX + "." + "FILENAME");
					// A null filename passes the empty-string test, so a requested save still runs
					// and then fails inside savePlaylist with ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(PREFIX + "." + "SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									// Each id must name a string-array resource;
									// Resources.getStringArray throws for an id that does not
									// exist, such as the default 0.
									final String[] files2 = resources.getStringArray(filesResId);
									final String[] titles2 = resources.getStringArray(titlesResId);
									final String[] descriptions2 = resources.getStringArray(descriptionsResId);
									final String[] mimes2 = resources.getStringArray(mimesResId);
									expandedPlaylist = playlistExpander.expand(files2, titles2, descriptions2, mimes2)
											.build();
								}
							}
						}
					}
					// The expander's cancel flag is checked first, so a cancelled expansion
					// reports CANCELLED_EXPANDING even if it returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(PACKAGE_NAME + ".broadcast." + "PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist becomes the expanded one, so a later SAVE
							// writes the expanded tracks.
							setCurrentPlaylist(expandedPlaylist);
							intent2.putExtra(PREFIX + "." + "PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(intent2);
						}
						if (save) {
							// Saving comes after the EXPANDED broadcast, so receivers get it first
							// and then either PLAYLIST_SAVED or an error.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no current playlist exists; the error broadcast then carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((PACKAGE_NAME + "." + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PREFIX + "." + "FILENAME");
				// A null current playlist or filename makes savePlaylist report ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ((PACKAGE_NAME + "." + "action.CANCEL").equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Cancels the running operation and stops the service if the <code>Intent</code>'s action is CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PACKAGE_NAME + "." + "action.CANCEL").equals(action)) {
				// onStartCommand runs on the main thread, so these volatile flags reach a LOAD or
				// EXPAND already running on the worker thread.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		// The superclass queues every intent, CANCEL included, for onHandleIntent, which has
		// nothing to do for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
