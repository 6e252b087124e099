/*
 * Runs playlist loading, expanding and saving as queued background work on the single worker
 * thread of an IntentService, chosen by the action string of each incoming Intent. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll progress through the static status helpers without holding an instance. Results go back
 * as local broadcasts carrying the file path, playlist id or status name, while the playlist
 * itself is handed over through a static field. A CANCEL intent is acted on in onStartCommand on
 * the main thread, setting flags that the worker checks after loading or expanding.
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

public class Radio173879_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance and is the only hand-off from a LOAD or EXPAND
	 * run to later EXPAND or SAVE intents.
	 */
	private static Playlist currentPlaylist; // last loaded or expanded playlist

	private static final String P_KEY_STATUS = "STATUS";

	/**
	 * Also the source of getActionPrefix, so every action and broadcast string below starts with
	 * this prefix followed by a dot.
	 */
	private static final String PLAYLIST_MANAGER = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager";
	private static final String P_REFS_FILE = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager";

	/**
	 * Incoming actions matched in onHandleIntent; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	private static final String LOAD = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing local broadcast actions; every one is sent with CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys; FILENAME, STATUS and PLAYLIST_ID are used both on incoming intents and on
	 * outgoing broadcasts.
	 */
	private static final String FILENAME = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; used only for LOAD intents that carry no MAX_AGE extra.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L; // one day
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is never reset for the lifetime of this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the status that is also stored under P_KEY_STATUS in the SharedPreferences
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy, running on the main thread, can cancel
	 * whatever the worker is doing; loader is also replaced by savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Obtained in onCreate, so broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio173879_PlaylistManager() {
		// The name given to the IntentService worker thread.
		super("Radio173879_PlaylistManager");
	}

	/**
	 * Creates an Intent that starts this service and requests the loading of a playlist from a file
	 *
	 * @see IntentService
	 * @see Playlist.PlaylistLoader
	 */
	static Intent createLoadIntent(Context c, String playlistFilePath) {
		Intent it = new Intent(LOAD, null, c, Radio173879_PlaylistManager.class);
		it.putExtra(FILENAME, playlistFilePath);
		it.putExtra(MAX_AGE, 0L); // 0 disables the age check in loadPlaylist()
		return it;
	}
	
	/**
	 * Loads playlist from a file, and ensures the loading service has not been cancelled
	 * @return the Playlist object loaded, or null if the load has been interrupted or has failed
	 */
	private Playlist loadPlaylist(String filePath, long max_age_msecs) {
		// A fresh loader per call replaces any earlier one, so cancellation reaches the current
		// load.
		this.loader = new Playlist.PlaylistLoader();
		Playlist resultPlaylist = null;
		if (loader != null) {
			try {
				// Captured before loading, so the file age is measured against when the load
				// started. Example: max age 86,400,000 and a timestamp 90,000,000 ms earlier give
				// deltaTime > max, so the status becomes STALE and null is returned.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filePath);
				// If the loader was cancelled or reports failure, no status is set here and null
				// is returned, leaving onHandleIntent to decide what to broadcast.
				if (! loader.isCancelled() && ! loader.isFailed()) {
					long deltaTime = currentTime - loader.timestamp;
					// A negative delta, meaning a timestamp later than now, is also treated as
					// stale; a max age of zero or less skips the check entirely.
					if (max_age_msecs > 0 && (deltaTime < 0 || deltaTime > max_age_msecs)) {
						// discard the file - too old
						setStatus(PlaylistStatus.STALE);
					} else {
						resultPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(resultPlaylist);
					}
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
		return resultPlaylist;
	}

	/**
	 * Reads from app's PlaylistManager-specific SharedPreferences
	 * @param c the context whose SharedPreferences are read
	 * @return value of "STATUS" key if existing, or UNKNOWN if key not found or no PlaylistManager-specific
	 *         SharedPreferences exist
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		// A missing key yields UNKNOWN; a stored name such as "EXPANDING" is turned back into the
		// enum by valueOf.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences(P_REFS_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			String obj = sp.contains(P_KEY_STATUS) ?
					sp.getString(P_KEY_STATUS, PlaylistStatus.UNKNOWN.name()) :
					null;
			if (obj != null) {
				result = PlaylistStatus.valueOf(obj);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio173879_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return {@code true} if the last status read from SharedPreferences specify this expansion process is running,
	 *         {@code false} otherwise
	 */
	static boolean isExpanding(ContextWrapper c) {
		// These helpers read the persisted status rather than the status field, so they answer
		// even when no service instance exists.
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return {@code true} if the last status read from SharedPreferences specify this service is still loading a
	 *         playlist file or not yet finished expanding what has already been loaded, {@code false} otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return {@code true} if the last status read from SharedPreferences specify this service is writing or not yet
	 *         finished expanding, {@code false} otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a write in progress is not marked cancelled; a
		// pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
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
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (LOAD.equals(action)) {
			// Persisted before the extras are read, so isLoadingOrExpanding reports true for the
			// whole load.
			setStatus(PlaylistStatus.LOADING);
			String filePath = intent.getStringExtra(FILENAME);
			long maxAge = intent.getLongExtra(MAX_AGE, DEFAULT_MAX_AGE);
			if (filePath != null && ! "".equals(filePath)) {
				Playlist playlist = loadPlaylist(filePath, maxAge);
				// Any of the three cancellation signals wins over the load result: status becomes
				// CANCELLED_LOADING and an ERROR broadcast carries the file path.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING); // to remove the "LOADING" status
					broadcastError(filePath, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(PLAYLIST_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before broadcasting so receivers can fetch it
						// through getCurrentPlaylist.
						Radio173879_PlaylistManager.setCurrentPlaylist(playlist);
						sendIntent.putExtra(FILENAME, filePath);
						sendIntent.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(sendIntent);
					}
				} else {
					Intent sendIntent = new Intent();
					sendIntent.setAction(PLAYLIST_NOT_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					sendIntent.putExtra(STATUS, status.name());
					sendIntent.putExtra(FILENAME, filePath);
					broadcastManager.sendBroadcast(sendIntent);
				}
			} else {
				// Reached when the FILENAME extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePath, null);
			}
		} else if (EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist left by an earlier LOAD; with none loaded it ends in
			// ERROR_EXPANDING.
			Playlist in = Radio173879_PlaylistManager.currentPlaylist;
			Playlist out = null;
			if (in != null) {
				// Each id defaults to 0 when absent; getStringArray throws
				// Resources.NotFoundException for id 0, so all four ids must be supplied.
				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String filePath = intent.getStringExtra(FILENAME);
				// An empty path forces no save; a null path leaves the decision to the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveOutputFile = "".equals(filePath) ? false : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, in.id);
					return;
				} else if (in != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before expand runs so a CANCEL arriving meanwhile
						// can reach it.
						expander = new Playlist.PlaylistExpander(in.id, in.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] desc = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);
							out = expander.expand(files, titles, desc, types).build();
						}
					}
				}
				// Cancellation is checked before the output is used, so a cancelled expansion is
				// reported even if it produced a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, in.id);
				} else if (out != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the input playlist, while the broadcast below carries
					// the id of the expanded one.
					AudioService.onPlaylistExpanded(in);

					if (out != null) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(PLAYLIST_EXPANDED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio173879_PlaylistManager.setCurrentPlaylist(out);
						sendIntent.putExtra(PLAYLIST_ID, out.id);
						broadcastManager.sendBroadcast(sendIntent);
					}
					if (saveOutputFile) {
						// savePlaylist overwrites the EXPANDED status with SAVING and then SAVED
						// or ERROR_SAVING.
						savePlaylist(out, filePath);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, in.id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
		} else if (SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded or expanded; a null playlist or path ends in
			// ERROR_SAVING.
			savePlaylist(Radio173879_PlaylistManager.currentPlaylist, intent.getStringExtra(FILENAME));
			return;
		} else if (CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand()
		}
	}
	
	/**
	 * Saves playlist to a file.
	 * 
	 * @param playlist a previously loaded or expanded playlist
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		// Invalid input is reported as ERROR_SAVING with the path, which may be null, in the
		// broadcast.
		if (playlist == null || filePath == null || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field with one wrapping the playlist, so onDestroy sees it while the
		// status is SAVING and leaves it running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filePath);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filePath);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}

	private void broadcastPlaylistSaved(String filePath) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(PLAYLIST_SAVED);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(FILENAME, filePath);
		broadcastManager.sendBroadcast(sendIntent);
	}

	/**
	 * STATUS always carries the current status name; the file path and id are added only when
	 * known.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(ERROR);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(STATUS, status.name());
		if (filePath != null) {
			sendIntent.putExtra(FILENAME, filePath);
		}
		if (playlistId != null) {
			sendIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(sendIntent);
	}

	/**
	 * The field feeds broadcasts from this instance, while the SharedPreferences copy serves the
	 * static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(P_KEY_STATUS, status);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as setStatus
	 * returns.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(P_REFS_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL.equals(action)) {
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
