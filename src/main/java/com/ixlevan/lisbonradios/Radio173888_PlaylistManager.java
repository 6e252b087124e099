/*
 * Runs playlist load, expand and save requests for one radio on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches by action: load reads a
 * file through a PlaylistLoader and can reject it as stale, expand builds a new playlist from four
 * string-array resources based on the shared currentPlaylist, and save writes currentPlaylist
 * through a PlaylistLoader. Progress is recorded as a PlaylistStatus both in the volatile status
 * field and in a private SharedPreferences file, so the static helpers can query it without a
 * service instance. Cancel arrives through onStartCommand on the main thread and flags the
 * worker's loader and expander, which the worker checks after its long steps.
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

public class Radio173888_PlaylistManager extends IntentService 
{
  private static final String RADIO_ID = "Radio173888";
  
  /**
   * Action and broadcast names embed RADIO_ID, so each radio's manager gets its own intents and
   * receivers for one radio ignore another's.
   */
  private static final String PREFIX = "com.ixlevan.lisbonradios." + RADIO_ID + ".PlaylistManager";
  
  private static final String ACTION_PREFIX = PREFIX + ".action.";
  
  // Extras are shared by all radios and carry no radio id
  private static final String EXTRA_PREFIX = "com.ixlevan.lisbonradios.PlaylistManager.extra.";
  
  public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
  
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  
  
  
  public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
  
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  
  
  public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
  
  public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
  
  
  
  public static final String BROADCAST_PREFIX = PREFIX + ".broadcast.";
  
  public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  
  public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  
  public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  
  public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  
  public static final String ERROR = BROADCAST_PREFIX + "ERROR";
  
  
  
  private static final String PREF_FILE = PREFIX;
  
  private static final String PREF_STATUS = "STATUS";
  
  
  /**
   * Static, so it outlives service instances; replaced after a successful load or expand or
   * through setCurrentPlaylist, and read as the input of expand and save.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy, on the main
   * thread, read it and mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  
  private volatile Playlist.PlaylistExpander playlistExpander;
  
  /**
   * Mirrors the persisted value; error and not-loaded broadcasts send its name, and onDestroy
   * reads it to leave a running save alone.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set only by a cancel intent and never cleared here, so once set, each later load or expand in
   * this instance ends as cancelled.
   */
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcaster;
  
  
  
  
  public Radio173888_PlaylistManager()
  {
    super("Radio173888_PlaylistManager");
  }
  
  
  
  
  /**
   * A max age of 0 turns the staleness check off, because loadPlaylist compares ages only when the
   * limit is above zero.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD,
        null, context, Radio173888_PlaylistManager.class);
    
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }
  
  
  /**
   * Returns null when the file is stale, missing or unreadable, or when load left the loader
   * cancelled or failed; the status field then says which. If the loader was left failed, status stays
   * LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    
    playlistLoader = new Playlist.PlaylistLoader();
    
    if (playlistLoader == null)
    {
      return null;
    }
    
    try
    {
      // Taken before load so that time spent reading the file does not count toward the playlist's
      // age.
      long now = System.currentTimeMillis();
      
      playlistLoader.load(this, filename);
      
      if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
      {
        long age = now - playlistLoader.timestamp;
        
        // With the one-day default of 86400000, a timestamp 90000000 ms old gives age 90000000,
        // which is over the limit and yields STALE; a timestamp in the future makes age negative
        // and is also treated as stale.
        if ((maxAgeMillisecs > 0) && ((age < 0L) || (age > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          playlist = playlistLoader.getPlaylist(this);
          
          setStatus(PlaylistStatus.FRESH);
          
          // AudioService learns of the playlist here, before onHandleIntent sends PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return playlist;
  }
  
  
  /**
   * Reads the status persisted by setStatus, returning UNKNOWN when none was ever stored.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    
    if ((pref != null) && pref.contains(PREF_STATUS))
    {
      String statusName = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      
      status = PlaylistStatus.valueOf(statusName);
    }
    
    return status;
  }
  
  
  public static String getActionPrefix()
  {
    // Action and broadcast names all start with this string, so a receiver can match every intent
    // of this radio's manager by prefix.
    return PREFIX + ".";
  }
  
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  
  
  /**
   * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
   * broadcast instead of being passed to the loader.
   */
  private void savePlaylist(Playlist playlistToSave, String filename)
  {
    if ((playlistToSave == null) || (filename == null) || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(filename, (String)null);
      
      return;
    }
    
    setStatus(PlaylistStatus.SAVING);
    
    // Replaces any load loader, so a cancel arriving during the save targets this save loader.
    playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
    
    if (playlistLoader == null)
    {
      return;
    }
    
    boolean success = true;
    
    try
    {
      playlistLoader.save(this, filename);

      // SAVED is set and broadcast only after save returns without an exception.
      setStatus(PlaylistStatus.SAVED);
      
      broadcastPlaylistSaved(filename);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      
      success = false;
    }
    
    if (!success)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      
      broadcastError(filename, (String)null);
    }
  }
  
  
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field and the stored value change together; commit writes synchronously, so the static
    // helpers see the new status once this returns.
    status = newStatus;
    
    putStatus(PREF_STATUS, newStatus);
  }
  
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    
    this.broadcaster.sendBroadcast(intent);
  }
  
  
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    
    if (pref == null)
    {
      return;
    }
    
    SharedPreferences.Editor editor = pref.edit();
    
    if (editor != null)
    {
      editor.putString(key, status.name());
      
      editor.commit();
    }
  }
  
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    
    intent.setAction(ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell failure from cancellation through this status name, e.g. ERROR_SAVING against
    // CANCELLED_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    this.broadcaster.sendBroadcast(intent);
  }
  
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  
  @Override
  public void onDestroy()
  {
    // A loader still pending or running is marked cancelled unless a save is in progress, so a
    // save is never interrupted by the service being destroyed.
    if ((status != PlaylistStatus.SAVING) && (this.playlistLoader != null) &&
        (this.playlistLoader.isRunning() || this.playlistLoader.isPending()))
    {
      
      this.playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    }
    if ((this.playlistExpander != null) &&
        (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
    {
      this.playlistExpander.cancel();
    }
    
    super.onDestroy();
  }
  
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true
      // from the start of the request.
      setStatus(PlaylistStatus.LOADING);
      
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      
      // Defaults to one day
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      
      if ((filename == null) || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        
        broadcastError(filename, (String)null);
        
        return;
      }
      
      Playlist playlist = loadPlaylist(filename, maxAge);
      
      // A loader marked cancelled by onStartCommand or onDestroy during load counts as superseded,
      // and the result is discarded even if a playlist was read.
      boolean superseded = (this.playlistLoader != null) && this.playlistLoader.isCancelled();
      
      boolean expanderSuperseded = (this.playlistExpander != null) && this.playlistExpander.isCancelled();
      
      if (this.cancelled || superseded || expanderSuperseded)
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        
        broadcastError(filename, (String)null);
        
        return;
      }
      
      // The not-loaded broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND,
      // ERROR_LOADING, or LOADING when the loader failed.
      if (playlist == null)
      {
        Intent failIntent = new Intent();
        
        failIntent.setAction(PLAYLIST_NOT_LOADED);
        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failIntent.putExtra(EXTRA_STATUS, status.name());
        failIntent.putExtra(EXTRA_FILENAME, filename);
        
        this.broadcaster.sendBroadcast(failIntent);
        
        return;
      }
      if (playlist != null)
      {
        Intent successIntent = new Intent();
        
        successIntent.setAction(PLAYLIST_LOADED);
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Assigned before broadcasting, so a receiver that calls getCurrentPlaylist on
        // PLAYLIST_LOADED gets the new playlist.
        currentPlaylist = playlist;
        
        successIntent.putExtra(EXTRA_FILENAME, filename);
        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        this.broadcaster.sendBroadcast(successIntent);
        
        return;
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      
      // Snapshot of the shared playlist, so the id and title used for the expander stay consistent
      // if currentPlaylist is replaced meanwhile.
      final Playlist tempPlaylist = currentPlaylist;
      
      if (tempPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        
        broadcastError((String)null, (String)null);
        
        return;
      }
      
      final String expandedFromPlaylistId = tempPlaylist.id;
      
      // Each resource id defaults to 0 when the extra is absent.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      
      // An empty filename turns saving off whatever the extra says; a missing filename with the
      // flag set reaches savePlaylist and ends as ERROR_SAVING.
      boolean saveAfter = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      
      Playlist playlist = null;
      
      if (this.cancelled)
      {
        // No playlist is produced, and the error checks below are skipped
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        
        broadcastError((String)null, tempPlaylist.id);
        
        return;
      }
      else
      {
        Resources resources = getResources();
        
        if (resources != null)
        {
          this.playlistExpander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
          
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            
            Playlist.PlaylistExpander expander = this.playlistExpander;
            
            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      
      // Checked after expand returns, so a cancel that arrived during expansion discards the
      // result and reports the source playlist's id.
      if ((this.playlistExpander != null) && this.playlistExpander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        
        broadcastError((String)null, expandedFromPlaylistId);
        
        return;
      }
      
      if (playlist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        
        
        // AudioService is passed the playlist that was expanded from, not the expanded result.
        AudioService.onPlaylistExpanded(tempPlaylist);
        

        
        if (playlist != null)
        {
          Intent successIntent = new Intent();
          
          successIntent.setAction(PLAYLIST_EXPANDED);
          successIntent.addCategory(Intent.CATEGORY_DEFAULT);
          
          // The expanded playlist becomes the shared current one, so a later save request writes
          // it.
          currentPlaylist = playlist;
          
          successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          
          this.broadcaster.sendBroadcast(successIntent);
        }
        
        // Saving happens on the same worker call after the expanded broadcast, so receivers see
        // PLAYLIST_EXPANDED before any PLAYLIST_SAVED.
        if (saveAfter)
        {
          savePlaylist(playlist, filename);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        
        broadcastError((String)null, expandedFromPlaylistId);
      }
    }
    
    
    else if (ACTION_SAVE.equals(action))
    {
      // savePlaylist sets SAVING again itself; setting it here first covers the time before that
      // call.
      setStatus(PlaylistStatus.SAVING);
      
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      
      savePlaylist(currentPlaylist, filename);
    }
    else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand
    }
  }
  
  
  
  
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while an earlier
    // request is still being handled on the worker.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      this.cancelled = true;
      
      if (null != this.playlistLoader)
        this.playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
      if (null != this.playlistExpander) {
        this.playlistExpander.cancel();
      }
      // The intent is still passed to super below, which queues it; onHandleIntent then ignores
      // the cancel action.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
