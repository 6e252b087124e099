/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. It also records a PlaylistStatus in private
 * SharedPreferences, so other components can poll it through the static getters. A load reads a
 * stored playlist with Playlist.PlaylistLoader, rejects it when older than an allowed age, and
 * publishes it in the static loadedPlaylist. An expand builds a new playlist from that one with
 * Playlist.PlaylistExpander and string-array resources, optionally saving it, and a save writes
 * loadedPlaylist to a file. Cancel intents are caught in onStartCommand on the main thread, before
 * queueing, so they can flag the loader or expander the worker is using.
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

public class Radio173891_PlaylistManager extends IntentService
{
   /**
    * PREFIX is built from this string, so every action and broadcast name in this class begins
    * with it.
    */
   public static String getActionPrefix()
   {
      return "com.ixlevan.lisbonradios.Radio173891.PlaylistManager.";
   }

   private static final String PREFIX = getActionPrefix();

   /**
    * Name of the private preferences file; in this class it holds only the KEY_STATUS entry.
    */
   private static final String PREFS_NAME = "com.ixlevan.lisbonradios.Radio173891.PlaylistManager";

   private static final String ACTION_LOAD = PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

   public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

   public static final String EXTRA_STATUS = "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS";
   public static final String EXTRA_FILENAME = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_PLAYLIST_ID = "com.ixlevan.lisbonradios.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   private static final String KEY_STATUS = "STATUS";

   /**
    * Set in onCreate, so it is ready before any intent reaches onHandleIntent; broadcasts sent
    * through it stay inside the app process.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Static so the playlist outlives a single service instance, which an IntentService stops once
    * its queue is empty, and so the static getters can reach it without a service reference.
    */
   private static Playlist loadedPlaylist;

   /**
    * These fields are volatile because the worker thread writes them and the main thread reads
    * them in onStartCommand and onDestroy.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set on the main thread by a cancel intent and read by the worker after a load finishes and
    * before an expand begins.
    */
   private volatile boolean cancelled;

   public Radio173891_PlaylistManager()
   {
      super("Radio173891_PlaylistManager");
   }

