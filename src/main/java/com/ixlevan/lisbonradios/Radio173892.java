/*
 * Runs a radio-station list screen. It builds a playlist from resources or has a playlist-manager
 * service load or expand one, shows it in a RecyclerView, and turns button, list and menu actions
 * into intents for a bound audio service. Results come back as local broadcasts: one receiver
 * updates the title, time text, seek bar and play/pause buttons from playback state, and another
 * swaps in loaded or expanded playlists and reconciles them with the playlist the service already
 * holds. onStart binds the service and registers the receivers, and onStop undoes both, so the
 * service-dependent paths work only between these two calls. Context-menu entries set ringtones,
 * notification or alarm sounds through a settings-permission and storage-permission flow, share a
 * track, manage cached downloads, or fetch track information for a dialog.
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
import android.media.RingtoneManager;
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport buttons and both listeners for its
 * PlaylistAdapter; updateRecyclerAdapter passes this three times when it builds the adapter.
 */
public class Radio173892 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

  private static boolean debugLogging = true;
  /**
   * Shared by all instances; isParentReachable asks it with the "material" style to decide whether
   * the parent screen can be reached.
   */
  private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

  /**
   * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultId, and the
   * share paths use the station name as fallback text when no track description is available.
   */
  int stationIndex = -1;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Cleared when the cache service disconnects, so it cannot outlive the connection it was
   * obtained through.
   */
  private AudioCacheApi loadingCallback;

  private TextView trackTitleView;
  /**
   * Keeps the last text passed to setTrackTitleText even while the title view is missing. It is
   * saved under "StatusText", restored in onCreate, and compared with R.string.no_track before the
   * title is blanked on stop.
   */
  private String statusText;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;

  /**
   * Receivers are created in onStart only when these fields are null and are reset to null in
   * onStop, so a null field means that receiver is not registered.
   */
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;

  /**
   * Dialog ids for showDialog; they live in a different namespace from the permission request
   * codes below, so the shared value 2 does not collide.
   */
  private static final int DIALOG_GET_TRACK_INFO = 3;
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Request code for the system write-settings screen; onActivityResult resumes the ringtone flow
   * only for this code.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
  /**
   * Codes 1 to 3 double as Android permission request codes and as selectors for the ringtone type
   * in setRingtoneWithPermission and onRequestPermissionsResult.
   */
  private static final int REQUEST_WRITE_EXT_STORAGE_PERM_RINGTONE = 1;
  private static final int REQUEST_WRITE_EXT_STORAGE_PERM_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_EXT_STORAGE_PERM_ALARM = 3;
  /**
   * These two fields carry a pending ringtone request across dialogs, the settings screen and the
   * permission prompt; -1 means none, and each cancel, denial or completion path sets both back to
   * -1.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll position from it.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the description area, saved across recreation and reapplied by a posted
   * scrollTo in onPrepareDialog.
   */
  int trackInfoScrollY;
  private Toast toast = null;

  /**
   * The trackInfo strings are written by showTrackInfo or restored from saved state and read by
   * onPrepareDialog; a null or empty value hides that section's heading, line and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose information is being fetched; set before DIALOG_GET_TRACK_INFO is shown, and saved
   * under "GettingTrackInfo" so a recreated activity knows a lookup was in progress.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
   * showTrackInfo clears it when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Declared volatile, so a value written on another thread is visible to the UI thread; isNewHtml
   * compares stream uris with it and it is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  private int toolbarColor;
  /**
   * Both colors are replaced by applyToolbarTheme when the toolbar theme provides them or a swatch
   * color arrives.
   */
  private int themeColor = -536870913;
  private int themeColorAccent = -536870913;
  /**
   * serviceBound is true between onServiceConnected and disconnect or onStop; serviceBinding is
   * set when a bind is requested so onStart does not issue a second bind while one is pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  /**
   * These flags decide both which context-menu entries are added and whether their handlers act,
   * so an entry and its action are switched together.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  /**
   * True when the track resource arrays need the playlist manager to expand them; it selects
   * loading over building in onCreate and drives reload in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * True only for a fresh launch that did not come from a notification; it is consumed once both
   * the playlist and the service are available, so playback starts on its own at most once.
   */
  private boolean initialAutoPlay;
  private boolean retainingConfig;
  private boolean shareMenuVisible = true;
  /**
   * refreshMenuItem is null until the menu is created. showRefreshAction sets
   * startProgressWhenReady when it cannot expand the item yet, and onCreateOptionsMenu honours
   * that flag once the item exists.
   */
  private MenuItem refreshMenuItem;
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists
   * and kept in saved state.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private boolean timeBlinkOn = false;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that builds
   * the activity, which is the main thread.
   */
  private final Handler handler = new Handler();

  private Playlist playlist;
  /**
   * Rotation of the default display recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means none.
   * It takes priority over initialAutoPlay and is reset once used.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Each run flips the time text between visible and invisible while playback is paused. With
   * timeBlinkOn false the first run hides the text and sets the flag, so the next run shows it
   * again.
   */
  private BlinkController blinkTimer =
      new BlinkController(
          new Runnable() {
            @Override
            public final void run() {
              if (currentTimeView != null) {
                if (timeBlinkOn) {
                  currentTimeView.setVisibility(View.VISIBLE);
                } else {
                  currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
              }
            }
          });

  /**
   * Receives the bound audio service and reconciles it with this activity's playlist, then
   * performs any pending automatic playback.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Refreshes title, time and buttons first, so they show the service's state even when no
      // playlist has been loaded yet.
      updatePlaybackUi();

      // A track left paused on this playlist resumes blinking its time text after the activity
      // returns.
      if (audioService != null && isPlaylistActive()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }

      // Reconcile the audio service's playlist with this activity's playlist:
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // The service holds no playlist, so it takes this one; the same-playlist check further
        // down then succeeds.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setPaused(false);
        } else {
          // When the service already plays the same playlist, the activity adopts the service's
          // instance, so both share one object and one current index, and the adapter is pointed
          // at that instance.
          boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
          if (playlistMatches) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setPaused(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // && binds tighter than ||, so mayStart is true when the service is stopped, or paused on
        // a different playlist. Paused on another station's playlist: match false, mayStart true.
        // Paused on this one: mayStart false, so the user's paused track is kept.
        boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean mayStart = audioService.isStopped() ||
            audioService.isPaused() && !playlistsMatch;
        // An explicit track index wins over initial auto-play. Both are consumed even when
        // mayStart is false, so a later reconnection does not start playback.
        if (autoPlayTrackIndex >= 0) {
          if (mayStart) {
            playTrackAt(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          initialAutoPlay = false;
        } else if (initialAutoPlay) {
          if (mayStart) {
            playTrackAt(0);
          }
          initialAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference and the paths that use it check
      // it for null.
      serviceBound = false;
    }
  };

  /**
   * Connection to the audio cache service; it records the service and a bound flag used by the
   * cache paths.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // switchTo runs before mergeAndDelete, so the merge of the activity-specific cache file
      // happens after the service has switched to the shared cache file.
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio173892_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      loadingCallback = null;
    }
  };

  /**
   * A rawThemeColor of -1 means the color is taken from the text color of the toolbar theme
   * attribute; when that attribute is missing, themeColor keeps its previous value.
   */
  private void applyToolbarTheme(int rawThemeColor) {
    if (rawThemeColor == -1) {
      int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        rawThemeColor =
            ThemeUtils.getTextColor(
                ThemeUtils.obtainTheme(this, themeResId));
        themeColor = rawThemeColor;
      }
    } else {
      themeColor = rawThemeColor;
    }
    // The accent starts equal to themeColor and is replaced by the theme's secondary color when
    // the toolbar theme attribute exists.
    themeColorAccent = themeColor;
    int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      int themeAccentColor =
          ThemeUtils.getSecondaryColor(
              ThemeUtils.obtainTheme(this, themeResId), themeColor);
      themeColorAccent = themeAccentColor;
    }

    // Each control is looked up and checked separately because the controls stub may not have
    // inflated; the found ones are tinted or colored with themeColor.
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(themeColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(themeColor);
    }
    ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Updates the seek bar and time text from the service position and reposts itself every 1000 ms
   * while the service is playing; once playback stops it is not reposted.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService != null) {
            if (seekBar != null) {
              int seekMillis = audioService.getPosition();
              // A position of -1 means no position is known: the seek bar receives -1 and the time
              // reads "0:00". For 65000 ms the text comes from TimeFormatter.format(65000).
              if (seekMillis != -1) {
                seekBar.setProgress(seekMillis);
                setTimeText(TimeFormatter.format(seekMillis));
              } else {
                seekBar.setProgress(seekMillis);
                setTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
              }
            } else {
              // Without a seek bar the same loop runs through the time view, which then carries
              // the repost.
              int seekMillis = audioService.getPosition();
              if (seekMillis != -1) {
                setTimeText(TimeFormatter.format(seekMillis));
              } else {
                setTimeText("0:00");
              }
              if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
              }
            }
          }
        }
      };

  /**
   * Sets the current index on the activity's playlist first, so the service sees the chosen track
   * when the playlist is handed over. Nothing further happens without an adapter, an item at that
   * index or a service; the index change stays.
   */
  private void playTrackAt(int audioItemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(audioItemIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(audioItemIndex) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setPaused(false);

        // The track index travels as an extra on the service's own play action, addressed to the
        // service's class.
        Intent playIntent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", audioItemIndex);
        startService(playIntent);

        // Nulling the cached title view makes the next updatePlaybackUi reload the title from the
        // service, because that method only sets the title while the view reference is null.
        trackTitleView = null;
        // Binds when not yet bound, so the connection callback refreshes the screen; otherwise the
        // screen is refreshed at once.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Builds the share text. With a title, the non-empty artist, album and year follow in
   * parentheses separated by commas, then the uri when the item has a URL. Example: title
   * "Morning", artist "A", year "1999", no album gives "Morning (A, 1999)". Without a title only
   * the uri is used.
   */
  private String describeTrack(AudioItem audioItem) {
    String title = "";
    if (audioItem != null) {
      String itemTitle = audioItem.title;
      if (itemTitle == null || itemTitle.length() <= 0) {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          title = audioItem.uri;
        }
      } else {
        title = itemTitle;
        boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
        boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
        boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          title = title + " (";
          if (hasArtist) {
            title = title + audioItem.artist;
            if (hasAlbum) {
              title = title + ", " + audioItem.album;
            }
            if (hasYear) {
              title = title + ", " + audioItem.year;
            }
          } else if (hasAlbum) {
            title = title + audioItem.album;
            if (hasYear) {
              title = title + ", " + audioItem.year;
            }
          } else if (hasYear) {
            title = title + audioItem.year;
          }
          title = title + ")";
        }
        if (audioItem.hasUrl()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + audioItem.uri;
        }
      }
    }

    // The assembled text is inserted into the R.string.listening_to format, also when it is empty.
    return getString(R.string.listening_to, title);
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age. The
   * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
   * receiver expand the playlist instead.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent intent =
        new Intent("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.action.LOAD", null,
            this, Radio173892_PlaylistManager.class);
    intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
        "Radio173892_playlist.json");
    intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Looks the time view up lazily and caches it; with no such view in the layout the call does
   * nothing.
   */
  private void setTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  /**
   * statusText is updated even when no title view is found, so the text survives for saving and
   * later comparison.
   */
  private void setTrackTitleText(String trackTitle) {
    statusText = trackTitle;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * True only when the service is bound, a playlist exists and the service plays that same
   * playlist; UI updates and broadcast handling depend on it so another station's playback does
   * not drive this screen.
   */
  private boolean isPlaylistActive() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(
        audioService.getPlaylist()));
  }

  /**
   * Does nothing unless the service plays this playlist. The title is only set when the title view
   * reference is null, which happens after onStop or playTrackAt. While playing, it starts
   * progressUpdater after 1000 ms.
   */
  void updatePlaybackUi() {
    if (audioService != null) {
      if (isPlaylistActive()) {
        if (audioService.isActive()) {
          if (trackTitleView == null) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int seekMillis = audioService.getPosition();
          setTimeText((seekMillis != -1)
              ? TimeFormatter.format(seekMillis) : "0:00");

          if (audioService.isPlaying()) {
            if (currentTimeView != null) {
              currentTimeView.postDelayed(progressUpdater, 1000L);
            }
          }
        } else {
          setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Only the filename travels in the intent; the playlist itself is handed to the manager through
   * the static setCurrentPlaylist before the service starts.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.action.SAVE", null,
            this, Radio173892_PlaylistManager.class);
    intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
        "Radio173892_playlist.json");
    Playlist pl = playlist;
    Radio173892_PlaylistManager.setCurrentPlaylist(pl);
    startService(intent);
  }

  /**
   * Private preference file where repeat and shuffle modes are stored by name.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(
        "com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Loaded and expanded playlists therefore always get repeat mode OFF.
   */
  private static Playlist.RepeatMode getPlaylistRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Picks the shuffle mode from the activity's playlist, then from the service, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing was
   * stored.
   */
  void restoreListPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist's
   * playback state name and current index. commit writes synchronously before returning.
   */
  void saveListState() {
    if (layoutManager != null) {
      int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePos == RecyclerView.NO_POSITION) {
        firstVisiblePos = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePos);
          if (playlist != null) {
            editor.putString(
                "playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * False without a bound cache service or a file name; otherwise checks on disk the path the
   * cache service reports for that name.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  // Takes over the current track and playback state from the service's playlist when it matches.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // Nothing happens when no service is bound or no new playlist is given.
    if (audioService != null && newPlaylist != null) {
      Playlist currentAudioServicePlaylist = audioService.getPlaylist();
      if (currentAudioServicePlaylist != null) {
        // Called ahead of each equals() check here. Keep it directly before the comparison.
        Playlist.prepare();
        // When the service still holds the activity's current playlist object, the index is left
        // alone and only the playback state is copied below.
        if (!currentAudioServicePlaylist.equals(playlist)) {
          // A different playlist in the service returns early, leaving the service's playlist
          // untouched.
          if (!currentAudioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service playlist's index is used only if it points at the item the service is
          // playing. Otherwise the playing item is searched in the new playlist by item, then by
          // uri; not found gives -1.
          int currentTrackIndex = currentAudioServicePlaylist.getCurrentIndex();
          if (currentTrackIndex == -1 || !AudioItem.areSame(
              currentAudioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
            AudioItem activeAudioItem = audioService.getCurrentItem();
            if (activeAudioItem != null) {
              currentTrackIndex = newPlaylist.indexOf(activeAudioItem);
              if (currentTrackIndex == -1) {
                currentTrackIndex = newPlaylist.indexOfUri(activeAudioItem.uri);
              }
            } else {
              currentTrackIndex = -1;
            }
          }
          // An invalid index, such as -1 when the item was not found, leaves the new playlist's
          // own current index.
          if (newPlaylist.isValidIndex(currentTrackIndex)) {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      // Reached also when the service had no playlist, so the new playlist becomes the service's
      // in that case too.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Checks run in this order: external storage mounted, a playlist present, an item at the index,
   * not a live stream, and for TYPE_RINGTONE a phone radio. Each failure shows its own toast;
   * success starts SetRingtoneService with the item, playlist folder and type.
   */
  private void setRingtoneFromItem(int audioItemIndex, int ringtoneType) {
    boolean volumeMounted = isExternalStorageMounted();
    if (volumeMounted) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(audioItemIndex)) {
          item = playlist.getItem(audioItemIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                .show();
          } else {
            if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                  .show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }

      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Maps the three RingtoneManager types to labels; any other value throws
   * IllegalArgumentException, and the callers here pass only those three.
   */
  private String getRingtoneTypeLabel(int ringtoneType) {
    int labelId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(labelId);
  }

  /**
   * Below API 23 the write-settings permission is taken as granted; from API 23
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean hasSetting = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasSetting = Settings.System.canWrite(this);
    }
    return hasSetting;
  }

  /**
   * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports no
   * service, which blocks ringtone setting.
   */
  private boolean hasPhoneService() {
    boolean hasService = false;
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if (tm != null) {
      if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        hasService = true;
      }
    } else {
      hasService = true;
    }

    return hasService;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * The same listener serves both buttons and tells them apart by the which argument; cancelling
   * by back or outside touch goes to the separate cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, buttonListener)
        .setNegativeButton(android.R.string.cancel, buttonListener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Records the pending request, then on OK opens the system write-settings screen for this
   * package with request code 50; onActivityResult picks the flow up again. Negative and cancel
   * clear the pending state.
   */
  private void requestWriteSettingsPermission(int requestCode, int audioItemIndex) {
    permissionRequestCode = requestCode;
    pendingTrackIndex = audioItemIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Second step of the ringtone flow. Without storage permission it asks, showing a rationale
   * dialog first when Android says one is due; the answer arrives in onRequestPermissionsResult.
   * With permission it acts at once.
   */
  private void setRingtoneWithPermission(int requestCode, int audioItemIndex) {
    permissionRequestCode = requestCode;
    pendingTrackIndex = audioItemIndex;

    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio173892.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    } else {
      // permissionRequestCode was set from requestCode at the top, so this switch dispatches on
      // the caller's code; both pending fields are cleared afterwards.
      switch (permissionRequestCode) {
        case REQUEST_WRITE_EXT_STORAGE_PERM_RINGTONE:
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_EXT_STORAGE_PERM_NOTIFICATION:
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_EXT_STORAGE_PERM_ALARM:
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Builds an empty playlist shell with path, modes and id, publishes it through
   * setCurrentPlaylist, then passes the resource array ids so the manager fills it and saves it
   * after expanding. The refresh progress stays shown until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio173892_PlaylistManager.class);

    Playlist.PlaylistExpander builder =
        new Playlist.PlaylistExpander(this);
    builder.path = "Radio173892/radio_playlist_22";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Playlist pl = builder.build();
    Radio173892_PlaylistManager.setCurrentPlaylist(pl);

    intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio173892_track_files);
    intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio173892_track_titles);
    intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio173892_track_descriptions);
    intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio173892_track_types);
    intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
        "Radio173892_playlist.json");
    intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Collapses the refresh action view and drops any deferred request to show it.
   */
  private void hideRefreshAction() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Expands the refresh action view now when the menu item exists; otherwise records the request
   * so onCreateOptionsMenu shows it later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }
  }

  private void startTimeBlink() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Forces the time text visible after stopping, so it is not left hidden halfway through a blink.
   */
  private void stopTimeBlink() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Looks the seek bar up lazily, then zeroes it and the time text.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Clears the pending task and item first, then posts the dialog work to handler, which runs it
   * on the main thread. The progress dialog is removed before the result dialog is shown.
   */
  void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
    trackInfoTask = null;
    trackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);

          String shoutcastInfo = "";
          // TrackInfo2.empty() is compared by identity. Stream statistics are shown only for a real
          // result.
          if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String title = audioItem.title;
            String lineSep = System.getProperty("line.separator");

            if (trackInfo.getSongTitle().length() > 0) {
              title += lineSep;
              title += lineSep;
              title += trackInfo.getSongTitle();
            }
            trackInfoTitle = title;
            int statsId = trackInfo.status != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline;
            shoutcastInfo = getString(statsId) + lineSep;
            shoutcastInfo += getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep;
            shoutcastInfo += getString(R.string.metadata_peak_listeners,
                trackInfo.peakListeners) + lineSep;
            shoutcastInfo += getString(R.string.metadata_max_listeners,
                trackInfo.maxListeners) + lineSep;
            shoutcastInfo += getString(R.string.metadata_bitrate,
                trackInfo.bitrate);
          } else {
            trackInfoTitle = audioItem.title;
          }
          trackInfoShoutcast = shoutcastInfo;
          // Artist, album and year are cleared, so onPrepareDialog hides those sections for this
          // result.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Returns false for a null uri and true for any uri that differs from lastBadHtml; while
   * lastBadHtml is null every non-null uri counts as new.
   */
  private boolean isNewHtml(String htmlHash) {
    boolean newHtml = false;
    if (htmlHash != null) {
      newHtml = !htmlHash.equals(lastBadHtml);
    }
    return newHtml;
  }

  /**
   * Play and pause are shown as a pair, exactly one visible. Playing state counts only when the
   * service plays this playlist, so another station's playback shows the play button.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlaylistActive();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Reuses a single Toast, so a new message replaces the text of the one on screen instead of
   * queueing; empty and null messages are ignored.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of possible parent screens, read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Only the write-settings result is handled here. With the permission granted and a request
   * pending, the flow continues to the storage-permission step; otherwise the pending request is
   * dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
    // List position and playback details are saved on each pause so restoreListPosition can return
    // to them.
    saveListState();
    this.retainingConfig = false;
  }

  /**
   * Only the first grant result is checked. A denial does nothing beyond clearing the pending
   * request, which happens for every request code, the default case included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_EXT_STORAGE_PERM_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_WRITE_EXT_STORAGE_PERM_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_WRITE_EXT_STORAGE_PERM_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being recreated for a configuration change; onPause clears the
    // mark.
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Only expandable playlists are refreshed on restart: an EXPANDED status re-expands, a SAVED
   * status reloads with a one-day maximum age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onRestart();
      PlaylistStatus pls = Radio173892_PlaylistManager.getStatus(this);
      if (pls == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (pls == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type preference is read on each start.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with the START action and PLAYER_TYPE 3 unless a bind is already done or requested;
    // onServiceConnected completes the setup.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent playIntent = new Intent(
          "com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
      bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // localBroadcastManager is set in onCreate, which runs before onStart, so registration here
    // always has a manager.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.ixlevan.lisbonradios.Radio173892.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Has no visible effect until the service is bound; called here for the case where it already
    // is.
    updatePlaybackUi();
  }

  /**
   * Each entry's group id encodes the action and its item id carries the track index;
   * onContextItemSelected decodes both. The ringtone entry also needs a phone radio, which matches
   * the check in setRingtoneFromItem.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem audioItem = playlist.getItem(trackIndex);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasPhoneService()) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationSoundAllowed) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index; -1 means no track and goes straight to the base class.
    int id = item.getItemId();
    if (id != -1) {
      switch (item.getGroupId()) {
        case 6: // Audio Item Info
          // Stores the item and shows the progress dialog; onPrepareDialog then starts the actual
          // lookup.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              trackInfoItem = audioItem;
              showDialog(DIALOG_GET_TRACK_INFO);
            }
          }
          break;

        case 1: // Set Ringtone
          // The sound-setting groups first make sure the app may write system settings, then go
          // through the storage-permission step.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_WRITE_EXT_STORAGE_PERM_RINGTONE, id);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXT_STORAGE_PERM_RINGTONE, id);
            }
          }
          break;

        case 2: // Set Notification Sound
          if (notificationSoundAllowed) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_WRITE_EXT_STORAGE_PERM_NOTIFICATION, id);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXT_STORAGE_PERM_NOTIFICATION, id);
            }
          }
          break;

        case 3: // Set Alarm Sound
          if (alarmSoundAllowed) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_WRITE_EXT_STORAGE_PERM_ALARM, id);
            } else {
              requestWriteSettingsPermission(REQUEST_WRITE_EXT_STORAGE_PERM_ALARM, id);
            }
          }
          break;

        case 4: // Share
          if (shareAllowed) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                String shareMessage = describeTrack(audioItem);
                // Falls back to the station name when the track description is empty.
                if (shareMessage.length() == 0) {
                  shareMessage =
                      getString(R.string.listening_to,
                          StationNames.getName(this, stationIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        // Downloads a non-live track and asks for playback when the download ends. A PLAY
        // PendingIntent carrying track index, playlist id and title is handed over, along with a
        // nested PendingIntent that reloads the saved playlist.
        case 11:
          if (playlist != null) {
            AudioItem item3 = playlist.getItem(id);
            if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
              // Two separate RequestCodes request codes keep the play and load PendingIntents
              // apart. PendingIntents whose intents differ only in extras would otherwise resolve
              // to the same one.
              int autoPlayRequestCode = RequestCodes.next();
              Playlist pl2 = playlist;
              String showName = item3.title;
              Intent autoPlayIntent =
                  new Intent("com.ixlevan.lisbonradios.audio.action.PLAY",
                      null, this, AudioService.class);
              autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", id);
              autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
              if (pl2 != null) {
                autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID",
                    pl2.id);
              }
              autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio173892_PlaylistManager.getActionPrefix());
              if (showName != null && !showName.isEmpty()) {
                autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", showName);
              }
              Intent loadIntent = Radio173892_PlaylistManager
                  .createLoadIntent(this, "Radio173892_playlist.json");
              autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent
                      .getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent tapIntent = PendingIntent
                  .getService(this, autoPlayRequestCode, autoPlayIntent, 0);
              if (tapIntent != null) {
                // Without a bound cache service the request goes through a DOWNLOAD intent;
                // otherwise the service is called directly.
                if (audioCacheService == null) {
                  Intent downloadIntent =
                      new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                          null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item3.uri);
                  downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY",
                      true);
                  downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT",
                      tapIntent);
                  startService(downloadIntent);
                } else {
                  audioCacheService.download(item3.uri, false, true, tapIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Queues a download of a non-live track without auto-play, through an intent or the bound
        // cache service.
        case 12:
          if (playlist != null) {
            AudioItem item4 = playlist.getItem(id);
            if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
              if (audioCacheService == null) {
                Intent downloadIntent =
                    new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item4.uri);
                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                startService(downloadIntent);
              } else {
                audioCacheService.requestDownload(item4.uri);
              }
            }
          }
          break;

        // Stop and pause act only when the chosen row is the current track of the playlist the
        // service is playing.
        case 17:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setPaused(false);
              startService(
                  new Intent(audioService.getStopAction(), null,
                      this, audioService.getClass()));
            }
          }
          break;

        case 16:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setPaused(false);
              startService(
                  new Intent(audioService.getPauseAction(), null,
                      this, audioService.getClass()));
            }
          }
          break;

        // Both group ids start playback of the chosen track.
        case 14:
        case 15:
          playTrackAt(id);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;

        case 13: // Cancel download
          if (playlist != null && audioCacheService != null) {
            AudioItem selectedAudioItem = playlist.getItem(id);
            if (selectedAudioItem != null) {
              audioCacheService.cancelDownload(selectedAudioItem.uri);
            }
          }
          break;

        // Resets saved progress. For the current track of the active playlist the service is reset
        // too; for other rows only the cache record is zeroed. The list is redrawn so rows show
        // the new progress.
        case 18:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setPaused(false);
              audioService.reset();
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
              }
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
              RecyclerView.Adapter cacheAdapter = recyclerView.getAdapter();
              if (cacheAdapter != null) {
                cacheAdapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes the cached copy, through a DELETE intent when the cache service is not bound.
        case 19: // Delete cached file
          if (playlist != null) {
            AudioItem selectedAudioItem = playlist.getItem(id);
            if (selectedAudioItem != null) {
              if (audioCacheService == null) {
                Intent deleteIntent =
                    new Intent(
                        "com.ixlevan.lisbonradios.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", selectedAudioItem.uri);
                startService(deleteIntent);
              } else {
                audioCacheService.deleteCached(selectedAudioItem.uri);
              }
            }
          }
          break;

        // Unknown groups go to the base class; handled groups fall through to return true.
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * The framework calls this once per dialog id and keeps the result until removeDialog, while
   * onPrepareDialog runs on each showDialog; removing the progress dialog after each lookup lets
   * it be recreated.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        dialog =
            new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo, so the dialog is not
                        // rebuilt after recreation.
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                }).create();
        break;

      case DIALOG_GET_TRACK_INFO:
        ProgressDialog progressDialog =
            new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling stops a running lookup and removes the dialog; with no task running only the
        // framework's own dismissal happens.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // Fills the dialog only while it is meant to be visible and its view exists; each section
        // is shown with its text when the value is non-empty and hidden with GONE otherwise.
        if (!this.showingTrackInfo || this.trackInfoView == null) {
          return;
        } else {
          TextView titleText =
              (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            String titleString =
                (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                    : getString(R.string.track_has_no_title);
            titleText.setText(titleString);
          }
          View artistHeading =
              trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText =
              (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading =
              trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading =
              trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText =
              (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading =
              trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine =
              trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText =
              (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the view has handled the new description
                // text.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;

      // This is where the lookup starts, each time the progress dialog is shown for a stored item.
      case DIALOG_GET_TRACK_INFO: {
        final AudioItem audioItem = this.trackInfoItem;
        if (audioItem != null) {
          // Live streams are queried over the network with StreamInfoTask unless the uri equals
          // lastBadHtml.
          if (audioItem.type.isLiveStream()) {
            // A stream whose uri equals lastBadHtml is not queried again and is shown with
            // TrackInfo2.empty().
            if (isNewHtml(audioItem.uri)) {
              this.trackInfoItem = audioItem;
              StreamInfoTask streamInfoTask =
                  new StreamInfoTask(new Radio173892StreamInfoListener(this, audioItem));
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(new String[] { audioItem.uri });
            } else {
              showTrackInfo(audioItem, TrackInfo2.empty());
            }
          } else {
            this.trackInfoItem = audioItem;
            InfoCallback callback = new Radio173892TagInfoCallback(this, audioItem);
            // Bundled assets are opened by path; example: folder "Radio173892" and uri "a.mp3"
            // give "Radio173892/a.mp3", and an empty or null folder leaves the uri alone. An
            // IOException clears the lookup state and posts a failure runnable.
            if (audioItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
              trackInfoTask = assetInfoTask;
              try {
                String uri = audioItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                String fullPath = uri;
                if (folder != null && !"".equals(folder)) {
                  fullPath = folder + "/" + uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                assetInfoTask.execute(new AssetFileDescriptor[] { afd });
              } catch (IOException ex) {
                ex.printStackTrace();
                trackInfoTask = null;
                this.trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Radio173892AssetInfoFailedRunnable(this, audioItem));
                }
              }
            } else {
              // Other items are read from their uri by FileInfoTask.
              FileInfoTask fileInfoTask = new FileInfoTask(callback);
              trackInfoTask = fileInfoTask;
              fileInfoTask.execute(new String[] { audioItem.uri });
            }
          }
        } else {
          // Without an item there is nothing to look up, so a runnable for the no-information case
          // is posted.
          if (handler != null) {
            handler.post(new Radio173892NoTrackInfoRunnable(this));
          }
        }
        break;
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is still saving or expanding it.
    if (playlistExpandable && !Radio173892_PlaylistManager
        .isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding here is why onStart must bind again; both bind flags are cleared so the next
    // onStart binds.
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // View references are dropped so the next lookups fetch fresh ones and updatePlaybackUi
    // reloads the title.
    trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // Cancels a running lookup so it does not report into a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  private static String getAnalyticsEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {
      // Hands the activity's playlist to the service, then plays its current index, or index 0
      // when there is no playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", playTrackIndex);
        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);

        startService(playIntent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      // When the service plays this playlist, previous and next go to the service. Otherwise only
      // the local current index moves and the list is redrawn, without starting playback.
      if (isPlaylistActive()) {
        Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this,
            this.audioService.getClass());
        startService(prevIntent);
      } else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaylistActive()) {
        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this,
            this.audioService.getClass());
        startService(nextIntent);
      } else if (this.playlist != null) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new mode in
      // a toast.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the current mode.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is forced to show as an action with a fixed icon, or removed when sharing is
    // hidden.
    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needed; a show request made before the menu existed is
    // carried out now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemHandled = false;
    switch (item.getItemId()) {
      // This item only reports that there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        itemHandled = true;
        break;

      case R.id.share: {
        String shareMessage = "";
        // Share text precedence: now-playing text from an active service plus the item's uri, then
        // describeTrack of the playlist's current item, then the station name. Example:
        // now-playing "Song" and uri "u" give listening_to("Song") + " u".
        if (audioService != null && audioService.isActive()) {
          String trackTitle = audioService.getNowPlayingText();
          // A now-playing text equal to R.string.no_track counts as no text.
          if (trackTitle == null || trackTitle.length() <= 0
              || trackTitle.equals(getString(R.string.no_track))) {
            shareMessage = "";
          } else {
            shareMessage = getString(R.string.listening_to, trackTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasUrl()) {
            if (shareMessage.length() > 0) {
              shareMessage += " ";
            }
            shareMessage += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareMessage = describeTrack(playlist.getCurrentItem());
        }

        if (shareMessage.length() == 0) {
          shareMessage =
              getString(R.string.listening_to, StationNames.getName(this, stationIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        startActivity(intent);

        itemHandled = true;
        break;
      }

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        itemHandled = true;
        break;

      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          itemHandled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          itemHandled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          itemHandled = true;
        }
        break;

      // The shuffle items do not set itemHandled, so the base class also sees them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.refresh:
        // The list position is saved before expanding so it can be restored once the expanded
        // playlist arrives.
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        itemHandled = true;
        break;

      default:
        break;
    }
    return itemHandled || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public final void onItemClick(int audioItemIndex) {
    // Negative indices come from rows without a valid position and are ignored.
    if (audioItemIndex < 0) {
      return;
    }

    playTrackAt(audioItemIndex);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // A saved lookup item makes onCreate reload the playlist with a maximum age of 0.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view at save time, so it reflects the user's latest
    // scroll.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio173892_activity_title);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColorPrimaryDark, int toolbarColor) {
    // A swatch of -1 leaves the controls background unchanged.
    if (swatchColorPrimaryDark != -1) {
      this.toolbarColor = swatchColorPrimaryDark;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    // Passes the second parameter, not the field set above; a value of -1 makes applyToolbarTheme
    // derive the color from the toolbar theme.
    applyToolbarTheme(toolbarColor);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before onStart, which registers the receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio173892_activity_title);
    // Inflates the controls stub from radio_controls and hides the stub if nothing was inflated.
    ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicStub != null) {
      musicStub.setLayoutResource(R.layout.radio_controls);
      musicStub.setInflatedId(View.NO_ID);
      View musicControlsView = musicStub.inflate();
      if (musicControlsView == null) {
        musicStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // stationIndex is -1 on each new instance, so the default station id is loaded here.
    if (stationIndex == -1) {
      stationIndex = StationNames.getDefaultId(this);
    }

    // savedTrackInfo records that a lookup was in progress when the previous instance was saved.
    boolean savedTrackInfo = false;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        savedTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitleText(this.statusText);
      }
      this.startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction =
          savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // The auto-play extra is honoured only on a fresh start, so a rotation does not restart
      // playback.
      if (savedInstanceState == null) {
        autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    this.initialAutoPlay = (savedInstanceState == null) && !fromNotification;

    // If the manager is already loading or expanding, the activity waits for its broadcast; on a
    // fresh start it still computes expandability, and it shows the refresh progress during an
    // expansion.
    if (Radio173892_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173892_track_types,
            R.array.Radio173892_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if (Radio173892_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    } else {
      this.playlistExpandable =
          Playlist.isExpandable(this, R.array.Radio173892_track_types,
              R.array.Radio173892_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // Maximum age is 0 when track information was being shown or fetched, otherwise
        // DateUtils.DAY_IN_MILLIS (86,400,000 ms).
        loadPlaylist((this.showingTrackInfo || savedTrackInfo) ? 0
            : DateUtils.DAY_IN_MILLIS);
      } else {
        // Non-expandable playlists are built directly from the resource arrays and attached to the
        // list at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio173892/radio_playlist_22";
        Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
            R.array.Radio173892_track_files,
            R.array.Radio173892_track_titles,
            R.array.Radio173892_track_descriptions,
            R.array.Radio173892_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        this.playlist = resourceBuilder.build();
        updateRecyclerAdapter();
      }
    }
    // Hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes the theme colors come from the toolbar theme attribute.
    applyToolbarTheme(-1);
  }

  /**
   * Creates the adapter on first use or points the existing one at the current playlist, then
   * restores the scroll position and performs any pending auto-play with the same rule as
   * onServiceConnected. Without a bound service, auto-play waits for the connection.
   */
  private void updateRecyclerAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this,
              playlist, R.layout.audio_list_row_radio173892));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (this.playlist != null && this.audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !playlistsMatch) {
          playTrackAt(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else if (initialAutoPlay) {
        boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !playlistsMatch) {
          playTrackAt(0);
        }
      } else {
        // No auto-play is pending, so initialAutoPlay is left as it is.
        return;
      }
      initialAutoPlay = false;
    }
  }

  /**
   * Applies the repeat mode to the service and the activity's playlist and stores its name under
   * "REPEAT_MODE"; a non-empty message is shown as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the shuffle mode on the activity's playlist and the service's playlist, which may be the
   * same object, and stores its name under "PLAYLIST_MODE".
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Turns audio service broadcasts into screen updates; broadcasts are ignored unless the service
   * plays this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
        intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
        // The state extra must hold a PlaybackState name, since valueOf maps it to the enum.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTimeBlink();

            // On stop the title is blanked unless it already shows the no-track text.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitleText("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          // While preparing, the pause button is shown so the user can stop the pending start, and
          // the time is zeroed.
          case Preparing:
            if (audioService != null) {
              setTrackTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          default:
            break;
        }
        // Each state change redraws the list so row indicators match the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      } else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra is treated as 0.
          int seekMillis = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekMillis);
          setTimeText(TimeFormatter.format(seekMillis));
        } else {
          int seekMillis = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekMillis));
        }
        return;
      } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String trackTitle = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text shows the no-track text; while stopped, a real title is
        // blanked unless the screen already shows the no-track text.
        if (trackTitle == null || trackTitle.length() == 0) {
          trackTitle = getString(R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            trackTitle = "";
          }
        }
        setTrackTitleText(trackTitle);
        return;
      } else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      } else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles cache records with files on disk and with playback state on a background thread,
   * reading everything through its activity field, and reports whether anything changed so
   * onPostExecute can redraw the list.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio173892 activity;

    @Override
    protected final Object doInBackground(Object[] objArr) {
      Playlist currentPlaylist = activity.playlist;
      boolean updated = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean cacheAvailable = NetworkUtils.isStorageReady();
        boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

        if (activity.audioService != null) {
          boolean isPlaylistActive =
              activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, items are compared with
          // AudioItem.empty(). Every later use of active also requires isPlaylistActive.
          AudioItem activeAudioItem =
              isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = activity.playlist.size();
          // The loop checks isCancelled on each track, so onStop's cancel ends it early.
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean active = audioItem.isSameAs(activeAudioItem);
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                // A cached flag with no file, or with storage not ready, is cleared; a DOWNLOADED
                // record becomes cached when its file exists and drops back to NONE when it does
                // not.
                if (cacheItem.cached) {
                  if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    updated = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // With downloads allowed, queued non-live tracks are requested again; a track
                // marked PLAYING or STREAMING that is not the one playing is set to STOPPED.
                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.requestDownload(audioItem.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING
                    || cacheState == CacheItem.CacheState.STREAMING)
                    && (!isPlaylistActive || !active)) {
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // The playing track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (isPlaylistActive && active) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService
                        .setItemState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService
                        .setItemState(uri, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService
                      .setItemState(uri, CacheItem.CacheState.PAUSED);
                } else {
                  // Neither playing nor paused, so the record is left as it is and this track does
                  // not count as an update.
                  continue;
                }
                updated = true;
              }
            }
          }
        } else {
          // Without a bound audio service only the file checks run; playback-related states are
          // not touched.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return updated;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
      // doInBackground returns a boxed boolean, so the cast always holds.
      Boolean updated = (Boolean) obj;
      if (!isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies playlist-manager results: loaded or expanded playlists replace the current one, a
   * failed load triggers expansion, and errors end the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The match is computed against the previous playlist before it is replaced; a service
        // without a playlist counts as a match, so it receives the new one.
        boolean playlistMatches = false;
        if (audioService != null) {
          Playlist currentAudioServicePlaylist = audioService.getPlaylist();
          if (currentAudioServicePlaylist == null) {
            playlistMatches = true;
          } else {
            playlistMatches = currentAudioServicePlaylist.isSamePlaylist(playlist);
          }
        }

        // Both modes are read before the playlist is swapped, so the shuffle mode of the old
        // playlist carries over while repeat is always OFF.
        Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio173892_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          updateRecyclerAdapter();

          // Loaded playlists are saved again here; expanded ones are not, since the expand request
          // already asked the manager to save.
          savePlaylist();
          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // Resumes blinking when the service is paused on the freshly loaded playlist.
          if (audioService != null && isPlaylistActive()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      } else if ("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that could not be loaded is rebuilt by expansion.
        expandPlaylist();
        return;
      } else if ("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistMatches = false;
        if (audioService != null) {
          Playlist currentAudioServicePlaylist = audioService.getPlaylist();
          if (currentAudioServicePlaylist == null) {
            playlistMatches = true;
          } else {
            playlistMatches = currentAudioServicePlaylist.isSamePlaylist(playlist);
          }
        }

        Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio173892_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          updateRecyclerAdapter();

          if (playlistMatches) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh progress ends whether or not an expanded playlist was available.
        hideRefreshAction();
        return;
      } else if ("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        return;
      } else if ("com.ixlevan.lisbonradios.Radio173892.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
            intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes the
          // screen, by hiding the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

}
