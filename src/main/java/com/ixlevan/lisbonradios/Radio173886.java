/*
 * Shows a list of radio tracks, plays them through a bound AudioService and mirrors the service's
 * state in a control bar. onCreate either asks the Radio173886_PlaylistManager service to load or
 * expand the playlist or builds it from resource arrays. The manager's local broadcast then
 * replaces the playlist field and hands the new list to the service. onStart binds the service and
 * registers the receivers that onStop unregisters, so the two stay paired. The playlist,
 * audioService and auto-play fields are shared by the service connection, the receivers and the
 * click handlers, and whichever of connection or playlist arrives last starts a pending auto-play.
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

import com.ixlevan.lisbonradios.Playlist.AdvanceReason;
import com.ixlevan.lisbonradios.Playlist.LoadMode;
import com.ixlevan.lisbonradios.Playlist.RepeatMode;
import com.ixlevan.lisbonradios.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item and context menu
 * listener for the PlaylistAdapter. The adapter reports list positions, and these double as
 * playlist indexes and as context menu item ids.
 */
public class Radio173886 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Starts at -1 and is replaced in onCreate with StationNames.getDefaultId. It is then passed
     * to StationNames.getName to build the fallback share text when no track text is available.
     */
    int themeAccentColor = -1;

    private static boolean  enabled = true;
    /**
     * Shared by all instances of the activity and used by isParentReachable.
     */
    private static AndromoActivity.AndromoHelper andromoHelper = new AndromoActivity.AndromoHelper();

    private int toolbarBackgroundColor;
    /**
     * Hold the ringtone action waiting on a permission prompt (1 ringtone, 2 notification sound, 3
     * alarm sound) and the playlist index it applies to. This lets onActivityResult and
     * onRequestPermissionsResult finish the action after the user answers. A value of -1 in either
     * field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast, created on first use by showToast and then reused for later repeat and shuffle
     * messages by resetting its text.
     */
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int toolbarIconColor = -536870913;

    /**
     * serviceBound is set by the connection callback. serviceBinding is set as soon as bindService
     * is called, so onStart does not bind a second time while a bind is still under way. onStop
     * clears both, but only after it has unbound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Gate the context menu entries. Each flag is checked when the menu is built and again when
     * the chosen entry is handled, so clearing one hides the entry and also refuses a stale
     * selection.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu to decide whether the share action is pinned to the toolbar or
     * removed from the menu.
     */
    private boolean shareVisible = true;
    /**
     * Selects the state the next blinker tick applies to the elapsed time view; it is flipped on
     * every tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and the receivers can compare it with the no_track
     * placeholder.
     */
    private String statusText;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. When audioCacheService is null, the download and delete menu
     * actions start AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared together with the cache binding in onServiceDisconnected.
     */
    private AudioCacheApi serviceHandle;

    /**
     * Inflated for the track info dialog (id 2) in onCreateDialog and filled in onPrepareDialog
     * from the trackInfo strings below. onSaveInstanceState and onCreate carry those strings
     * across recreation.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState, reapplied
     * in onPrepareDialog, and reset to 0 by showTrackInfo for a new track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity knows
     * a fetch was in progress and chooses a max age of 0 when loading the playlist.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch feeding the dialog. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream url compared by hasNewHtml: a live stream is queried again only when its url differs
     * from this value. volatile makes a write visible to other threads without locking.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's track resources. When true, the refresh
     * action is shown, onStop saves the playlist, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True after a fresh launch that did not come from a notification. The first place that has
     * both a playlist and a connected service tries to play track 0 and then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, or null when the menu is not built yet or has no refresh action.
     * startProgressWhenReady records a spinner request made while the item was null so that
     * onCreateOptionsMenu can honour it. needRefreshAction decides whether the menu keeps the
     * refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK button and cancel
     * listener and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It is replaced wholesale when the playlist manager
     * broadcasts a loaded or expanded list. It may also be swapped for the service's own object
     * when isSamePlaylist says the two match.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * These views are looked up lazily and reset to null in onStop or playTrackAt, so the next use
     * finds the view of the current layout.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Bound to the looper of the thread that creates the activity. showTrackInfo and the fetch
     * failure paths post their dialog work through it.
     */
    private final Handler handler = new Handler();

    // Toggles the elapsed time view on and off
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Example: with timeBlinkVisible false, the first tick hides the time and sets the
                // flag, and the next tick shows it and clears the flag. This repeats until
                // blinker.stop() is called and the receiver forces the view visible again.
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Track index from the AutoPlayTrack extra, read only on a fresh start; -1 means none. It is
     * consumed, whether or not it plays, by whichever of onServiceConnected or refreshPlaylistView
     * runs once both a playlist and a service exist.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // The binder carries a reference to the service, and the null checks below guard
            // against a null result from its get().
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            // Update the UI if we are already playing
            updatePlaybackUi();

            // updatePlaybackUi has already run against whatever the service was playing. A paused
            // track on this playlist now starts the blinker, as the Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();

                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                // Get the service's playlist. It might be different from the one that we have
                // loaded.
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service's playlist decides the outcome. A non-empty one that isSamePlaylist
                // matches is adopted, so both sides share one object with one current index and
                // state. A null or empty one is replaced by ours. This block leaves a different
                // non-empty playlist in place.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // If the service's playlist is equal to ours, we take the service's one.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPaused(false);

                        // Tell the adapter to show the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                }

                // By precedence this reads: stopped, or paused on a playlist other than ours. It
                // is evaluated after the reconciliation above, so it sees the service's playlist
                // as it now stands.
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());

                // An explicit track from the launching intent wins over the generic pending flag.
                // Both are cleared here whether or not playback starts, so a later reconnect does
                // not try to auto-play again.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // Once bound, switchTo is called with the shared file name, and then mergeAndDelete is
            // called with this screen's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio173886_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // serviceHandle is dropped together with the binding.
            serviceHandle = null;
        }
    };

    /**
     * Updates the seek bar and elapsed time from audioService.getPosition, where -1 means no
     * position and shows 0:00. It reposts itself every 1000 ms only while the service reports
     * playing, so pausing or stopping ends the loop. updatePlaybackUi schedules the first run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The delayed post goes through the seek bar when one exists; otherwise it
                        // goes through the elapsed time view.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "radio_event".
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * From API 23 (M) onward, writing system settings needs an explicit grant from the user. On
     * older versions the install-time permission applies, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony. Both building and handling the ringtone entry consult
     * it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;

        return true;
    }

    /**
     * False for a null service, a null or empty path, or a path whose location from getItemPath
     * has no file on disk.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Builds the share text for a track. It takes the title, then any of artist, album and year in
     * parentheses, then the url when item.hasUrl(), all wrapped in the listening_to string.
     * Example: title Song, artist Band, no album, year 1999 and a url gives Song (Band, 1999), a
     * space, then the url. With no title only the url is used. With neither, or a null item, an
     * empty string goes into the format.
     */
    private String describeTrack(AudioItem item)
    {
        String trackInfo = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";

                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }

                trackInfo = title;
            }
            else
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                    trackInfo = item.uri;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Runs the three ringtone actions once write-settings access is settled. It first records the
     * request in the pending fields, then checks WRITE_EXTERNAL_STORAGE, where 0 is
     * PERMISSION_GRANTED. Without the permission it either explains and asks through
     * showPermissionDialog or asks directly, and returns with the request still pending. The
     * request code is reused so onRequestPermissionsResult can tell the three actions apart. With
     * the permission, requestCode 1, 2 or 3 selects the RingtoneManager type, and the pending
     * fields are cleared afterwards.
     */
    private void startRingtoneAction(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the stored pendingRequestCode.
                                // Cancel, or any other button, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio173886.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(Radio173886.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }

        switch (requestCode)
        {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Shows a rationale first. On OK it opens the system write-settings screen for this package
     * with request code 50, and onActivityResult picks up the pending action when the user
     * returns. Cancelling clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered even when no title
     * view exists.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * colorToucan is the text color to apply, or -1 to take it from the toolbar_theme attribute.
     * If that attribute does not resolve, toolbarTextColor keeps its earlier value. The icon color
     * is then derived from the same theme, with the text color passed along. The play, pause and
     * stop icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color. The
     * title and time texts take the text color.
     */
    private void applyToolbarColors(int colorToucan)
    {
        // Get the theme color if we need it
        if (colorToucan == -1)
        {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (resId != 0)
            {
                colorToucan = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
                toolbarTextColor = colorToucan;
            }
        }
        else
        {
            toolbarTextColor = colorToucan;
        }
        toolbarIconColor = toolbarTextColor;

        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (resId != 0)
        {
            toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resId), toolbarTextColor);
        }

        ImageView play = findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(toolbarTextColor);

        TextView timeCurrent = findViewById(R.id.time_current);

        if (timeCurrent != null)
            timeCurrent.setTextColor(toolbarTextColor);

        ImageView stop = findViewById(R.id.stop);

        if (stop != null)
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Checks, in order: external storage, a loaded playlist, a valid index, that the item is not a
     * live stream, and, for the ringtone type only, that the device has telephony. Each failure
     * shows a long toast. On success, SetRingtoneService is started with the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int itemIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(itemIndex))
                    selectedItem = playlist.getItem(itemIndex);

                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        String name = ringtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                            serviceIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            serviceIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String name = ringtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist's current index, then takes the item from the adapter. Only with an item
     * and a connected service does it hand this playlist to the service and send the play action
     * with TRACK_INDEX. Without a service, only the index moves. recyclerView must already be set,
     * which onCreate does.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ?
                null : (AudioItem) adapter.getItem(index);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);

            // The action string and target class both come from the service instance, so the
            // request reaches the same service class. The same intent is reused for bindService
            // when no binding exists yet.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the now playing text view so we can get a refreshed one after an orientation change
            trackTitleView = null;

            // If we aren't connected to the service, we have to bind to it first
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Null or empty text is ignored, so callers can pass a missing message.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Localised name for a RingtoneManager type, used in the error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        String name = null;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Applies the mode to the service and to the playlist, then stores the enum name under
     * REPEAT_MODE in the shared AudioActivity preferences. commit writes synchronously on the
     * calling thread. A null or empty message skips the toast, as the options menu items do.
     */
    @SuppressWarnings("SameParameterValue")
    private void setRepeatMode(RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * and stores it under PLAYLIST_MODE. getPlaylistMode reads the playlist first, so the shuffle
     * toggle in onClick flips whatever this playlist holds.
     */
    @SuppressWarnings("SameParameterValue")
    private void setShuffleMode(ShuffleMode shuffleMode, String statusMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers dismissal by back press or an outside tap.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True only with a connected service whose playlist isSamePlaylist considers equal to ours.
     * The receivers and most UI updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService != null)
        {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                return true;
        }

        return false;
    }

    /**
     * Shows pause only when the service is playing this playlist; every other case shows play.
     * Example: if the service is playing another screen's playlist, isPlaying is true but this
     * screen still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingTrack = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (playingTrack)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playingTrack)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null urls count as not new, and so does a url equal to lastBadHtml.
     */
    private boolean hasNewHtml(String url)
    {
        boolean isNew = false;

        if (url != null && !url.equals(lastBadHtml))
            isNew = true;

        return isNew;
    }

    /**
     * Completion path for the track info fetch. It clears the task and item at once, so the
     * progress dialog's cancel handler then finds nothing to cancel. The UI work is posted to the
     * handler, where the progress dialog (id 3) is removed and the info dialog (id 2) is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The != is a reference test against the object returned by TrackInfo2.empty().
                    // Example: the title "Song" with the description "Live" becomes "Song", two
                    // line separators, then "Live".
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String description = info.getSongTitle();
                        boolean hasDescription = description.length() > 0;

                        if (hasDescription)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
                        else
                            trackInfoTitle = item.title;

                        // Five lines: online or offline depending on whether status is non-zero,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each through its own format string.
                        trackInfoShoutcast =
                                (info.status != 0 ?
                                        getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Empty artist, album and year make onPrepareDialog hide those sections. The
                    // scroll offset returns to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * If the menu is not built yet, the request is parked in startProgressWhenReady and replayed
     * by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Also clears any parked request, so a later menu build does not start the spinner.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is fetched only when
     * trackTitleView is null, which playTrackAt and onStop arrange by clearing it. The time shows
     * the current position, or 0:00 for -1 or an inactive service. The progress loop is scheduled
     * 1000 ms ahead while playing.
     */
    void updatePlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                String timeText = (position != -1) ? TimeFormatter.format(position) : "0:00";

                setTimeText(timeText);

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than in the
     * intent, so it is set before the service is started. The FILENAME extra names the file to
     * save to.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.action.SAVE", null, this,
                Radio173886_PlaylistManager.class);

        intent.putExtra(  // file name to use for saved playlist
                "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
                "Radio173886_playlist.json");

        Radio173886_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the service's playlist in line with a freshly loaded one
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    int newIndex = servicePlaylist.getCurrentIndex();

                    // Keep the track the service is on, looking it up in the loaded playlist if needed
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            newIndex = loadedPlaylist.indexOf(currentItem);

                            if (newIndex == -1)
                                newIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            newIndex = -1;
                    }

                    if (loadedPlaylist.isValidIndex(newIndex))
                        loadedPlaylist.setCurrentIndex(newIndex);
                }
                // The playback state is copied whenever the service had a playlist, before the
                // service receives the loaded one.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Preference file shared under the AudioActivity name, unlike saveListPosition, which uses
     * this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence: this playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode shuffle = null;

        if (shuffle == null)
        {
            if (playlist != null)
                shuffle = playlist.shuffleMode;
            else if (audioService != null)
                shuffle = audioService.getShuffleMode();
            else
                shuffle = ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * maxAgeMillis is how stale a saved playlist may be. onCreate and onRestart pass 86400000,
     * which is 24 hours. onCreate passes 0 while track info is showing or being restored. The
     * manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts are handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.action.LOAD", null, this,
                Radio173886_PlaylistManager.class);

        intent.putExtra(
                // file name to use for saved playlist
                "com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
                "Radio173886_playlist.json");

        intent.putExtra(
                // how old a saved playlist can be before it's considered out-of-date
                "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Builds a playlist carrying this screen's path, modes and class name as id, and passes it
     * through the static handoff. The resource array ids go in the intent for the manager service,
     * together with the file name and the SAVE_AFTER_EXPANDING flag. The spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio173886_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio173886/radio_playlist_16";
        expander.loadMode = LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();

        // Hand the playlist to the playlist manager as its loaded playlist
        Radio173886_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio173886_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio173886_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173886_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio173886_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173886_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Put up the spinning circle in the Refresh action item
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards hands it the current playlist, then restores
     * the saved scroll position. If the service is connected, it then runs the same auto-play
     * decision as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173886));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // Check if we need to auto-play a track
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. In every other state the auto-play request is dropped, but both flags
                // are still cleared.
                if (audioService.isStopped() ||
                        audioService.isPaused() && (!sameList))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && (!sameList))
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and the list position as its item id, which
     * onContextItemSelected reads back. The groups are 6 track info, 1 ringtone, 2 notification
     * sound, 3 alarm sound and 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmSoundAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio173886_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    // Specifies the parent to display on the toolbar
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return andromoHelper.isParentReachable(this, "material");
    }

    /**
     * Request code 50 marks the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access was granted and an action is pending,
     * startRingtoneAction resumes it and goes on to the storage permission check. Otherwise the
     * pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system's write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    startRingtoneAction(pendingRequestCode, pendingItemIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play sends the play action for the playlist's current index, or 0 without a playlist.
     * Previous and next go to the service when it is on this playlist; otherwise they only move
     * this playlist's index and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE.
     * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // PLAYER_TYPE 3 travels with the intent here, matching the playerType of 3 set on
                // the service just before.
                intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // isPlayingCurrentPlaylist returning true means audioService is non-null in this
            // branch.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
                playlist.next(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Without a playlist the cycle starts from OFF, so the first tap selects ONE_TRACK.
            RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index set by onCreateItemContextMenu, and the group id is the
     * action; an item id of -1 goes straight to the superclass. Group 6 stores the item and opens
     * progress dialog 3, whose onPrepareDialog starts the fetch. Groups 1 to 3 need write-settings
     * access first. Groups 11 to 19 act on the cache and the player. Unknown groups fall to the
     * superclass, and handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();

        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();

        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);

                if (item != null)
                {
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // With write-settings access, the storage check runs at once; without it, the
                    // user is sent to the settings screen first.
                    if (canWriteSettings())
                        startRingtoneAction(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if (notificationSoundAllowed)
                {
                    if (canWriteSettings())
                        startRingtoneAction(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if (alarmSoundAllowed)
                {
                    if (canWriteSettings())
                        startRingtoneAction(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            String trackText = describeTrack(item);
                            String shareText = trackText.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, themeAccentColor))
                                    : trackText;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 11:
                // Download the track and play it when done
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because PendingIntents that differ only in extras match an existing one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        // The play intent is not sent now; it is wrapped in a PendingIntent and
                        // handed to the download. It carries the track index, player type,
                        // playlist id, manager action prefix, title, and a PendingIntent for the
                        // manager's load intent on the saved playlist file.
                        Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio173886_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);

                        Intent loadIntent = Radio173886_PlaylistManager.createLoadIntent(this, "Radio173886_playlist.json");
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes to AudioCacheService as a DOWNLOAD intent with AUTOPLAY set and
                            // the PendingIntent attached.
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri, false, true, autoPlayIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                // Download the track
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    // Live streams and items that are not downloadable are skipped without a
                    // message.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.requestDownload(item.uri);
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the service is on this playlist and the chosen
                // row is its current track.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Resets the saved playback progress of a track to 0. For the service's current
                // track the player is reset as well. For other tracks only the cache entry
                // changes, which needs a bound cache service. The list redraws only when something
                // changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        audioService.reset();

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteCached(item.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Managed dialogs: id 2 is the track info dialog built around trackInfoView, and id 3 is the
     * indeterminate progress shown while info is fetched. onPrepareDialog fills both each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is either pinned to the toolbar with its icon or removed, according to
     * shareVisible. The refresh item is kept and remembered only when needRefreshAction is set. A
     * spinner request parked by showRefreshAction starts at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Most items return true. The shuffle items set the mode and still return false, so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            // Share text prefers what the service reports as now playing, skipping the no_track
            // placeholder, and appends the current item's url. Without an active service it
            // describes the playlist's current track. If there is no text at all, it falls back to
            // the station name.
            case R.id.share:
            {
                String trackText = "";

                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                        trackText = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (trackText.length() > 0)
                            trackText = trackText + " ";
                        trackText = trackText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    trackText = describeTrack(playlist.getCurrentItem());

                String shareText = trackText.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, themeAccentColor))
                        : trackText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds with the START action and player type 3 unless a bind is done or under way. It then
     * registers the audio, ringtone and playlist manager receivers on the local broadcast manager.
     * Each receiver is created only when null, matching onStop, which unregisters and nulls them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Get the broadcasts coming from the audio service
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Get the broadcast from SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Get the broadcasts from the playlist manager service
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Update the UI in case the service is already playing
        updatePlaybackUi();
    }

    /**
     * Saves the playlist if it is expandable and the manager is not already saving or expanding
     * it. It then cancels the cache sync, unbinds the audio service and unregisters the three
     * receivers. Finally it forgets the title and seek bar views so they are looked up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio173886_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            // Unregister to stop listening for broadcasts from the audio service
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // In case we started the animation on the refresh item
        hideRefreshAction();
    }

    /**
     * Saves the list scroll position and current track to this activity's preferences before it
     * leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For id 2, each section (artist, album, year, stream info, description) is shown only when
     * its string is non-empty, and its heading and divider follow the text. The scroll restore is
     * posted so it runs after the dialog lays out its new text. For id 3, the fetch for
     * trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the dialog
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // A live stream is queried with StreamInfoTask only when its url differs from
            // lastBadHtml; otherwise the dialog opens at once with TrackInfo2.empty(). Assets go
            // through AssetInfoTask and any other item through FileInfoTask, each with a tag
            // callback. A null item posts the no-info runnable instead.
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (hasNewHtml(item.uri))
                    {
                        trackInfoItem = item;

                        StreamInfoTask task = new StreamInfoTask(new Radio173886StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = item;

                InfoCallback listener = new Radio173886TagInfoCallback(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try
                    {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder radio and uri a.mp3 open radio/a.mp3, while a null or
                        // empty folder opens a.mp3 alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If openFd fails, the fetch state is cleared and the failure runnable is
                        // posted, and the task is never started.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Radio173886AssetInfoFailedRunnable(this, item));
                        }
                        return;
                    }
                }

                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (handler != null)
            {
                handler.post(new Radio173886NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from startRingtoneAction. A granted first result (0) sets the matching
     * type for pendingItemIndex, and a denied or empty result does nothing. The pending fields are
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here are read back in onCreate. The dialog's live scroll position is
     * captured only while the dialog is showing; otherwise the last stored offset is not
     * rewritten.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For an expandable playlist, an EXPANDED status from the manager triggers a new expansion. A
     * SAVED status reloads the saved file if it is at most 24 hours old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();

            // Get the current status of the playlist manager
            PlaylistStatus playlistStatus = Radio173886_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * A background of -1 means no color is applied. The text color is applied either way, and -1
     * there means it is resolved from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarBackgroundColor = backgroundColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarBackgroundColor);
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the control bar and the list, restores saved dialog and toolbar state, and records
     * auto-play requests from the intent. It then gets a playlist. If the manager is idle, an
     * expandable playlist is requested from it, while a plain one is built from the resource
     * arrays and shown at once. If the manager is busy, its broadcast will deliver the playlist,
     * so only the spinner may be started here.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173886_activity_title);

        // Inflate the playback controls
        ViewStub viewStub = findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
            // id.
            viewStub.setInflatedId(View.NO_ID);

            View inflated = viewStub.inflate();

            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Get a reference to the recycler view
        recyclerView = findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeAccentColor == -1)
            themeAccentColor = StationNames.getDefaultId(this);

        // Becomes true when the dialog was showing or a fetch was in progress, and it selects the
        // max age passed to loadPlaylist below.
        boolean restoringTrackInfo = false;

        if (savedState != null)
        {
            // Remember if the track info dialog was showing
            restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedState.getString("LastBad7Html");

            trackInfoItem = savedState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Get the title of the track currently playing, or error message.
            statusText = savedState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            // Did the user request the Refresh action?
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        boolean configChange = (savedState != null);

        // Record anything interesting about the intent that got us started
        Intent startIntent = getIntent();

        if (startIntent != null)
        {
            // The auto-play extra is read only on a fresh start; a recreated activity sets -1 and
            // ignores it.
            autoPlayTrack = savedState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher sets this true. A launch with fromNotification
        // true, or any recreation, leaves it false.
        autoPlayPending = (!configChange && !fromNotification);

        // If the playlist manager is working on the playlist, we show the progress
        // circle on the refresh menu item. Otherwise, we load or build the playlist.
        if (!Radio173886_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio173886_track_types, R.array.Radio173886_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of 0 is passed when the track info dialog is showing or a fetch is
                // being restored; otherwise 24 hours is used.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ?
                        86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio173886/radio_playlist_16";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                                this,
                                R.array.Radio173886_track_files,
                                R.array.Radio173886_track_titles,
                                R.array.Radio173886_track_descriptions,
                                R.array.Radio173886_track_types);

                resourceExpander.loadMode = LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.id = getClass().getName();

                playlist = resourceExpander.build();

                // Set up the playlist view
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resources.
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio173886_track_types, R.array.Radio173886_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the service is working on the playlist, start the refresh progress.
            if (Radio173886_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // Called with -1, so the text color comes from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    // Brings the cache states of the playlist's items up to date
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground and onPostExecute read its
         * playlist, services and list.
         */
        Radio173886 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Walks the playlist, stopping early on cancellation, and reconciles each tracked cache
         * entry with the files on disk. A cached flag is cleared unless onWifi (from
         * NetworkUtils.isStorageReady) holds and the file exists. A DOWNLOADED entry without the
         * flag either gets the flag or drops to NONE. Returns whether anything changed, as a
         * Boolean.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist activityPlaylist = activity.playlist;
            boolean contentChanged = false;

            if (activityPlaylist != null && activity.audioCacheService != null)
            {
                boolean onWifi = NetworkUtils.isStorageReady();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Is the service's playlist the same one being displayed?
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service is on another playlist, the current track is
                    // AudioItem.empty() and isPlaying is false, so no row is treated as the
                    // current track.
                    AudioItem currentTrack = (isPlaying) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nTracks = activity.playlist.size();

                    for (int track = 0; track < nTracks && !isCancelled(); ++track)
                    {
                        AudioItem item = activity.playlist.getItem(track);

                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.isTracked(itemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                                if (cacheItem.cached)
                                {
                                    if (!(onWifi && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(itemUrl, false);
                                        contentChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);

                                    contentChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED entries are requested for download when downloads are
                                // allowed. PLAYING or STREAMING marks left on rows that are not
                                // the service's current track become STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.requestDownload(item.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                    contentChanged = true;
                                }
                            }

                            // The current track then takes STREAMING or PLAYING while playing, or
                            // PAUSED while paused; in other states it keeps what was set above.
                            if (isPlaying && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(itemUrl,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(itemUrl,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    contentChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(itemUrl,
                                            CacheItem.CacheState.PAUSED);
                                    contentChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the disk checks run, and continue skips rows that
                    // need no change so they do not set contentChanged.
                    int nTracks = activity.playlist.size();

                    for (int track = 0; track < nTracks && !isCancelled(); ++track)
                    {
                        AudioItem item = activity.playlist.getItem(track);

                        if (item != null)
                        {
                            String itemUrl = item.uri;

                            if (activity.audioCacheService.isTracked(itemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                                if (cacheItem.cached)
                                {
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(itemUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(itemUrl,
                                                CacheItem.CacheState.NONE);
                                }
                                contentChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return contentChanged;
        }

        @Override
        protected void onPostExecute(Object resultObj)
        {
            // The list redraws only if the task was not cancelled, something changed and the list
            // still exists.
            Boolean changed = (Boolean) resultObj;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences. The playlist's playback state and current index are stored alongside it.
     * restoreScrollPosition reads listIndex back.
     */
    void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to 0 when nothing was saved.
     */
    void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Receives the audio service's local broadcasts. Each one is ignored unless the service is on
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            String action = broadcastIntent.getAction();

            // If the broadcast is from a playlist that isn't the one we're playing,
            // do nothing.

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action))
            {
                String statusString = broadcastIntent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                broadcastIntent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);

                // Preparing and Playing stop the blinker and force the time visible, while Paused
                // starts the blinker. Stopped resets the seek bar and time, shows play, and blanks
                // the title unless it is the no_track text. The list redraws after every state
                // change so the row indicators follow.
                switch (status)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Reset the seekbar if it exists
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Reset the elapsed time view
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions arrive in the SEEK_POSITION extra, 0 when absent, and the seek bar
                // follows only if it exists.
                if (seekBar != null)
                {
                    int position = broadcastIntent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = broadcastIntent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // If the broadcast has a new now playing text to display, display it
                String statusText = broadcastIntent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");

                // The local statusText hides the field, so the field is reached through
                // Radio173886.this. Example: an empty text shows no_track. A real text arriving
                // while the service is stopped and the screen shows another real title becomes
                // empty. Otherwise the text is shown as received.
                if (statusText == null || statusText.length() == 0)
                    statusText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Radio173886.this.statusText != null &&
                        !Radio173886.this.statusText.equals(getString(R.string.no_track)))
                {
                    statusText = "";
                }
                setTrackTitle(statusText);
            }
            else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action))
            {
                // Errors replace the title text; a null message leaves the title unchanged.
                String errorMessage = broadcastIntent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles the playlist manager's results. For LOADED and EXPANDED, the choice to give the
     * service this playlist is made against the old playlist before the field is replaced. The new
     * list gets repeat OFF and the old list's shuffle mode, because getPlaylistMode runs before
     * the swap. Only the LOADED branch saves the list again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            String action = broadcastIntent.getAction();

            if ("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand our playlist to the service if it has none or the same one.
                boolean setServicePlaylist = false;

                // setServicePlaylist is true only when audioService was non-null at this check.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        setServicePlaylist = true;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio173886_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist(); // Save it for the next time the app starts

                    if (setServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI in case the service is changing
                    updatePlaybackUi();

                    // A paused service on this playlist restarts the blinker, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so build it again
                expandPlaylist(); // Starts refresh circle
            }
            else if ("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only hand our playlist to the service if it has none or the same one.
                boolean setServicePlaylist = false;

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        setServicePlaylist = true;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio173886_PlaylistManager.getCurrentPlaylist();

                // Whether or not a playlist was delivered, the spinner is removed after this
                // block.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (setServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Remove the refresh circle
                hideRefreshAction();
            }
            else if ("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlevan.lisbonradios.Radio173886.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the playlist manager's status
                String statusString = broadcastIntent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws for an unknown status name. Among the statuses, only
                    // ERROR_EXPANDING has an effect, which is removing the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        // Something went wrong while refreshing the playlist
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
            String action = broadcastIntent.getAction();

            if (!"com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent broadcastIntent)
        {
        }
    }
}