   /**
    * Reads the persisted status, giving UNKNOWN when the key is absent; valueOf needs the stored
    * string to match a constant name exactly.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (sp != null && sp.contains(KEY_STATUS))
      {
         status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static Playlist getCurrentPlaylist()
   {
      return loadedPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      // EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand
      // may end with a save.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = getStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default used
    * when the extra is absent.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio173891_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
         0l);


      return intent;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While saving, loader holds the save operation, so it is left alone and destroying the
      // service does not mark the save as cancelled; a running expander is cancelled in every
      // case.
      if (status != PlaylistStatus.SAVING && loader != null)
      {
         if (loader.isPending() || loader.isRunning())
         {
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
         }
      }
      if (expander != null)
      {
         if (expander.isPending() || expander.isRunning())
         {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // A null intent carries no action, so there is nothing to run.
      if (intent == null)
         return;
      final String action = intent.getAction();
   
      if (ACTION_LOAD.equals(action))
      {
         setStatus(PlaylistStatus.LOADING);
         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         // 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
         final long max_age_millisecs = intent
            .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
               86400000L);
   
         // A null or empty name cannot be loaded; the error broadcast goes out without a filename
         // extra when it is null.
         if (filename == null || "".equals(filename))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            sendErrorBroadcast(filename, null);
            return;
         }
   
         // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
         // playlist only in the FRESH case.
         Playlist playlist = loadPlaylist(filename, max_age_millisecs);
   
         // cancelled is set by user action (onStartCommand).
         // If not cancelled, send appropriate broadcast
            
         if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
         {
            // A cancel that arrived during the load wins even when a playlist came back; that
            // playlist is dropped and loadedPlaylist keeps its old value.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
         }
         else if (playlist != null)
         {
            if (playlist != null)
            {
               //Notify interested activities that load has finished
   
               Intent broadcastIntent = new Intent();

               broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

               // The new playlist is stored before the broadcast so receivers calling
               // getCurrentPlaylist see it.
               loadedPlaylist = playlist;

               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  playlist.id);
   
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         }
         else
         {
            //Loading failed - notify interested activities
            final Intent broadcastIntent = new Intent();
   
            // Receivers read EXTRA_STATUS to tell STALE, NOT_FOUND and ERROR_LOADING apart; if the
            // loader reported failure without throwing, status is still LOADING here.
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
   
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
   
            broadcastManager.sendBroadcast(broadcastIntent);
         }
      }
      else if (ACTION_EXPAND.equals(action))
      {
         setStatus(PlaylistStatus.EXPANDING);
   
         // Reads the shared playlist once so the whole expand works on the same source, even if
         // another component replaces loadedPlaylist meanwhile.
         Playlist srcPlaylist = loadedPlaylist;
         Playlist expandedPlaylist = null;
         if (srcPlaylist != null)
         {
            //Get id of current playlist, where we are
            //adding the new files.
            String playlistId = srcPlaylist.id;
   
            boolean savePlaylistAfterExpand = false;
   
            //Read args.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(
               EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(
               EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: an empty filename gives false, so no save happens; a null filename passes
            // the empty check, and if the extra is true savePlaylist then rejects it with
            // ERROR_SAVING.
            savePlaylistAfterExpand = !"".equals(filename)
               && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
   
            // Checking here lets a cancel that came in before this intent skip the resource reads
            // and the expand entirely.
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null, srcPlaylist.id);
               return;
            }
            else if (srcPlaylist != null)
            {
               // Get resources from app
               Resources r = getResources();
   
               if (r != null)
               {
                  //(Re)initialize the playlist expander
                  expander = new Playlist.PlaylistExpander(srcPlaylist
                     .id, srcPlaylist.name);
                  if (expander != null)
                  {
                     // The four arrays come from resource ids passed as extras; a missing extra
                     // gives id 0.
                     String[] files = r.getStringArray(filesResId);
                     String[] titles = r.getStringArray(titlesResId);
                     String[] descriptions = r
                        .getStringArray(descriptionsResId);
                     String[] trackTypes = r.getStringArray(trackTypesResId);
   
                     //Copy relevant information from the source playlist
                     expander.category = srcPlaylist.category;
                     expander.description = srcPlaylist.description;
   
                     // Category and description were set on the expander just above, before expand
                     // and build, so the result carries the source playlist's values; id and name
                     // came through the constructor.
                     expandedPlaylist = expander.expand(files, titles,
                        descriptions, trackTypes).build();
                  }
               }
            }
     
            // The expander's own flag decides cancellation here, since a cancel from the main
            // thread may land while expand is running.
            if (expander == null || !expander.isCancelled())
            {
               //Not cancelled - continue if we expanded the playlist.
               if (expandedPlaylist != null)
               {
                  //Expanding succeeded
                  setStatus(PlaylistStatus.EXPANDED);
   
                  // AudioService is told with the source playlist, before loadedPlaylist is
                  // replaced below.
                  AudioService.onPlaylistExpanded(srcPlaylist);
   
                  //Pass the new playlist to the BroadcastReceiver clients
                  //if present.
                  if (expandedPlaylist != null)
                  {
                     final Intent broadcastIntent = new Intent();
   
                     broadcastIntent
                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
   
                     //Make the expanded playlist the current one.
                     loadedPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                        expandedPlaylist.id);
   
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
   
                  // The save runs after the EXPANDED broadcast; status then moves to SAVING and on
                  // to SAVED or ERROR_SAVING, each with its own broadcast.
                  if (savePlaylistAfterExpand)
                  {
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  sendErrorBroadcast(null, playlistId);
               }
            }
            else
            {
               //Expanding was cancelled.
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendErrorBroadcast(null, playlistId);
            }
         }
         else
         {
            // With no current playlist there is nothing to expand, so neither filename nor
            // playlist id is sent.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, null);
         }
      }
      else if (ACTION_SAVE.equals(action))
      {
         setStatus(PlaylistStatus.SAVING);
         // Saves whatever playlist is current at this moment; a null one ends in ERROR_SAVING
         // inside savePlaylist.
         Playlist playlist = loadedPlaylist;
         String filename = intent.getStringExtra(EXTRA_FILENAME);
   
         savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
         // Handled in onStartCommand.
      }
   }

   /**
    * This runs on the main thread even while onHandleIntent is busy with an earlier intent on the
    * worker, which is why cancellation is handled here and not in the queue.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      //Run this before the base class
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if (loader != null)
            {
               loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }

            if (expander != null)
            {
               expander.cancel();
            }

            // The cancel intent still goes to the base class below, which queues it;
            // onHandleIntent then does nothing for it.
            stopSelf(); //Allow onStartCommand to finish, then stop this service.
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Creates a fresh loader in the field so a cancel can reach it, then returns the playlist only
    * when it is loaded and young enough, null otherwise.
    */
   private Playlist loadPlaylist(String filename, long max_age_millisecs)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader == null)
         return playlist;

      try
      {
         long startTime = System.currentTimeMillis();
         loader.load(this, filename);

         if (!(loader.isCancelled() || loader.isFailed()))
         {
            // Example: start 10,000, stored timestamp 4,000 and max age 5,000 give 6,000 > 5,000,
            // so STALE; a negative age, a timestamp later than now, is also treated as stale.
            long timeSinceExpandMillisecs = startTime - loader.timestamp;

            if (max_age_millisecs > 0 &&
               (timeSinceExpandMillisecs < 0 ||
                  timeSinceExpandMillisecs > max_age_millisecs))
            {
               //The stored playlist is older than allowed.

               setStatus(PlaylistStatus.STALE);

               return playlist;
            }
            else
               playlist = loader.getPlaylist(this);

            //Set new status
            setStatus(PlaylistStatus.FRESH);
            // AudioService learns of the playlist before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);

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

   private void savePlaylist(Playlist playlist, String filename)
   {
      // Without a playlist or a usable filename nothing is written, and the error broadcast
      // reports ERROR_SAVING.
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendErrorBroadcast(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field with one wrapping the playlist, so a cancel during the save
      // flags this saver; onDestroy skips it while status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
         return;

      try
      {
         //Save the playlist to local storage
         loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         sendSavedBroadcast(filename);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendErrorBroadcast(filename, null);
      }
   }

   /**
    * The field feeds EXTRA_STATUS in broadcasts, while the preferences copy serves getStatus in
    * other components.
    */
   private void setStatus(PlaylistStatus s)
   {
      status = s;
      saveStatus(KEY_STATUS, s);
   }

   private void saveStatus(String key, PlaylistStatus value)
   {
      SharedPreferences sp = getSharedPreferences(PREFS_NAME,
         Context.MODE_PRIVATE);
      if (sp == null)
         return;

      SharedPreferences.Editor e = sp.edit();
      if (e != null)
      {
         e.putString(key, value.name());
         // commit writes synchronously, so the preferences already hold the new status when the
         // broadcast that follows is delivered.
         e.commit();
      }
   }

   private void sendSavedBroadcast(String filename)
   {
      final Intent broadcastIntent = new Intent();

      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastIntent.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(broadcastIntent);
   }

   /**
    * Filename and playlist id are added only when non-null, so receivers must check which extras
    * are present; EXTRA_STATUS is always included.
    */
   private void sendErrorBroadcast(String filename, String playlistId)
   {
      final Intent broadcastIntent = new Intent();

      broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

      broadcastManager.sendBroadcast(broadcastIntent);
   }
}
