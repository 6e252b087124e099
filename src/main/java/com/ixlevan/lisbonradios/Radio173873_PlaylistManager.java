/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while CANCEL requests take effect at once in onStartCommand on the main thread. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so the static status helpers
 * can read it from any context even when the service is not running. Results go out as local
 * broadcasts. Loaded and expanded playlists are stored in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD or setCurrentPlaylist has to come before them. The loader and expander
 * are kept in volatile fields so the main thread can cancel work the worker thread is doing.
 */
package com.ixlevan.lisbonradios;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Radio173873_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all service instances and callers in the process: broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist write it, and the EXPAND and SAVE actions
	 * read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * In-memory copy of the last status passed to setStatus; onDestroy and the STATUS extra of the
	 * broadcasts read this copy rather than the stored one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; only ever set to
	 * true, so it stays set for every later intent this instance handles.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
    public Radio173873_PlaylistManager() {
        super("Radio173873_PlaylistManager");
    }

    /**
     * Creates an Intent that loads the given playlist file, with no maximum age.
     *
     * @see IntentService
     */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.action.LOAD", null, context,
                Radio173873_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, overriding the 24-hour
        // default (86400000 ms) that onHandleIntent uses when this extra is absent.
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

/**
     * Loads the playlist from the given file, unless the file is older than the
     * given maximum age (a maximum age of 0 or less means no limit).
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
			try {
				// The time is taken before load runs, so time spent loading does not count toward
				// the file's age.
				long dateNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: timestamp 1000, now 5000 and maxAgeMillis 3000 give an age of 4000,
					// which is over 3000, so the status becomes STALE and null is returned. A
					// negative age, from a timestamp later than now, is treated as stale too.
					long fileAge = dateNow - playlistLoader.timestamp;
					if(maxAgeMillis > 0 
							&& (fileAge < 0 || fileAge > maxAgeMillis)) {
    		   			//If the file's age exceeds maxAgeMillis, report it as stale.
    		   			setStatus(PlaylistStatus.STALE);
    		   		}
					else {
						// Only this branch returns a playlist; when the loader reports itself
						// cancelled or failed, nothing here changes the LOADING status the caller
						// set.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
    		   	}
			}
			catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
        return playlist;
	}
	
	/**
	 * Reads the name stored by saveStatus under the same preferences file and key. Mode 0 is
	 * MODE_PRIVATE. valueOf throws if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWpr) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		//Retrieve status from storage, in case PlaylistManager hasn't been active during the process.
		final SharedPreferences prefs = contextWpr.getSharedPreferences(
				"com.ixlevan.lisbonradios.Radio173873.PlaylistManager", 0);
    	if (prefs != null) {
     		if (prefs.contains("STATUS")) {
     			String statusVal = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
     			status = PlaylistStatus.valueOf(statusVal);
     		}
     	}
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.ixlevan.lisbonradios.Radio173873.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWpr) {
    	PlaylistStatus status = getStatus(contextWpr);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWpr) {
    	PlaylistStatus status = getStatus(contextWpr);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWpr) {
     	PlaylistStatus status = getStatus(contextWpr);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
    @Override
	public void onDestroy() {
    	// While saving, playlistLoader is the instance savePlaylist created, so it is left alone
    	// and only a pending or running load is cancelled.
    	if(status != PlaylistStatus.SAVING && playlistLoader != null
    			&& (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
    		playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    	}
    	if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}

	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.action.LOAD".equals(action)) {
            	// Stored before any work so that other components polling getStatus see LOADING
            	// while the file is read.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
            	long maxAgeMilliseconds = intent.getLongExtra(
            			"com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                	// Rechecks cancellation after loading, since a CANCEL may have arrived on the
                	// main thread while loadPlaylist ran.
                	if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                			&& (playlistExpander == null || !playlistExpander.isCancelled()) ) {
                		if(playlist != null) {
                			broadcastPlaylistLoaded(filename, playlist);
                		}
                		else {
                			// The STATUS extra tells receivers why nothing was loaded: STALE,
                			// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader reported
                			// failure without throwing.
                			broadcastPlaylistNotLoaded(filename);
                		}
                	}
                	else {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                }
                else {
            		// A missing or empty filename is reported as ERROR_LOADING; a null filename is
            		// left out of the error broadcast.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                }                
            }
            else if ("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist rootPlaylist = currentPlaylist;
            	Playlist playlist = null;
                if (rootPlaylist != null) {
                	final String rootPlaylistId = rootPlaylist.id;
                	int filesResId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", 0);
                	int titlesResId = intent.getIntExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", 0);
                	int descriptionsResId = intent.getIntExtra(
                			"com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId = intent.getIntExtra(
                			"com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                	// A null filename passes the emptiness test below, so saving may still be
                	// requested. savePlaylist then rejects the null and reports ERROR_SAVING.
                	String filename = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
                	boolean saveAfterExpanding = false;
                	if( !"".equals(filename) ) {
                		saveAfterExpanding = intent.getBooleanExtra(
                				"com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                	}
                	if(!cancelled) {
                    	if(rootPlaylist != null) {
                    		Resources res = getResources();
                    		if(res != null) {
                    			// Title, description, image and author are copied from the root
                    			// playlist, so the expanded playlist keeps its metadata. The four
                    			// resource ids say which string arrays supply the track files,
                    			// titles, descriptions and types.
                    			playlistExpander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.title);
                    			if(playlistExpander != null) {
                    				String[] filesArray = res.getStringArray(filesResId);
                    				String[] titlesArray = res.getStringArray(titlesResId);
                    				String[] descriptionsArray = res.getStringArray(descriptionsResId);
                    				String[] trackTypesArray = res.getStringArray(trackTypesResId);
                    				playlistExpander.description = rootPlaylist.description;
                    				playlistExpander.imageUrl = rootPlaylist.imageUrl;
                    				playlistExpander.author = rootPlaylist.author;
                    				playlist = playlistExpander.expand(
                    						filesArray, titlesArray, descriptionsArray, trackTypesArray)
                    						.build();
                    			}
                    		}
                    	}
                	}
                	else {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, rootPlaylistId);
                		return;
                	}
                	// The expander can be cancelled from onStartCommand or onDestroy while expand
                	// runs; a cancelled expansion is reported as an error even if a playlist was
                	// built.
                	if(playlistExpander != null && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, rootPlaylistId);
                	}
                	else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the root playlist, while the broadcast below makes
                		// the newly built playlist the currentPlaylist.
                		AudioService.onPlaylistExpanded(rootPlaylist);
                		if(playlist != null) {
                			broadcastPlaylistExpanded(playlist);
                		}
                		if(saveAfterExpanding) {
                			// The expanded playlist is saved, not the root. Its SAVED or
                			// ERROR_SAVING status replaces EXPANDED.
                			savePlaylist(playlist, filename);
                		}
                	}
                	else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, rootPlaylistId);
                	}
                }
                else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
                }
            }
            else if ("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist was last loaded, expanded or set; a null playlist ends
            	// in ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = 
            			intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME");
            	
            	savePlaylist(playlist, filename);
            }
            else if("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.action.CANCEL".equals(action)) {
            	//see onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	//Handle the cancel intent immediately instead of queuing it:
        if(intent!=null) {
        	String action = intent.getAction();
        	if("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.action.CANCEL".equals(action)) {
        		// These flags are read by the worker thread, so cancelling takes effect inside the
        		// intent being handled rather than after it.
        		cancelled = true;
            	if(playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            	}
            	if(playlistExpander != null) {
            		playlistExpander.cancel();
            	}
        		stopSelf();
        	}
        }
    	// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it when
    	// its turn comes.
    	return super.onStartCommand(intent, flags, startId);    	
    }

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader with a saving loader is why onDestroy checks for SAVING
			// before cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error path below, which every other case reaches: a
				// null playlist, a null or empty filename, or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * Persisting each change lets the static getStatus helpers see progress from other components.
	 * commit writes synchronously, which is acceptable because this runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get
			// the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;
		broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
		broadcastManager.sendBroadcast(broadcastIntent);	
	}
	

	/**
	 * A null filename or playlist id is left out, so receivers must treat either extra as
	 * optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);	
	}

	
	/**
	 * getStatus reads back the "STATUS" key from this same preferences file, storing the enum
	 * name.
	 */
	private void saveStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.ixlevan.lisbonradios.Radio173873.PlaylistManager", 0);
		if(prefs != null) {
	     	SharedPreferences.Editor editor = prefs.edit();
	     	if(editor != null) {
	     		editor.putString(statusKey, status.name());
	     		editor.commit();
	     	}
		}
	}

}
