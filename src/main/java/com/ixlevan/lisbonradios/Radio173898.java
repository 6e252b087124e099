/*
 * Drives a radio playlist screen: it lists the station's tracks, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps the on-screen controls in step with
 * local broadcasts from those services. The playlist is loaded, expanded from resource arrays or
 * saved by starting Radio173898_PlaylistManager with intents; its broadcasts replace the playlist
 * field, which is then synced into the audio service. User actions arrive through button clicks,
 * list taps, the options menu and a per-row context menu, and most end as an intent sent to one of
 * the services. Setting a ringtone, notification or alarm sound walks through a write-settings
 * grant and a storage permission, carrying the chosen action and row in pendingRequestCode and
 * pendingRequestArg between callbacks. Track info is fetched by a background task while a progress
 * dialog is up, then shown in a dialog whose field values are kept in the saved instance state
 * across recreation.
 */
package com.ixlevan.lisbonradios;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements its three listener interfaces itself, so the PlaylistAdapter built in
 * refreshPlaylistView receives this activity as its item click and context-menu listener.
 */
public class Radio173898 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

  private static boolean enabled = true;
  /**
   * Shared by all instances of the screen; in this class it is used only by isParentReachable,
   * which asks it about the "material" parent style.
   */
  private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

  /**
   * Builds the long-press menu for one row. Each item added here stores the row position as its
   * item id and the action as its group id, which is exactly how onContextItemSelected decodes the
   * choice later. Sharing and the three sound options appear only when their flags allow them.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // An invalid position, or no playlist yet, leaves the menu completely empty.
    if ( (this.playlist != null) && (this.playlist.isValidIndex(position)) )
    {
      AudioItem item = this.playlist.getItem(position);
      // A null item at a valid index still gets a generic header plus the sound and share options,
      // but no track-info entry.
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else // playlist is not loaded
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // hasTelephony treats a missing telephony manager as present, so the ringtone entry is
      // hidden only on devices that report no phone type.
      if ((this.ringtoneEnabled) && (hasTelephony()))
        menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled)
        menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled)
        menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled)
        menu.add(MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Decodes a context-menu choice: the item id is the row position and the group id the action
   * code. A position of -1 means the item did not come from onCreateItemContextMenu and goes to
   * the superclass, as does any unknown group. Every handled case returns true, even when its own
   * guards skipped all work.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    Intent shareIntent = null;
    if (position != -1)
    {
      int i = item.getGroupId();
      switch (i)
      {
        case MENU_SHOW_TRACK_INFO:
          if (this.playlist != null)
          {
            AudioItem itemInfo = this.playlist.getItem(position);
            if (itemInfo != null)
            {
              // Remembered so that onPrepareDialog knows which track to look up when the progress
              // dialog is prepared.
              this.pendingTrack = itemInfo;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case MENU_SET_RINGTONE:
          if (ringtoneEnabled)
          {
            // On API 23 and later the write-settings grant comes first;
            // requestWriteSettingsPermission sends the user to the system screen and
            // onActivityResult resumes the flow through requestStoragePermissionThenApply with the
            // same code and row.
            if (canWriteSettings())
            {
              requestStoragePermissionThenApply(MENU_SET_RINGTONE, position);
            }
            else
            {
              requestWriteSettingsPermission(MENU_SET_RINGTONE, position);
            }
          }
          break;

        // Same two-step grant path as the ringtone case, carrying the notification code instead.
        case MENU_SET_NOTIFICATION:
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionThenApply(MENU_SET_NOTIFICATION, position);
            }
            else
            {
              requestWriteSettingsPermission(MENU_SET_NOTIFICATION, position);
            }
          }
          break;

        case MENU_SET_ALARM:
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              requestStoragePermissionThenApply(MENU_SET_ALARM, position);
            }
            else
            {
              requestWriteSettingsPermission(MENU_SET_ALARM, position);
            }
          }
          break;

        case MENU_SHARE_TRACK:
          if (shareEnabled)
          {
            if (playlist != null)
            {
              AudioItem currentItem = this.playlist.getItem(position);
              if (currentItem != null)
              {
                String message = buildListeningText(currentItem);
                // A zero-length message falls back to a listening-to line naming the current
                // station from StationNames.
                if (message.length() == 0)
                {
                  String stationName = StationNames.getName(
                    this, stationId);
                  message = getString(R.string.listening_to,
                    new Object[] { stationName });
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;

        // Downloads the track and has it played once stored. Live streams and items that are not
        // downloadable are skipped without any message.
        case MENU_DOWNLOAD_TRACK:
          if (this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(position);
            if ((currentItem != null) && (currentItem.isDownloadable()) &&
              (!currentItem.type.isLiveStream())) {
              // Each PendingIntent gets a fresh request code: with flags 0 an existing
              // PendingIntent for an equal intent and the same code is returned with its old
              // extras, so a fixed code could replay an earlier track index.
              int requestCode = RequestCodes.next();
              Playlist playlistRef = this.playlist;
              String title = currentItem.title;
              Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this,
                AudioService.class);
              intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
              // Player type 3 is the same value this screen assigns to audioService.playerType
              // when it hands over a playlist.
              intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
              if (playlistRef != null) {
                intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID",
                  playlistRef.id);
              }
              intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                Radio173898_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty())) {
                intent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
              }
              // The load intent for the saved playlist file is wrapped in its own service
              // PendingIntent and attached to the play intent as an extra.
              Intent loadIntent = Radio173898_PlaylistManager.createLoadIntent(this,
                "Radio173898_playlist.json");
              int loadRequestCode = RequestCodes.next();
              PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode,
                loadIntent, 0);
              intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                intent, 0);
              if (pendingIntent != null) {
                // With the cache service bound the download is requested directly; otherwise an
                // equivalent DOWNLOAD intent carries the source uri, autoplay set to true and the
                // play PendingIntent.
                if (this.audioCacheService != null) {
                  this.audioCacheService.download(currentItem.uri, false, true, pendingIntent);
                } else {
                  intent = new Intent(
                    "com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  intent.putExtra(
                    "com.ixlevan.lisbonradios.extra.FROM_URI",
                    currentItem.uri);
                  intent.putExtra(
                    "com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                  intent.putExtra(
                    "com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT",
                    pendingIntent);
                  startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Queues the track in the cache without playing it; the unbound path sends AUTOPLAY false
        // and no play intent at all.
        case MENU_CACHE_TRACK:
          if (this.playlist != null)
          {
            AudioItem itemToCache = this.playlist.getItem(position);
            if ( (itemToCache != null) && (itemToCache.isDownloadable()) && (!itemToCache.type.isLiveStream()) )
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.requestDownload(itemToCache.uri);
              }
              else
              {
                Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                String uri = itemToCache.uri;
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;
        case MENU_CANCEL_CACHE:
          // Cancelling needs a bound cache service; there is no intent fallback, so this choice
          // does nothing while the service is unbound.
          if ( (this.playlist != null) && (this.audioCacheService != null) )
          {
            AudioItem cancelItem = this.playlist.getItem(position);
            if (cancelItem != null)
            {
              this.audioCacheService.cancelDownload(cancelItem.uri);
            }
          }
          break;
        // Deletes the cached copy, directly when the cache service is bound or through a DELETE
        // intent when it is not.
        case MENU_DELETE_CACHED:
          if (this.playlist != null)
          {
            AudioItem deleteItem = this.playlist.getItem(position);
            if (deleteItem != null)
            {
              if (this.audioCacheService != null)
              {
                this.audioCacheService.deleteCached(deleteItem.uri);
              }
              else
              {
                Intent deleteIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                String deleteUri = deleteItem.uri;
                deleteIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", deleteUri);
                startService(deleteIntent);
              }
            }
          }
          break;
        case MENU_PAUSE_TRACK:
          if (this.audioService != null)
          {
            // Only the row the service is currently on, within this same logical playlist, can be
            // paused from its menu; other rows are ignored.
            boolean pauseAllowed = (playlist != null) &&
              (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
              (this.playlist.isCurrentIndex(position));
            if (pauseAllowed)
            {
              this.audioService.playerType = 3;
              this.audioService.setPaused(false);
              Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;
        // Play and queue share one path: both start the chosen row immediately through playTrack.
        case MENU_PLAY_TRACK:
        case MENU_QUEUE_TRACK:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Resetting the row the service is playing restarts the player and zeroes its stored
        // progress; any other row only has its cached progress zeroed, which needs the cache
        // service. Example: choosing row 2 while the service plays row 5 of this playlist takes
        // the second branch.
        case MENU_RESET_TRACK:
          boolean changed = false;
          if ( (this.audioService != null) && (this.playlist != null) )
          {
            boolean resetAllowed = (this.playlist.isSamePlaylist(
                this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position));
            if (resetAllowed)
            {
              this.audioService.playerType = 3;
              this.audioService.setPaused(false);
              this.audioService.reset();
              if (this.audioCacheService != null)
              {
                String resetUrl = this.playlist.getItemKey(position);
                this.audioCacheService.setItemProgress(resetUrl, 0);
              }
              changed = true;
            }
            else if (this.audioCacheService != null)
            {
              String resetUrl2 = this.playlist.getItemKey(position);
              this.audioCacheService.setItemProgress(resetUrl2, 0);
              changed = true;
            }
            // The list is rebound only when something was actually reset.
            if (changed)
            {
              RecyclerView.Adapter recyclerAdapter = this.recyclerView
                .getAdapter();
              if (recyclerAdapter != null)
                recyclerAdapter.notifyDataSetChanged();
            }
          }
          break;
        // Stopping is limited the same way as pausing: only the service's current row of this same
        // playlist.
        case MENU_STOP_TRACK:
          if (this.audioService != null)
          {
            boolean stopAllowed = (playlist != null) &&
              (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) &&
              (this.playlist.isCurrentIndex(position));
            if (stopAllowed)
            {
              this.audioService.playerType = 3;
              this.audioService.setPaused(false);
              Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
    }
    else
    {
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Compares against the MEDIA_MOUNTED state string, so read-only or missing media both count as
   * not mounted.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Receives the return from the system write-settings screen. If the grant is now held and an
   * action is pending, the flow moves on to the storage permission; without the grant the pending
   * action is dropped. The superclass still sees every result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_WRITE_SETTINGS:

        if (canWriteSettings())
        {
          if ( (this.pendingRequestCode != -1) && (this.pendingRequestArg != -1) )
          {
            requestStoragePermissionThenApply(this.pendingRequestCode, this.pendingRequestArg);
          }
        }
        else
        {
          this.pendingRequestCode = -1;
          this.pendingRequestArg = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }


  /**
   * Second step of the sound-setting flow. The action and row are stored first because the
   * rationale dialog and the system permission prompt answer later in other callbacks. The menu
   * code (1, 2 or 3) doubles as the permission request code that onRequestPermissionsResult
   * switches on.
   */
  private void requestStoragePermissionThenApply(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestArg = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
      PackageManager.PERMISSION_GRANTED)
    {
      // When Android asks for a rationale, the user first confirms in a dialog; OK (-1,
      // BUTTON_POSITIVE) requests the permission, while Cancel or any other button, or cancelling
      // the dialog, clears the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case -2:
                default:
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
                  break;
                case -1:
                  ActivityCompat.requestPermissions(Radio173898.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
              }
            }
          }
          , new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingRequestArg = -1;
            }
          });
      }
      else
      {
        // No rationale needed, so the system prompt is shown directly with the menu code as
        // request code.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    }
    else
    {
      // Permission already held: the action is applied at once, mapping menu codes 1, 2 and 3 to
      // sound types 1, 2 and 4, and the pending state is cleared.
      switch (requestCode)
      {
        case MENU_SET_RINGTONE:
          setAsRingtone(position, 1);
          break;
        case MENU_SET_NOTIFICATION:
          setAsRingtone(position, 2);
          break;
        case MENU_SET_ALARM:
          setAsRingtone(position, 4);
          break;
      }
      this.pendingRequestCode = -1;
      this.pendingRequestArg = -1;
    }
  }

  /**
   * Finishes the storage-permission step. Request codes 1, 2 and 3 are the menu codes and map to
   * sound types 1, 2 and 4 for the row saved in pendingRequestArg; a denial or an empty result
   * array does nothing. Pending state is cleared for every code, including ones passed on to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ( (grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        {
          setAsRingtone(this.pendingRequestArg, 1);
        }
        break;
      case 2:
        if ( (grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        {
          setAsRingtone(this.pendingRequestArg, 2);
        }
        break;
      case 3:
        if ( (grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        {
          setAsRingtone(this.pendingRequestArg, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.pendingRequestCode = -1;
    this.pendingRequestArg = -1;
  }

  /**
   * One listener serves both buttons, so callers tell OK from Cancel by the which argument;
   * dismissing by back or an outside tap goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * First step of the sound-setting flow on devices that require the write-settings grant. OK
   * opens the system screen for this package with request code 50, answered in onActivityResult;
   * every other outcome clears the pending action.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestArg = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case -1:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          default:
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            break;
          case -2:
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            break;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    });
  }

  /**
   * Update dialog box with new information on audio track.
   *
   * @param title           Title
   * @param artist          Artist string
   * @param album           Album string
   * @param year            Year string
   * @param shoutcastDetail Shoutcast transport info, if it exists
   * @param description     Track description
   */
  private void updateTrackInfoDialog(String title, String artist, String album, String year, String shoutcastDetail, String description)
  {
    // Does nothing until onCreateDialog has inflated the info layout. For each section a non-empty
    // value shows its heading, divider line and text; a null or empty value hides all three with
    // GONE so no blank space remains.
    if (trackInfoView != null)
    {
      // Title
      TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleTextView != null)
      {
        // An empty title falls back to the no-title text rather than hiding the row, so the title
        // line always shows something.
        if ( (title != null) && (title.length() > 0) )
        {
          titleTextView.setText(title);
        }
        else
        {
          titleTextView.setText(getString(R.string.track_has_no_title));
        }
      }
      // Artist
      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
      if ( (artist != null) && (artist.length() > 0) )
      {
        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
        if (artistTextView != null)
        {
          artistTextView.setText(artist);
          artistTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
        if (artistLine != null) artistLine.setVisibility(View.GONE);
        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
      }
      // Album
      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
      if ( (album != null) && (album.length() > 0) )
      {
        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
        if (albumTextView != null)
        {
          albumTextView.setText(album);
          albumTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
        if (albumLine != null) albumLine.setVisibility(View.GONE);
        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
      }
      // Year
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
      if ( (year != null) && (year.length() > 0) )
      {
        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
        if (yearTextView != null)
        {
          yearTextView.setText(year);
          yearTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
        if (yearLine != null) yearLine.setVisibility(View.GONE);
        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
      }
      // Shoutcast
      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
      if ( (shoutcastDetail != null) && (shoutcastDetail.length() > 0) )
      {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastTextView != null)
        {
          shoutcastTextView.setText(shoutcastDetail);
          shoutcastTextView.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
      }
      // Description
      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
      if ( (description != null) && (description.length() > 0) )
      {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionTextView != null)
        {
          descriptionTextView.setText(description);
          descriptionTextView.setVisibility(View.VISIBLE);

          // restore scroll
          final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scroll != null)
          {
            // Posted so the scroll runs after the new text has been laid out; scrolling straight
            // away could be limited by the old content height.
            scroll.post(new Runnable()
            {
              @Override
              public void run()
              {
                scroll.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Inflates the options menu and trims it. Share is forced into the action bar (showAsAction 2,
   * SHOW_AS_ACTION_ALWAYS) or removed. The refresh item is kept only when needRefreshAction is
   * set, and a refresh spinner requested before the menu existed is started here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareVisible)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(2);
        if (item != null)
        {
          item.setShowAsAction(2);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      // startRefreshSpinner sets progressAfterReady when it ran with no menu item yet; this is
      // where that deferred start is carried out.
      if (this.progressAfterReady)
      {
        startRefreshSpinner();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Handles menu choices; repeat items need a playlist while shuffle items do not. Unhandled
   * items, including the shuffle choices which leave handled false, go on to the superclass as
   * well.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // The list scroll is saved first so refreshPlaylistView can return to the same row once the
      // re-expanded playlist arrives.
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Marked handled even when no service is bound and nothing was sent.
      case R.id.stop:
        if (this.audioService != null)
        {
          Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
     // Always answers with the no-current-track toast; no scrolling happens.
     case R.id.goto_current_track:
       Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
       handled = true;
       break;
      // The share text prefers the service's now-playing text plus the current item's url while
      // the service is active, then the playlist's current item, and finally the station name.
      case R.id.share:
        String sharing = "";
        if ( (this.audioService != null) && (this.audioService.isActive()) )
        {
          String listeningTo = this.audioService.getNowPlayingText();
          // The no-track placeholder is not shared, so in that case only the item's url may remain
          // in the text.
          if ( (listeningTo != null) && (listeningTo.length() > 0) &&
            (!listeningTo.equals(getString(R.string.no_track))) )
          {
            sharing = getString(R.string.listening_to, new Object[] { listeningTo });
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ( (currentItem != null) && (currentItem.hasUrl()) )
          {
            if (sharing.length() > 0) sharing = sharing + " ";
            sharing = sharing + currentItem.uri;
          }
        }
        else if ( (this.playlist != null) && (this.playlist.getCurrentIndex() != -1) )
        {
          sharing = buildListeningText(this.playlist.getCurrentItem());
        }
        if (sharing.length() == 0)
        {
          String stationName = StationNames.getName(this, this.stationId);
          sharing = getString(R.string.listening_to, new Object[] { stationName });
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", sharing);
        startActivity(intent);
        handled = true;
        break;
    }
    if (!handled) handled = super.onOptionsItemSelected(item);
    return handled;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  /**
   * Rebuilds the playlist from the station's resource arrays inside the manager service. A
   * skeleton playlist is put into the manager's static slot before the service starts, the intent
   * asks for a save after expanding, and the result returns as a PLAYLIST_EXPANDED broadcast for
   * PlaylistManagerReceiver.
   */
  void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173898_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio173898/radio_playlist_28";
    expander.loadMode = Playlist.LoadMode.AUTOMATIC;
    expander.shuffleMode = getPlaybackOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio173898_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173898_track_files);
    expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173898_track_titles);
    expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173898_track_descriptions);
    expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173898_track_types);
    expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173898_playlist.json");
    expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // Starts the spinner now or defers it; PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
    // it again.
    startRefreshSpinner();
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxAgeMillis as MAX_AGE_MILLISECS;
   * callers use one day (86,400,000 ms) or 0. The answer arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.action.LOAD", null, this, Radio173898_PlaylistManager.class);
    loadIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173898_playlist.json");
    loadIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Saves the list scroll and playback position whenever the screen leaves the foreground, and
   * clears the configuration-change flag set in onRetainCustomNonConfigurationInstance.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();
    this.configChanging = false;
  }

  /**
   * Runs each time a managed dialog is about to show. The info dialog is refilled from the stored
   * fields, so its contents survive recreation. The progress dialog starts a background lookup for
   * pendingTrack, whose result comes back through Radio173898StreamInfoListener or
   * Radio173898TagInfoCallback.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        if ( (this.showingTrackInfo) && (trackInfoView != null) )
        {
          String title = this.trackInfoTitle;
          String artist = this.trackInfoArtist;
          String album = this.trackInfoAlbum;
          String year = this.trackInfoYear;
          String shoutcast = this.trackInfoShoutcast;
          String description = this.trackInfoDescription;
          updateTrackInfoDialog(title, artist, album, year, shoutcast, description);
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        if (this.pendingTrack != null)
        {
          final AudioItem item = this.pendingTrack;
          // Live streams are queried with StreamInfoTask unless their url equals lastRejectedHtml;
          // a rejected url gets empty info at once, which shows just the item's own title and
          // description.
          if (item.type.isLiveStream())
          {
            if (isNewHtml(item.uri))
            {
              this.pendingTrack = item;
              StreamInfoTask streamTask = new StreamInfoTask(new Radio173898StreamInfoListener(this, item));
              this.currentLoadTask = streamTask;
              streamTask.execute(new String[] { item.uri });
            }
            else
            {
              showTrackInfo(item, TrackInfo2.empty());
            }
          }
          else
          {
            this.pendingTrack = item;
            final AudioItem itemToGetInfoFor = item;
            final InfoCallback listener = new Radio173898TagInfoCallback(this, itemToGetInfoFor);
            // Bundled assets are opened through the asset manager, prefixed by the playlist folder
            // when one is set; example: folder "a" and uri "x.mp3" open "a/x.mp3".
            if (itemToGetInfoFor.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              this.currentLoadTask = assetTask;
              try
              {
                String filename = itemToGetInfoFor.uri;
                String folder = (this.playlist != null) ? this.playlist.folder : null;
                if ( (folder != null) && (!"".equals(folder)) )
                {
                  filename = folder + "/" + filename;
                }
                // openFd fails for compressed assets, and any such failure lands in the
                // IOException branch below.
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
              }
              catch (IOException e)
              {
                // If the asset cannot be opened, lookup state is cleared and the item's own info is
                // posted, so the progress dialog still gets replaced.
                e.printStackTrace();
                this.currentLoadTask = null;
                this.pendingTrack = null;
                if (this.handler != null)
                {
                  this.handler.post(new Radio173898AssetInfoFailedRunnable(this, itemToGetInfoFor));
                }
              }
            }
            else
            {
              // Every other non-stream item is treated as a file path and read by FileInfoTask.
              String path = itemToGetInfoFor.uri;
              FileInfoTask fileTask = new FileInfoTask(listener);
              this.currentLoadTask = fileTask;
              fileTask.execute(new String[] { path });
            }
          }
        }
        else
        {
          // With no track to look up, Radio173898NoTrackInfoRunnable is posted to the handler and
          // runs only after this prepare call returns.
          if (this.handler != null)
          {
            this.handler.post(new Radio173898NoTrackInfoRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * True for any non-null url other than lastRejectedHtml; a null url is never considered new.
   */
  boolean isNewHtml(final String newUrl)
  {
    return (newUrl != null) && (!newUrl.equals(this.lastRejectedHtml));
  }

  /**
   * Ends a lookup. Load state is cleared at once, but the dialog work is posted to the handler so
   * it runs on that handler's thread after the current callback: the progress dialog is removed,
   * the fields are filled, scroll goes back to the top and the info dialog opens.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    this.currentLoadTask = null;
    this.pendingTrack = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the fields onPrepareDialog passes to updateTrackInfoDialog; artist, album and year are
   * always cleared, so those sections stay hidden. With stream info (anything but
   * TrackInfo2.empty(), compared by reference) a song title is appended after a blank line, e.g.
   * "Station" and "Song" give "Station", empty line, "Song"; the stream section lists status,
   * listeners, peak, maximum and bitrate on five lines.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 info)
  {
    String shoutcast;
    if ( (info != null) && (info != TrackInfo2.empty()) )
    {
      String newLine = System.getProperty("line.separator");
      this.trackInfoTitle = info.getSongTitle().length() > 0
        ? item.title + newLine + newLine + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline)).append(newLine)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
        .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(info.peakListeners))).append(newLine)
        .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(info.maxListeners))).append(newLine)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    // The description always comes from the item itself, so it shows even without any stream info.
    this.trackInfoDescription = item.description;
  }

  /**
   * True only when the cache service is bound, the name is non-empty and the file at the service's
   * path for that name exists on disk.
   */
  private boolean cacheFileExists(String path)
  {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
      && new File(this.audioCacheService.getItemPath(path)).exists();
  }

  // Moves the service over to the new playlist, keeping the track it is on selected.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a bound service or a new playlist.
    if ( (this.audioService != null) && (newPlaylist != null) )
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service holds a different object than this screen's playlist, its current track
        // is carried over, but only if both are the same logical playlist; otherwise the method
        // returns before handing anything to the service.
        if (!servicePlaylist.equals(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int updateServiceIndex = servicePlaylist.getCurrentIndex();
          // The service playlist's index is trusted only if it still points at the item the
          // service is playing; otherwise that item is searched in the new list, by equality first
          // and then by uri, where -1 means not found.
          if ( (updateServiceIndex == -1) ||
              (!AudioItem.areSame(servicePlaylist.getItem(updateServiceIndex),
                  this.audioService.getCurrentItem())) )
          {
            AudioItem serviceItem = this.audioService.getCurrentItem();
            if (serviceItem != null)
            {
              updateServiceIndex = newPlaylist.indexOf(serviceItem);
              if (updateServiceIndex == -1)
              {
                updateServiceIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            }
            else
            {
              updateServiceIndex = -1;
            }
          }
          // An invalid index, such as -1 from a failed search, leaves the new playlist's own
          // current index unchanged.
          if (newPlaylist.isValidIndex(updateServiceIndex))
          {
            newPlaylist.setCurrentIndex(updateServiceIndex);
          }
        }
        // The playback state is copied so the list reflects the service; when the service had no
        // playlist at all, it simply receives the new one.
        newPlaylist.playbackState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
    }
  }

  /**
   * Updates the controls from AudioService broadcasts. Anything arriving while the service plays a
   * different playlist is dropped, so these controls follow only this screen's own playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) return;
      if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
        intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
        // valueOf throws for a missing or unknown name, so the service must send an exact
        // PlaybackState name in STATE.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // Preparing shows the now-playing text, switches to the pause button and zeroes the seek
          // bar and time.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            startProgressBlinker();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Playing:
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            startProgressBlinker();
            break;
          // Paused calls stopProgressBlinker, which starts the blink on the time text; Preparing,
          // Playing and Stopped call startProgressBlinker, which ends it and leaves the time
          // visible.
          case Paused:
            updatePlayPauseButtons(false);
            stopProgressBlinker();
        	break;
          // After a stop, a non-null title other than the no-track placeholder is blanked.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            startProgressBlinker();
            if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track))) )
            {
              setTrackTitle("");
            }
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position updates move the seek bar when it exists; the time text is set either way.
        if (seekBar != null)
        {
          int seekPosition = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else
        {
          int seekPosition = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Empty text becomes the no-track placeholder. While the service is stopped, incoming text
        // is replaced by an empty string unless the screen already shows that placeholder or no
        // title.
        String text = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
        if ( (text == null) || (text.length() == 0) )
        {
          text = getString(R.string.no_track);
        }
        else
        {
          if ( (audioService != null) && (audioService.getState() ==
              AudioService.PlaybackState.Stopped) )
          {
            if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track))) )
            {
              text = "";
            }
          }
        }
        setTrackTitle(text);
      }
      else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Applies results from Radio173898_PlaylistManager. Both success paths read the playlist from
   * the manager's static slot, force repeat OFF, reapply the stored shuffle order, sync the
   * service and redraw the list.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the field is replaced, so it compares the service against the previous
        // playlist: true when the service has none or is on the same one.
        boolean playingCurrent = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        Playlist loaded = Radio173898_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // A freshly loaded playlist is saved straight back through the manager, which also puts
          // this object into the manager's static slot again.
          savePlaylist();
          // If the service was on this screen's playlist, it is moved to the new object so both
          // share the same instance.
          if (playingCurrent)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlayingUi();
          if ( (audioService != null) && (isPlayingCurrentPlaylist()) &&
            (audioService.getState() == AudioService.PlaybackState.Paused) )
          {
            stopProgressBlinker();
          }
        }
      }
      else if ("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved copy exists, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean playingCurrent = audioService != null &&
          (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
        Playlist expanded = Radio173898_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (playingCurrent)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Stopped even when the manager returned no playlist.
        stopRefreshSpinner();
      }
      else if ("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusStr = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // STATUS must hold a PlaylistStatus name. Only ERROR_EXPANDING has an effect.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles cache records with files on disk and with current playback, off the UI thread. The
   * host field must be set before execute, since it is read without a check. It returns whether
   * any record changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * The activity whose playlist and services are read from the background thread.
     */
    Radio173898 host;

    @Override
    protected Boolean doInBackground(Void[] params)
    {
      boolean changed = false;
      Playlist hostPlaylist = this.host.playlist;
      if ( (hostPlaylist != null) && (this.host.audioCacheService != null) )
      {
        // wifiOnly holds NetworkUtils.isStorageReady(); a cached flag is kept, or restored, only
        // when it is true and the cache file exists.
        boolean wifiOnly = NetworkUtils.isStorageReady();
        boolean downloadEnabled = NetworkUtils.isDownloadAllowed();
        if (this.host.audioService != null)
        {
          boolean playingCurrentPlaylist = this.host.playlist.isSamePlaylist(this.host.audioService.getPlaylist());
          // When the service is on another playlist, AudioItem.empty() is compared instead, so no
          // row counts as the current track.
          AudioItem currentItem = playingCurrentPlaylist ? this.host.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.host.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); ++i)
          {
            AudioItem item = this.host.playlist.getItem(i);
            if ((item != null))
            {
              String url = item.uri;
              boolean isCurrentTrack = item.isSameAs(currentItem);
              if ((this.host.audioCacheService.isTracked(url)))
              {
                CacheItem cacheItem = this.host.audioCacheService.getCacheItem(url);
                // A record flagged cached loses the flag when its file is missing; an unflagged
                // DOWNLOADED record gains the flag if the file exists, or drops to NONE if not.
                if (cacheItem.cached)
                {
                  if (!(wifiOnly && this.host.cacheFileExists(cacheItem.fileName)))
                  {
                    this.host.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else
                {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (wifiOnly && this.host.cacheFileExists(cacheItem.fileName))
                    {
                      this.host.audioCacheService.setItemFlag(url, true);
                    }
                    else
                    {
                      this.host.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
                CacheItem.CacheState state = cacheItem.state;
                // QUEUED downloads are requested again when downloads are allowed; rows marked
                // PLAYING or STREAMING that are not the service's current track are set to
                // STOPPED.
                if ( (downloadEnabled) && (state == CacheItem.CacheState.QUEUED) )
                {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                  {
                    this.host.audioCacheService.requestDownload(item.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                  ((!playingCurrentPlaylist) || (!isCurrentTrack)))
                {
                  this.host.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row's state follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused, and untouched otherwise.
              if ((playingCurrentPlaylist) && (isCurrentTrack))
              {
                if (this.host.audioService.isPlaying())
                {
                  if (this.host.audioService.isStreaming())
                  {
                    this.host.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    this.host.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (this.host.audioService.isPaused())
                {
                  this.host.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the audio service only the file checks run; playback states are left alone.
          int count = this.host.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); ++i)
          {
            AudioItem item = this.host.playlist.getItem(i);
            if ((item != null))
            {
              String url = item.uri;
              if ((this.host.audioCacheService.isTracked(url)))
              {
                CacheItem cacheItem = this.host.audioCacheService.getCacheItem(url);
                if (cacheItem.cached)
                {
                  if (!(wifiOnly && this.host.cacheFileExists(cacheItem.fileName)))
                  {
                    this.host.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else
                {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                  {
                    if (wifiOnly && this.host.cacheFileExists(cacheItem.fileName))
                    {
                      this.host.audioCacheService.setItemFlag(url, true);
                    }
                    else
                    {
                      this.host.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      else if (this.host.playlist != null)
      {
        AudioCacheService service = this.host.audioCacheService;
      }
      return changed;
    }

    /**
     * Skipped after a cancel; onStop cancels this task with interruption.
     */
    @Override
    protected void onPostExecute(Boolean changed)
    {
      if ( (!isCancelled()) && (changed) && (this.host.recyclerView != null) )
      {
        RecyclerView.Adapter adapter = this.host.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }


  @Override
  public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
	return helper.isParentReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio173898_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the track-info state so a lookup or an open info dialog survives recreation: the pending
   * track, the last rejected stream url, the field values and the dialog's scroll offset read from
   * the live view. Refresh flags and the shown title are saved too, and onCreate reads each key
   * back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrack != null)
    {
      outState.putParcelable("GettingTrackInfo", this.pendingTrack);
    }
    outState.putString("LastBad7Html", this.lastRejectedHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ( (this.showingTrackInfo) && (this.trackInfoView != null) )
    {
      View scroll = this.trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null)
      {
        this.trackInfoScrollY = scroll.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressAfterReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Flags a configuration change in progress; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }


  /**
   * Builds the share line for an item. With a title, bracketed details follow in artist, album,
   * year order joined by commas, then the url after a space when the item has one. Example: title
   * "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)" plus the url. Without
   * a title only the uri is used, and the result is always wrapped in the listening_to string,
   * even for a null item.
   */
  private String buildListeningText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ( (title != null) && (title.length() > 0) )
      {
        text = title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ( (hasArtist) || (hasAlbum) || (hasYear) )
        {
          text = text + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum)
            {
              text = text + ", " + album;
            }
            if (hasYear)
            {
              text = text + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            text = text + album;
            if (hasYear)
            {
              text = text + ", " + year;
            }
          }
          else if (hasYear)
          {
            text = text + year;
          }
          text = text + ")";
        }
        if (item.hasUrl())
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + item.uri;
        }
      }
      else if ( (item.uri != null) && (item.uri.length() > 0) )
      {
        text = item.uri;
      }
    }
    text = getString(R.string.listening_to, new Object[] { text });
    return text;
  }

  /**
   * Reuses one Toast so a new status message replaces the one on screen instead of queueing behind
   * it; null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ( (message != null) && (message.length() > 0) )
    {
      if (this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * A background of -1 means no colour was supplied: the controls keep their background, and the
   * text colour comes from applyColorTheme's theme lookup when textColor is also -1.
   */
  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor)
  {
    if (bgColor != -1)
    {
      this.controlsColor = bgColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(this.controlsColor);
    }
    applyColorTheme(textColor);
  }

  /**
   * A text colour of -1 picks the toolbar theme's text colour, keeping the current value when the
   * theme attribute does not resolve. The accent starts as the text colour and becomes the theme's
   * secondary colour when the theme resolves. SRC_IN tinting keeps each icon's shape and replaces
   * its colour.
   */
  private void applyColorTheme(int textColor)
  {
    if (textColor == -1)
    {
      int titleThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (titleThemeId != 0)
      {
        this.textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, titleThemeId));
      }
    }
    else
    {
      this.textColor = textColor;
    }
    this.accentColor = this.textColor;
    int titleThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (titleThemeId != 0)
    {
      this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, titleThemeId), this.textColor);
    }
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) title.setTextColor(this.textColor);
    TextView time = (TextView)findViewById(R.id.time_current);
    if (time != null) time.setTextColor(this.textColor);
    ImageView stop = (ImageView)findViewById(R.id.stop);
    if (stop != null) stop.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;


  /**
   * False only when a telephony manager exists and reports phone type 0 (PHONE_TYPE_NONE); a
   * missing manager counts as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  /**
   * Hands the row's item to SetRingtoneService together with the playlist folder and the sound
   * type (1 ringtone, 2 notification, 4 alarm). A toast refuses the request when external storage
   * is not mounted, there is no playlist, the row is invalid, the item is a live stream, or a
   * ringtone is requested on a device without telephony.
   */
  private void setAsRingtone(int index, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
          }
          else if ( (!hasTelephony()) && (ringtoneType == 1) )
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG)
        .show();
    }
  }

  /**
   * Any type other than 1, 2 or 4 throws IllegalArgumentException, so callers must pass one of
   * those three values.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType)
    {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      case 4:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * Menu codes serve as context-menu group ids and, for the three sound options, also as
   * permission request codes and pendingRequestCode values.
   */
  private static final int MENU_SET_RINGTONE = 1;
  private static final int MENU_SET_NOTIFICATION = 2;
  private static final int MENU_SET_ALARM = 3;
  private static final int MENU_SHARE_TRACK = 4;

  private static final int MENU_PLAY_TRACK = 14;
  private static final int MENU_QUEUE_TRACK = 15;
  private static final int MENU_PAUSE_TRACK = 16;
  private static final int MENU_STOP_TRACK = 17;
  private static final int MENU_RESET_TRACK = 18;
  private static final int MENU_SHOW_TRACK_INFO = 6;

  private static final int MENU_DOWNLOAD_TRACK = 11;
  private static final int MENU_CACHE_TRACK = 12;
  private static final int MENU_CANCEL_CACHE = 13;
  private static final int MENU_DELETE_CACHED = 19;

  /**
   * Ids of the managed dialogs built in onCreateDialog and refreshed in onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  private static final String EVENT_TYPE_PREFIX = "Radio";
  private static final String EVENT_TYPE_LOWER_CASE_SUFFIX = "_event";

  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView titleView;
  private TextView currentTimeView;

  private Toast toast = null;

  /**
   * -1 means no sound-setting action is pending; the two fields are set together and cleared
   * together.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestArg = -1;

  /**
   * Set when a bind is requested in onStart or playTrack; onStart skips binding while it is set,
   * and onStop clears it only after an unbind.
   */
  private boolean serviceStarting = false;

  /**
   * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from getPreferences(0),
   * which holds the list position and playback state.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", 0);
  }

  /**
   * Always yields "radio_event", the lowercase prefix followed by the suffix.
   */
  private static String getEventName()
  {
    String lowerCase = EVENT_TYPE_PREFIX.toLowerCase();
    return lowerCase + EVENT_TYPE_LOWER_CASE_SUFFIX;
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private boolean serviceBound = false;
  /**
   * Null until onServiceConnected and again after onDestroy; most actions check it and do nothing
   * while it is null.
   */
  private AudioService audioService;
  private boolean cacheBound;
  /**
   * Set when the cache service binds; several context-menu actions fall back to service intents
   * while it is null.
   */
  private AudioCacheService audioCacheService;
  private AudioCacheApi pendingCacheTask;

  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;

  // whether the share action is shown in the options menu
  private boolean shareVisible = true;

  private int textColor = -536870913;
  private int accentColor = -536870913;
  private int controlsColor;

  /**
   * -1 until onCreate fills in the default station id, which the share fallbacks name.
   */
  int stationId = -1;

  /**
   * True when a refresh spinner was requested before the menu item existed; saved across
   * recreation.
   */
  private boolean progressAfterReady;

  // Lifecycle management
  private boolean autoPlayPending;
  /**
   * Row to start once both playlist and service are ready, taken from the AutoPlayTrack extra on a
   * fresh launch; -1 means none, while autoPlayPending on its own asks for row 0.
   */
  private int autoPlayTrack = -1;
  private boolean configChanging;

  private int displayRotation = -1;

  /**
   * This screen's playlist; it is replaced as a whole by manager broadcasts and by
   * onServiceConnected when the service holds the same playlist.
   */
  private Playlist playlist;

  /**
   * Last title shown, saved across recreation and restored in onCreate.
   */
  private String statusText;

  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private LocalBroadcastManager broadcastManager;


  /**
   * Set by onCreateDialog; null before the info dialog is first created.
   */
  private View trackInfoView;
  /**
   * True while the info dialog should be open; set in showTrackInfo and cleared by its OK button
   * or a cancel.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track awaiting a lookup; set before the progress dialog opens and cleared when a lookup ends
   * or is cancelled.
   */
  AudioItem pendingTrack;

  /**
   * Running lookup task, cancelled from the progress dialog's cancel listener or in onDestroy.
   */
  TrackInfoTask currentLoadTask;
  /**
   * volatile, so a write from any thread is seen by the others; isNewHtml compares stream urls
   * against it.
   */
  volatile String lastRejectedHtml;

  /**
   * Reread from PodcastPreferences on each onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;

  /**
   * Refresh item from the last menu creation, or null when the menu has not been built or has no
   * refresh item.
   */
  private MenuItem refreshMenuItem;

  /**
   * Whether the menu keeps a refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Whether the playlist comes through the manager (load, expand, save) rather than being built
   * directly in onCreate.
   */
  private boolean playlistExpandable;

  // Blinks the current time while playback is paused
  private BlinkController progressBlinker = new BlinkController(
    new Runnable()
    {
      @Override
      public void run()
      {
        // Each tick flips visibility; starting from false, the first tick hides the time text and
        // the next one shows it again.
        if (currentTimeView != null)
        {
          currentTimeView.setVisibility(blinkVisible ?
                  View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });
  private boolean blinkVisible = false;
  /**
   * Created with the constructing thread's looper; finished lookups post their dialog work here.
   */
  private final Handler handler = new Handler();
  /**
   * Refreshes the position once and reschedules itself after 1000 ms only while the service
   * reports playing, so a pause or stop ends the loop after one more run. A position of -1 shows
   * "0:00".
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else
          {
            seekBar.setProgress(seekPosition);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1)
          {
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
          else
          {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            // Without a seek bar the loop is scheduled on the time view instead.
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * On bind, screen and service settle on one playlist object: the service's copy is adopted when
   * it is the same non-empty playlist, and this screen's is handed over when the service has none
   * or an empty one. A pending autoplay runs here if the service is stopped or paused on another
   * playlist; an explicit row wins over the default row 0, and both requests are cleared after one
   * try.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
      serviceBound = true;
      updateNowPlayingUi();
      if ( (audioService != null) && (isPlayingCurrentPlaylist()) &&
        (audioService.getState() == AudioService.PlaybackState.Paused) )
      {
        stopProgressBlinker();
      }
      if ( (playlist != null) && (audioService != null) )
      {
        Playlist p = audioService.getPlaylist();
        // A service playlist with no items counts as none and is replaced by this screen's
        // playlist.
        if ( (p != null) && (p.size() != 0) )
        {
          if (playlist.isSamePlaylist(p))
          {
            playlist = p;
            audioService.playerType = 3;
            audioService.setPaused(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(p);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setPaused(false);
        }
        // Evaluated after the hand-over above; once this screen's playlist has been given to the
        // service, a paused service no longer counts as being on another playlist.
        boolean canAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.isSamePlaylist(audioService.getPlaylist())));
        if (autoPlayTrack >= 0)
        {
          if (canAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending)
        {
          if (canAutoPlay) playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * On bind the cache switches to the shared audio_cache.dat file and folds in this station's own
   * cache file through mergeAndDelete.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
      cacheBound = true;
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio173898_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      pendingCacheTask = null;
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Brings the controls up to date from the service, but only while it plays this screen's
   * playlist. The title is taken from the service only when titleView has not been looked up yet,
   * for example after onStop or playTrack cleared it. The play or pause button is chosen last.
   */
  void updateNowPlayingUi()
  {
    if ( (this.audioService != null) && (isPlayingCurrentPlaylist()) )
    {
      if (this.audioService.isActive())
      {
        if (this.titleView == null)
        {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int seekPosition = this.audioService.getPosition();
        if (seekPosition != -1)
        {
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else
        {
          setCurrentTimeText("0:00");
        }
        // Starts the once-per-second position loop; progressUpdater stops rescheduling itself when
        // playback stops.
        if ( (this.audioService.isPlaying()) && (this.currentTimeView != null) )
        {
          this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTimeText("0:00");
      }
      boolean playing = this.audioService.isPlaying();
      updatePlayPauseButtons(playing);
    }
  }

  /**
   * A stored PLAYLIST_MODE wins, and valueOf throws if the stored name is not a ShuffleMode.
   * Without a stored value, the playlist's mode is used, then the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaybackOrder()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences preferences = getAudioPreferences();
    String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
    if (storedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
    if (shuffleMode == null)
    {
      if (this.playlist != null)
      {
        shuffleMode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null)
      {
        shuffleMode = this.audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Compares by isSamePlaylist, so the two may be different objects for the same logical playlist.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Creates the adapter on first use and later swaps the playlist in. Autoplay runs here only when
   * the service is stopped, or is paused while holding another playlist. The pending autoplay is
   * cleared after one attempt either way.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) return;
    if (this.recyclerView.getAdapter() == null)
    {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio173898);
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Scrolls back to the row saveListState recorded.
    restoreListScroll();
    // Autoplay waits until both playlist and service exist; whichever of this method and
    // onServiceConnected runs later performs it.
    if ( (this.playlist != null) && (this.audioService != null) )
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean recreate = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ( (this.audioService.isStopped()) || ((this.audioService.isPaused()) && (recreate)) )
        {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending)
        {
          return;
        }
        boolean recreate = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ( (this.audioService.isStopped()) || ((this.audioService.isPaused()) && (recreate)) )
        {
          playTrack(0);
        }
      }
      this.autoPlayPending = false;
    }
  }

  /**
   * Stores the first fully visible row (0 when there is none) plus the playlist's playback state
   * name and current index in this activity's own preferences; commit writes them synchronously.
   */
  void saveListState()
  {
    if (this.layoutManager == null) return;
    int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == -1) index = 0;
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", index);
        if (this.playlist != null)
        {
          editor.putString("playerState", this.playlist.playbackState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Scrolls to the saved row, or to row 0 when nothing was saved.
   */
  void restoreListScroll()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
    }
  }

  /**
   * Ends the blinking only once the time view exists, and makes it visible again.
   */
  private void startProgressBlinker()
  {
    if ( (this.progressBlinker != null) && (this.currentTimeView != null) )
    {
      this.progressBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Starts the blink on the time text; called when playback is paused.
   */
  private void stopProgressBlinker()
  {
    if (this.progressBlinker != null)
    {
      this.progressBlinker.start();
    }
  }

  /**
   * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the time text.
   */
  private void resetProgress()
  {
    if (this.seekBar == null)
    {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) this.seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Handles button and indicator clicks. Play hands this playlist to the service and plays its
   * current index, or 0 without a playlist. Previous and next go to the service only while it
   * plays this playlist; otherwise they just move this playlist's cursor and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    int id;
    if (view != null)
    {
      id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null,
                  this,
                  audioService.getClass());
          intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null,
                  this,
                  audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between the two orders and announces the new one in a toast.
        if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, one track, all tracks, then OFF again; a missing playlist or mode
        // counts as OFF, so the first tap selects one track.
        Playlist.RepeatMode repeatMode = (this.playlist != null) && (this.playlist.repeatMode != null)
          ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
          case OFF:
            setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * With no menu item yet, the request is recorded in progressAfterReady so onCreateOptionsMenu
   * can start the spinner later.
   */
  private void startRefreshSpinner()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.progressAfterReady = false;
    }
    else
    {
      this.progressAfterReady = true;
    }
  }

  /**
   * Collapses the action view if the item exists and always clears any deferred start.
   */
  private void stopRefreshSpinner()
  {
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressAfterReady = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Loads the banner into the content ad layout once the delayed ad load fires.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * For expandable playlists, returning to the screen refreshes the list: EXPANDED status triggers
   * a new expansion and SAVED a load with a one-day maximum age (86,400,000 ms).
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.onRestart();
      PlaylistStatus status = Radio173898_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(24 * 60 * 60 * 1000L);
      }
    }
  }

  /**
   * Binds to AudioService, guarded by serviceBound and serviceStarting so a start during a pending
   * bind does not bind again, and registers the three local receivers. Each receiver is created
   * only while its field is null, so onStop must unregister and clear it; broadcastManager comes
   * from onCreate, which runs first.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // streamMode is refreshed from preferences on each start.
    this.streamMode = PodcastPreferences.getPlayerType(this);

    if ( (!this.serviceBound) && (!this.serviceStarting) )
    {
      this.serviceStarting = true;
      Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) this.broadcastManager.registerReceiver(this.audioReceiver, filter);
    }

    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }

    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
    updateNowPlayingUi();
  }

  /**
   * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
   * sync, unbinds and unregisters and clears each receiver. titleView and seekBar are cleared so
   * they are looked up again on next use.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ( (this.playlistExpandable) && (!Radio173898_PlaylistManager.isSavingOrExpanding(this)) )
    {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      // cancel(true) lets the background loop exit early through its isCancelled checks.
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceStarting = false;
    }
    if (this.audioReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.titleView = null;
    this.seekBar = null;
    stopRefreshSpinner();
  }

  /**
   * Cancels an unfinished track-info lookup and drops the pending track and the service reference
   * before the superclass tears down.
   */
  @Override
  public void onDestroy()
  {
    if (this.currentLoadTask != null)
    {
      this.currentLoadTask.cancel(true);
      this.currentLoadTask = null;
    }
    this.pendingTrack = null;
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Sets up views and decides how the playlist arrives. After recreation it restores track-info
   * and refresh state; on a fresh launch it reads AutoPlayTrack and turns on autoplay unless
   * opened from a notification. If the manager is idle, an expandable playlist is loaded from its
   * saved file and a fixed one is built here; if the manager is busy, its broadcast delivers the
   * playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio173898_activity_title);

    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      musicControls.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the inflated layout's own id instead of giving it a new one.
      musicControls.setInflatedId(View.NO_ID);
      View inflatedControls = musicControls.inflate();
      if (inflatedControls == null)
      {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null) this.playButton.setOnClickListener(this);
    if (this.pauseButton == null) this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
    if (this.stopButton == null) this.stopButton = ((ImageButton)findViewById(R.id.stop));
    if (this.stopButton != null) this.stopButton.setOnClickListener(this);
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Fixed size means adapter changes never resize the RecyclerView itself.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.stationId == -1)
    {
      this.stationId = StationNames.getDefaultId(this);
    }
    boolean savedTrackInfo = false;
    if (savedInstanceState != null)
    {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastRejectedHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending track means a lookup was in progress; it shortens the load's maximum age
      // below to 0.
      savedTrackInfo = this.pendingTrack != null ? true : false;
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      this.progressAfterReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null)
    {
      // AutoPlayTrack is honoured only on a fresh launch, never after recreation.
      this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayPending = ((savedInstanceState == null) && (!fromNotification) ? true : false);

    if (!Radio173898_PlaylistManager.isLoadingOrExpanding(this))
    {
      long maxAge;
      this.playlistExpandable = Playlist.isExpandable(this,
              R.array.Radio173898_track_types, R.array.Radio173898_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // While track info is showing or was being fetched, maxAge is 0 instead of one day
        // (86,400,000 ms).
        boolean startIt = !this.showingTrackInfo && (!savedTrackInfo);
        maxAge = startIt ? 24 * 60 * 60 * 1000L : 0L;
        startPlaylistLoad(maxAge);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays and shown
        // at once, with no round trip through the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173898/radio_playlist_28";
        expander = expander.addTracks(this, R.array.Radio173898_track_files,
                R.array.Radio173898_track_titles,
                R.array.Radio173898_track_descriptions,
                R.array.Radio173898_track_types);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        this.playlist = expander.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is still busy from an earlier instance; the flags are recomputed only on a
      // fresh launch, because after recreation they were restored from the saved state.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio173898_track_types, R.array.Radio173898_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Radio173898_PlaylistManager.isExpanding(this))
      {
        startRefreshSpinner();
      }
    }
    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) this.displayRotation = display.getRotation();
    applyColorTheme(-1);
  }

  /**
   * Creates the two managed dialogs. The info layout is inflated here and kept in trackInfoView
   * for updateTrackInfoDialog, and closing that dialog either way clears showingTrackInfo.
   * Cancelling the progress dialog cancels the running lookup and removes the dialog so it is
   * rebuilt next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
              showingTrackInfo = false;
            }
          }
        ).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialog)
            {
              showingTrackInfo = false;
            }
          }
        ).create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (currentLoadTask != null)
            {
              currentLoadTask.cancel(true);
              currentLoadTask = null;
              pendingTrack = null;
              removeDialog(Radio173898.DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Puts this playlist into the manager's static slot, then starts the SAVE action for the
   * playlist file; the PLAYLIST_SAVED broadcast is received but not acted on.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.ixlevan.lisbonradios.Radio173898.PlaylistManager.action.SAVE", null, this, Radio173898_PlaylistManager.class);
    saveIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173898_playlist.json");
    Radio173898_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(saveIntent);
  }

  /**
   * Applies the repeat mode to the service and the playlist, stores its name under REPEAT_MODE and
   * shows statusText when non-empty; menu calls pass null and stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
  {
    if (this.audioService != null)
    {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null)
    {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ( (statusText != null) && (statusText.length() > 0) )
    {
      showToast(statusText);
    }
  }

  /**
   * Shuffle is set on this playlist and on the service's, which may be a different object, then
   * saved under PLAYLIST_MODE, where getPlaybackOrder reads it back.
   */
  private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String statusText)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
    {
      servicePlaylist = this.audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ( (statusText != null) && (statusText.length() > 0) )
    {
      showToast(statusText);
    }
  }

  /**
   * Before API 23 no write-settings grant exists, so true is returned.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Shows exactly one of play and pause: pause only while playing and the service is on this
   * playlist. Buttons cleared earlier are looked up again first.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    boolean playing = isPlaying && isPlayingCurrentPlaylist();
    if (this.playButton == null) this.playButton = ((ImageButton)findViewById(R.id.play));
    if (this.playButton != null)
    {
      if (playing)
      {
        this.playButton.setVisibility(View.GONE);
      }
      else
      {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (this.pauseButton != null)
    {
      if (playing)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * statusText keeps the shown title so onSaveInstanceState can restore it after recreation.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null) this.titleView = ((TextView)findViewById(R.id.track_title));
    if (this.titleView != null) this.titleView.setText(title);
  }

  private void setCurrentTimeText(String time)
  {
    if (this.currentTimeView == null) this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (this.currentTimeView != null) this.currentTimeView.setText(time);
  }

  /**
   * Moves this playlist's cursor to index and, if the adapter has that item and the service is
   * set, starts it; the cursor moves even when nothing is played. When the service is not bound,
   * the same play intent is used to bind and the UI refresh waits for onServiceConnected.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
    {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem selectedItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if ( (selectedItem != null) && (this.audioService != null) )
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setPaused(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null,
              this,
              this.audioService.getClass());
      intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
      startService(intent);
      // Forces updateNowPlayingUi to fetch the title from the service and look the view up again.
      this.titleView = null;
      if (!this.serviceBound)
      {
        this.serviceStarting = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlayingUi();
    }
  }

  /**
   * Negative positions are ignored; any other row is played at once.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
}
