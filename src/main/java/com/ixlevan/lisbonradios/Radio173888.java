/*
 * Runs a radio station screen that shows a playlist in a RecyclerView through PlaylistAdapter and
 * drives playback by binding to AudioService and sending it intents. onCreate either builds the
 * playlist from resource arrays at once or asks Radio173888_PlaylistManager to load or expand it,
 * and the manager's reply reaches PlaylistManagerReceiver, which installs the list and passes it
 * to syncWithService. onStart binds the service and registers three local broadcast receivers, and
 * onStop undoes both, so service broadcasts update the controls only between those two calls.
 * Toolbar, button and context-menu actions all work on the shared playlist and audioService
 * fields. Setting a ringtone, notification or alarm sound goes through a two-step permission chain
 * that is remembered in pendingRequestCode and pendingTarget.
 */
package com.ixlevan.lisbonradios;

import android.Manifest;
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
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu, both in this class.
 */
public class Radio173888 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    // Context menu groups, also used as permission request codes for the sound types
    private static final int CM_CMD_RINGTONE = 1;
    private static final int CM_CMD_NOTIFICATIONS = 2;
    private static final int CM_CMD_ALARMS = 3;
    private static final int CM_CMD_SHARE = 4;
    /**
     * Group id of the track information entry; onContextItemSelected answers it by showing
     * PROGRESS_DIALOG, which starts the lookup.
     */
    private static final int CM_CMD_TRACK_INFO = 6;
    /**
     * onCreateItemContextMenu adds entries only for groups 1 to 4 and 6, while
     * onContextItemSelected also handles groups 11 to 19 for playback and cache commands.
     */
    private static final int CM_CMD_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_CMD_CACHE = 12;
    private static final int CM_CMD_MAKE_AVAILABLE = 13;
    private static final int CM_CMD_PLAY = 14;
    private static final int CM_CMD_PLAY_TRACK = 15;
    private static final int CM_CMD_PAUSE = 16;
    private static final int CM_CMD_STOP = 17;
    private static final int CM_CMD_RESET_POSITION = 18;
    private static final int CM_CMD_DELETE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen, kept apart from the codes 1 to 3 used for
     * the storage permission so onActivityResult can tell which step returned.
     */
    private static final int PERMISSION_WRITE_SETTINGS_REQ_CODE = 50;

    /**
     * Background color last received in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultId, and both share
     * actions pass it to StationNames.getName when they need the station name as fallback text.
     */
    int themeColor = -1;

    /**
     * Request code (1 to 3) and playlist position of a sound request waiting for a permission
     * answer, with -1 in both meaning none. Dialog cancels, refusals and completed requests reset
     * both, so a late callback finds nothing to apply.
     */
    private int pendingRequestCode = -1;
    private int pendingTarget = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle; it is saved in onSaveInstanceState and compared with the
     * no_track string when playback stops or new now-playing text arrives.
     */
    private String statusText;

    /**
     * Created lazily by showToast and then reused, so repeated messages go through one Toast
     * object.
     */
    private Toast toast = null;

    /**
     * -1 & 0xDFFFFFFF gives 0xDFFFFFFF, white with alpha 0xDF (223 of 255); applyToolbarColors
     * overwrites primaryColor and secondaryColor once the toolbar theme is known.
     */
    private int primaryColor = -1 & 0xDFFFFFFF;
    private int secondaryColor = -1 & 0xDFFFFFFF;

    // Status of the service connection
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    // List of tracks
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Set to true to enable setting as ringtone, notification sound and alarm sound
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    // Set to true to enable sharing a station or track
    private boolean shareEnabled = true;

    // Set to true to show an option to share a station in the toolbar
    private boolean shareMenuEnabled = true;

    // UI elements
    private AudioService audioService;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;

    // Receivers of local broadcasts
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Used for blinking the time while paused
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, so runnables posted from showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Screen rotation when created
    private int lastRotation = -1;

    // Track that should be played when the playlist is ready, or -1 for none
    private int autoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from the notification; asks for track 0 once both
     * the playlist and the service exist, unless autoPlayTrack names a track.
     * refreshPlaylistAdapter and onServiceConnected each consume it, whichever sees both first.
     */
    private boolean autoPlayPending;

    // Track information dialog
    private View trackInfoView;
    private boolean retainingInstance;
    /**
     * Scroll offset of the description in the track info dialog, read from the view in
     * onSaveInstanceState and reapplied in onPrepareDialog after recreation; a new result resets
     * it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose information is being fetched, or null. It is saved as a Parcelable, so a lookup
     * interrupted by rotation runs again when the recreated PROGRESS_DIALOG is prepared.
     */
    AudioItem gettingTrackItem;

    // Get track information task
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the network lookup and shows only basic
     * information; saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    // Refresh the playlist when menu is selected
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean needRefresh;
    /**
     * The list this screen shows. onServiceConnected may swap in the service's instance and
     * PlaylistManagerReceiver the manager's, so code that uses it checks for null each time.
     */
    private Playlist playlist;

    // Handle cache callbacks
    private AudioCacheService audioCacheService;
    /**
     * Stores the bound AudioCacheService; while audioCacheService is null the context-menu cache
     * actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheApi cacheCallback;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Dialog codes
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Receives AudioService after bindService. On connect it refreshes the controls, then
     * reconciles the two playlists, then serves any pending auto-play, and that order matters
     * because playTrack hands the screen's current list to the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service comes through the binder's serviceReference. The result may be null, which is
            // why every later step here checks audioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service paused on this list restarts the blinking time display, since the screen
            // may have been recreated while playback was paused.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Synchronize the playlists
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the screen's copy is handed over in
                // the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Service has a playlist, see if it matches
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Same playlist, use the service's copy
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        // Pointing the adapter at the service's instance makes the rows and the
                        // service read one list object.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else
                {
                    // Service does not have a playlist, give it our copy
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                }

                // Auto-play runs only after the playlists are synchronised, so playTrack works on
                // the copy the service holds. As in refreshPlaylistAdapter, a service that is
                // already playing is left alone. Whichever of the two runs first
                // with both a playlist and a service consumes the request.
                boolean canAutoPlay = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track from the launch intent takes precedence over the plain
                // auto-play request, and both flags are cleared even when playback is not started,
                // so each request is acted on at most once.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Called when the connection is lost
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service once bound, then calls switchTo with audio_cache.dat followed by
     * mergeAndDelete with Radio173888_cache.dat, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio173888_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    // Toggles the visibility of the time field
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view may not have been looked up yet, since setCurrentTimeText fills the
            // field lazily.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update a progress bar and a time field from a Handler
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setCurrentTimeText(TimeFormatter.format(pos));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the title followed by the non-empty artist, album and year in parentheses, appends
     * the uri when the item has a URL, and wraps the result in the listening_to string. Example:
     * title "Jazz FM", no artist, album "Live", no year gives "Jazz FM (Live)". A null item puts
     * an empty text inside listening_to.
     */
    private String getListeningText(AudioItem item)
    {
        // Build the track title with its artist, album and year
        String temp = "";
        if (item != null)
        {
            temp = item.title;
            if (temp != null && temp.length() > 0)
            {
                String temp3 = item.artist;
                String temp4 = item.album;
                String temp5 = item.year;
                boolean haveArtist = temp3 != null && temp3.length() > 0;
                boolean haveAlbum = temp4 != null && temp4.length() > 0;
                boolean haveYear = temp5 != null && temp5.length() > 0;
                // Parts are joined with ", " only between the ones present, so no leading or
                // trailing comma appears.
                if (haveArtist || haveAlbum || haveYear)
                {
                    temp += " (";
                    if (haveArtist)
                    {
                        temp += temp3;
                        if (haveAlbum) temp += ", " + temp4;
                        if (haveYear) temp += ", " + temp5;
                    } else
                    {
                        if (haveAlbum)
                        {
                            temp += temp4;
                            if (haveYear) temp += ", " + temp5;
                        } else if (haveYear)
                            temp += temp5;
                    }
                    temp += ")";
                }

                if (item.hasUrl())
                    // Append the stream address
                    temp = (temp.length() > 0 ? temp + " " : "") + item.uri;
            } else
            {
                // Without a title the uri alone is used, and a null or empty uri becomes an empty
                // string.
                temp = item.uri;
                if (temp == null || temp.length() <= 0) temp = "";
                else temp = item.uri;
            }
        }
        return getString(R.string.listening_to, temp);
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission comes with installation, so only
     * newer versions need Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * Second step of setting a sound: records the request, then asks for WRITE_EXTERNAL_STORAGE,
     * after a rationale dialog when the platform suggests one, or calls applySound at once if
     * already granted. The answer to a request comes back in onRequestPermissionsResult with
     * requestCode 1 to 3, which maps to the ringtone type.
     */
    private void requestSoundPermission(int requestCode, int target)
    {
        // Stored first because the dialog and permission callbacks run later and read these fields
        // rather than the arguments.
        pendingRequestCode = requestCode;
        pendingTarget = target;

        // Setting a sound requires permission to write external storage
        if (ContextCompat.checkSelfPermission(Radio173888.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Permission not granted. See if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio173888.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission
                                ActivityCompat.requestPermissions(Radio173888.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request so no later
                                // callback applies it.
                                pendingRequestCode = -1;
                                pendingTarget = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        pendingRequestCode = -1;
                        pendingTarget = -1;
                    }
                });
            } else
            {
                // No explanation needed, just ask for the permission. We will get a callback
                // in onRequestPermissionsResult() when the user answers
                ActivityCompat.requestPermissions(Radio173888.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else
        {
            // Permission already granted
            switch (requestCode)
            {
                case CM_CMD_RINGTONE:
                    applySound(target, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CM_CMD_NOTIFICATIONS:
                    applySound(target, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CM_CMD_ALARMS:
                    applySound(target, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTarget = -1;
        }
    }

    /**
     * First step when the app may not change system settings: explains why, then opens the system
     * write-settings screen for this package. onActivityResult with
     * PERMISSION_WRITE_SETTINGS_REQ_CODE rechecks and, if now allowed, continues to
     * requestSoundPermission with the saved code and target.
     */
    private void requestWriteSettingsPermission(int requestCode, int target)
    {
        pendingRequestCode = requestCode;
        pendingTarget = target;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface d, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start the permission request activity with a callback so we can ask
                        // to set it again
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens this app's entry directly instead of the full
                        // list of apps.
                        intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_REQ_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTarget = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                pendingRequestCode = -1;
                pendingTarget = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back presses and outside taps go to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has a phone; the first
     * failed check shows its toast. When all pass, SetRingtoneService gets the item, the playlist
     * folder and the type.
     */
    private void applySound(int position, final int ringtoneType)
    {
        // Set the track as ringtone etc.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // isValidIndex guards the lookup because position may be pendingTarget, saved
                // before a later playlist reload.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                        // Can't set live stream as ringtone etc.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        // Wi-fi only device, can't set as ringtone!
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else
                    {
                        // Set the ringtone etc.
                        Intent intent = new Intent(Radio173888.this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    // Processes broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Update the UI
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the new title and the pause button at once and resets the
                    // time to 0:00 before the first position broadcast arrives.
                    case Preparing:
                        // Set new track title and show the pause button
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows the no_track text, so that
                    // text stays visible after a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinking time display, which Preparing, Stopped and
                    // Playing each stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after each state change so the adapter reads the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action))
            {
                int pos;
                // The seek bar may be null after onStop clears it; the time text is updated either
                // way, and a missing extra counts as position 0.
                if (seekBar != null)
                {
                    pos = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else
                {
                    pos = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. A non-empty text arriving while the
                // service is stopped is replaced by an empty string when the current title is set
                // and is not no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action))
            {
                // No-op!
            } else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches leave the
     * UI unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // No-op!
            } else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action))
            {
                // No-op!
            }
        }
    }

    // Processes results from PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Set the playlist and refresh the UI
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio173888_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    // Only the LOADED path saves here; the EXPANDED path comes from an expansion
                    // started with SAVE_AFTER_EXPANDING set.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list was loaded, so ask the manager to expand one from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Update the playlist in the UI and show it is no longer being expanded
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio173888_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the animation stops after every
                // EXPANDED reply.
                stopRefreshAnimation();
            } else if ("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No-op!
            } else if ("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf needs the extra to be the exact name of a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // No change
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Shows the status text, such as the current track title
    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing, so the text survives into
        // onSaveInstanceState and is shown again after recreation.
        statusText = text;
        // Looked up lazily because onStop and playTrack set the field to null.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    // Shows the current playback position
    private void setCurrentTimeText(String text)
    {
        // Same lazy lookup as the title view, so callers may use it before the controls are found.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int res;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(res);
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing; otherwise the single lazily created Toast gets the new
        // text and is shown.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking()
    {
        // Does nothing while the time view is unknown, because stopping includes making that view
        // visible again.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and time back to zero, looking the seek bar up again if onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri is treated like a known
     * bad stream, so onPrepareDialog shows basic information without a lookup.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the screen's list and to the service's list, then stores it under
     * PLAYLIST_MODE in the shared preferences that getPlaylistMode reads first; a null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored by enum name and read back with valueOf, so renaming a ShuffleMode
                // constant makes older saved values fail to parse.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously and returns only when the value is stored.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through setRepeatMode while the screen's list field is set
     * directly; the name is stored under REPEAT_MODE in the shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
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
        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Hands a newly loaded playlist to the service, keeping the current track if it is the same playlist
    private void syncWithService(Playlist loaded)
    {
        // Without a service or a loaded list nothing happens.
        if (audioService != null && loaded != null)
        {
            // When the service holds a list that the screen's list does not equal but that is the
            // same playlist, the loaded copy inherits the service's current track. Example: the
            // service list's index is 3, but the playing item now sits at 5 in the loaded list, so
            // indexOf finds 5 and setCurrentIndex(5) follows; indexOfUri is tried when indexOf
            // fails.
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // Callers set this.playlist to loaded before calling, so a service list equal to
                // it skips the index search.
                if (!current.equals(this.playlist))
                {
                    // A different playlist returns at once, leaving the service and its list
                    // untouched.
                    if (!current.isSamePlaylist(loaded))
                        return;
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = loaded.indexOf(item);
                            if (index == -1)
                                index = loaded.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service had a list, so saveListState
                // later records the service's state.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist()
    {
        // The intent carries only the file name; the list itself is handed over through
        // setCurrentPlaylist before the service is started.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.action.SAVE", null, this, Radio173888_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173888_playlist.json");
        Radio173888_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only with a bound service whose list isSamePlaylist accepts; most UI updates and the
     * receiver are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called with a lookup result; clears the lookup fields first so a recreation from here on
     * does not start the lookup again, then posts the dialog work to handler so dialogs are
     * touched on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        gettingTrackItem = null;
        trackInfoTask = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcast;
                    // TrackInfo2.empty() means no stream data, so only the item's title and
                    // description are shown. Otherwise the song title goes below the station title
                    // after a blank line, and status, listeners, peak, maximum and bitrate fill
                    // the shoutcast section, one per line.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        // Add the shoutcast information
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle()
                            : item.title;
                        // Any nonzero status reads as online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + sep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + sep + getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else
                    {
                        // No shoutcast information
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Save the track info
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so values from an earlier lookup do not
                    // appear; onPrepareDialog hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts scrolled to the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
    }

    /**
     * Handles only the write-settings screen's return. The decision rests on canWriteSettings
     * rather than resultCode: if writing is now allowed the saved request moves on to the storage
     * permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_WRITE_SETTINGS_REQ_CODE)
        {
            if (canWriteSettings())
            {
                // Try setting the sound again
                if (pendingRequestCode != -1 && pendingTarget != -1)
                    requestSoundPermission(pendingRequestCode, pendingTarget);
            } else
            {
                pendingRequestCode = -1;
                pendingTarget = -1;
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
     * Menu entries carry the row position as item id and the command as group id, as added in
     * onCreateItemContextMenu; an id of -1 goes to the superclass. Pause, stop and reset act on
     * the service only when the row is its current track on this list.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int order = item.getItemId();
        if (order == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            case CM_CMD_PAUSE:
                if (audioService != null && playlist != null)
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(order))
                    {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                break;
            case CM_CMD_PLAY:
            case CM_CMD_PLAY_TRACK:
                playTrack(order);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CM_CMD_STOP:
                if (audioService != null && playlist != null)
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(order))
                    {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                break;
            case CM_CMD_RESET_POSITION:
                if (audioService != null && playlist != null)
                {
                    // For the service's current track on this list, the service is reset and the
                    // cached progress set to 0; any other row only has its cached progress
                    // cleared, which needs the bound cache service. Rows are redrawn only when
                    // something changed.
                    boolean update = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(order))
                    {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        audioService.reset();
                        update = true;
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemKey(order), 0);
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemKey(order), 0);
                        update = true;
                    }
                    if (update)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Each sound type needs write-settings access first, then the storage permission;
            // canWriteSettings picks which step to start from.
            case CM_CMD_RINGTONE:
                if (ringtoneEnabled)
                    if (canWriteSettings())
                        requestSoundPermission(CM_CMD_RINGTONE, order);
                    else
                        requestWriteSettingsPermission(CM_CMD_RINGTONE, order);
                break;
            case CM_CMD_NOTIFICATIONS:
                if (notificationSoundEnabled)
                    if (canWriteSettings())
                        requestSoundPermission(CM_CMD_NOTIFICATIONS, order);
                    else
                        requestWriteSettingsPermission(CM_CMD_NOTIFICATIONS, order);
                break;
            case CM_CMD_ALARMS:
                if (alarmSoundEnabled)
                    if (canWriteSettings())
                        requestSoundPermission(CM_CMD_ALARMS, order);
                    else
                        requestWriteSettingsPermission(CM_CMD_ALARMS, order);
                break;

            // Shares the row's listening text, falling back to listening_to with the station name
            // if that text is empty; missing playlist or item shows a toast and shares nothing.
            case CM_CMD_SHARE:
                if (shareEnabled)
                {
                    String msg = null;
                    if (playlist != null)
                    {
                        // Use track listening text
                        AudioItem audioItem = playlist.getItem(order);
                        if (audioItem != null)
                        {
                            msg = getListeningText(audioItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    // Show the sharing dialog
                    if (msg != null)
                    {
                        // ACTION_SEND with text/plain lets the user choose any app that accepts
                        // shared text.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                        startActivity(intent);
                    }
                }
                break;

            // Builds a PendingIntent that plays this row through AudioService, carrying the
            // playlist id, the manager's action prefix and a second PendingIntent that reloads
            // Radio173888_playlist.json, and hands it to a cache download with autoplay. Each
            // PendingIntent gets a fresh RequestCodes.next() code, so one download's intents are
            // not matched against and replaced by another's.
            case CM_CMD_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(order);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Download the track and play it when done
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", order);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio173888_PlaylistManager.getActionPrefix());
                        // A null or empty title is left out of the intent.
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                        Intent loadIntent = Radio173888_PlaylistManager.createLoadIntent(this, "Radio173888_playlist.json");
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null)
                        {
                            // A bound cache service takes the PendingIntent directly; otherwise
                            // the same request goes as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            else
                            {
                                Intent intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Same item checks as download-and-play but with autoplay off; live streams and items
            // that are not downloadable are ignored.
            case CM_CMD_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(order);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                            audioCacheService.requestDownload(audioItem.uri);
                    }
                }
                break;
            // Needs the bound cache service; without it this command does nothing.
            case CM_CMD_MAKE_AVAILABLE:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(order);
                    if (audioItem != null)
                        audioCacheService.setItemFlag(audioItem.uri, true);
                }
                break;
            case CM_CMD_DELETE_FROM_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(order);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else
                            audioCacheService.deleteCached(audioItem.uri);
                    }
                }
                break;

            // Only records the item and shows PROGRESS_DIALOG; onPrepareDialog starts the lookup,
            // so a dialog recreated after rotation starts it again.
            case CM_CMD_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(order);
                    if (audioItem != null)
                    {
                        gettingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the player controls, wires the buttons, sets up the list, restores saved dialog and
     * status state, reads any auto-play request, then obtains the playlist: built at once from
     * resources, requested from the saved file, or left to the manager's broadcast when it is
     * already busy. Receivers and the service are attached in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up the local broadcast manager, used to register the receivers
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173888_activity_title);

        // Inflate the player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View root = stub.inflate();
            if (root == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Get references to the views
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that content changes do not change its own size, so it can skip
        // measuring itself again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Value used to look up the station name in the share text
        if (themeColor == -1)
            themeColor = StationNames.getDefaultId(this);

        // Restore the state
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // trackInfoPending is true when the dialog was open or a lookup was in flight; it
            // makes the load below use a maximum age of 0 instead of a day.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            trackInfoPending = false;

        // Get play track setting
        Intent intent = getIntent();
        if (intent != null)
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
        boolean fromNotification = intent != null && intent.getBooleanExtra("fromNotification", false);
        // Opening from the notification leaves current playback as it is instead of asking to play
        // track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Restore a saved playlist or build the current one. The playlist callback reloads the view if loading is in progress
        if (!Radio173888_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173888_track_types, R.array.Radio173888_track_files);
            if (playlistExpandable)
            {
                // Get data from the saved version
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; the L suffix makes the product a long, as
                // loadPlaylistIfStale expects.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0;      // 24 hours
                loadPlaylistIfStale( maxAge );
            } else
            {
                // Build the playlist now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173888/radio_playlist_18";
                expander = expander.addTracks(this, R.array.Radio173888_track_files, R.array.Radio173888_track_titles,
                    R.array.Radio173888_track_descriptions, R.array.Radio173888_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which download-and-play later sends to
                // AudioService as PLAYLIST_ID.
                expander.id = this.getClass().getName();
                playlist = expander.build();
                // Built synchronously, so the adapter and any auto-play are set up now; if the
                // service is not bound yet, onServiceConnected runs the auto-play instead.
                refreshPlaylistAdapter();
            }
        } else
        {
            // After recreation the restored flags are kept; a fresh start recomputes them while
            // the manager is busy.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio173888_track_types, R.array.Radio173888_track_files);
            // Shows the refresh animation, or records it in progressWhenReady until the menu
            // exists.
            if ( Radio173888_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply the default toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs; their content is filled in onPrepareDialog each time they
     * are shown, and the progress dialog's cancel handler stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies the container; kept
                // in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface arg0)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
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

    /**
     * Keeps the share item when shareMenuEnabled and the refresh item when needRefresh; a refresh
     * requested before the menu existed, recorded in progressWhenReady, starts its animation now
     * that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share option in the toolbar, or remove it if shareMenuEnabled is false
        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }

        // Add the refresh option to the menu, running if still fetching the playlist
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Load deferred ads
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancel the track info task to avoid a window leak
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled stays false for the shuffle items, and for the repeat items without a playlist, so
     * those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Return true if you have handled the menu item, false for default handling
        boolean handled = false;
        switch (item.getItemId())
        {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Expand the playlist again
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode;
                    switch (item.getItemId())
                    {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;

                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;

                        default:
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                // Prefers what an active service is playing, then the screen's current row, then
                // the station name.
                String msg = "";

                // Get the current track title and stream address if playing
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                        msg += (msg.length() > 0 ? " " : "") + audioItem.uri;
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                    msg = getListeningText(playlist.getCurrentItem());

                // Fall back to the station name
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, StationNames.getName(this, themeColor));

                // Show the sharing dialog
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll and track state each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For TRACK_INFO_DIALOG each section (artist, album, year, shoutcast, description) shows its
     * heading, divider line and text when the text is non-empty and hides all three otherwise. For
     * PROGRESS_DIALOG it starts the lookup, so showDialog(PROGRESS_DIALOG) is what triggers
     * fetching.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Skips filling when showingTrackInfo is false or the view was never inflated.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistViews[] = {trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line)};
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistViews[0] != null)
                            artistViews[0].setVisibility(View.VISIBLE);
                        if (artistViews[1] != null)
                            artistViews[1].setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (artistViews[0] != null)
                            artistViews[0].setVisibility(View.GONE);
                        if (artistViews[1] != null)
                            artistViews[1].setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumViews[] = {trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line)};
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumViews[0] != null)
                            albumViews[0].setVisibility(View.VISIBLE);
                        if (albumViews[1] != null)
                            albumViews[1].setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (albumViews[0] != null)
                            albumViews[0].setVisibility(View.GONE);
                        if (albumViews[1] != null)
                            albumViews[1].setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearViews[] = {trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line)};
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearViews[0] != null)
                            yearViews[0].setVisibility(View.VISIBLE);
                        if (yearViews[1] != null)
                            yearViews[1].setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (yearViews[0] != null)
                            yearViews[0].setVisibility(View.GONE);
                        if (yearViews[1] != null)
                            yearViews[1].setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastViews[] = {trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line)};
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastViews[0] != null)
                            shoutcastViews[0].setVisibility(View.VISIBLE);
                        if (shoutcastViews[1] != null)
                            shoutcastViews[1].setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastViews[0] != null)
                            shoutcastViews[0].setVisibility(View.GONE);
                        if (shoutcastViews[1] != null)
                            shoutcastViews[1].setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descViews[] = {trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line)};
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descViews[0] != null)
                            descViews[0].setVisibility(View.VISIBLE);
                        if (descViews[1] != null)
                            descViews[1].setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else
                    {
                        if (descViews[0] != null)
                            descViews[0].setVisibility(View.GONE);
                        if (descViews[1] != null)
                            descViews[1].setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the lookup that matches the item type. Live streams use StreamInfoTask unless
            // the uri equals lastBadHtml. Assets use AssetInfoTask on an opened descriptor, and
            // everything else uses FileInfoTask. Without an item, the dialog is removed with a toast.
            case PROGRESS_DIALOG:
            {
                final AudioItem item = gettingTrackItem;
                if (item != null)
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(item.uri))
                        {
                            // Not a known bad stream, need to get the data
                            gettingTrackItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio173888StreamInfoListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { item.uri });
                        } else
                        {
                            // Known bad stream, show the basic information
                            TrackInfo2 info = TrackInfo2.empty();
                            showTrackInfo(item, info);
                        }
                    } else
                    {
                        gettingTrackItem = item;
                        InfoCallback callbacks = new Radio173888TagInfoCallback(this, item);
                        if (item.isAsset())
                        {
                            // Get asset file information
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String trackId = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    trackId = folder + "/" + trackId;
                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackId) });
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Radio173888AssetInfoFailedRunnable(this, item));
                            }
                        } else
                        {
                            // Get file information
                            FileInfoTask fileInfoTask = new FileInfoTask(callbacks);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] { item.uri });
                        }
                    }
                else
                {
                    // No item to get the track info for
                    if (handler != null)
                        handler.post(new Radio173888NoTrackInfoRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers to the storage request arrive with codes 1 to 3; on grant, the saved pendingTarget
     * is applied with the matching type. An empty grantResults, as happens when the request is
     * interrupted, counts as a refusal, and both pending fields are cleared afterwards in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Callback for the result from requesting permissions
        switch (requestCode)
        {
            case CM_CMD_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // Permission was granted
                    applySound(pendingTarget, RingtoneManager.TYPE_RINGTONE);
                break;

            case CM_CMD_NOTIFICATIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // Permission was granted
                    applySound(pendingTarget, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CM_CMD_ALARMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // Permission was granted
                    applySound(pendingTarget, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTarget = -1;
    }

    /**
     * Returning from the stopped state: an EXPANDED status asks for a new expansion, a SAVED
     * status reloads the file if older than a day, and other statuses start nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();

            // Expand the playlist again, or reload it if it is stale
            PlaylistStatus status = Radio173888_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000L;        // 24 hours
                loadPlaylistIfStale(maxAge);
            }
        }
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
     * Each value onCreate reads back is written here under the same key, so a key changed on one
     * side only is lost on rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save the track being looked up in case the task returns while the orientation is changing
        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status so we can show it after the view is recreated
        outState.putString( "StatusText", statusText);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio173888_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Called by the base activity to set the layout; audio_main must contain the recycler view,
     * because onCreate uses it without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Binds AudioService with BIND_AUTO_CREATE and registers the three local receivers, each
     * guarded so a second onStart without onStop does not register twice. bindService completes
     * asynchronously, so audioService may still be null at the final updatePlaybackUi;
     * onServiceConnected calls it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            // Bind to the service while we're visible
            serviceBinding = true;
            // The START action rides on the bind intent; bindService does not deliver it to the
            // service's onStartCommand.
            Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Register for broadcasts from the audio service
            IntentFilter filter;
            filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            // Register for broadcasts from the ringtone service
            IntentFilter filter;
            filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            // Register for broadcasts from the playlist manager
            IntentFilter filter;
            filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // When the activity is stopped, save the current playlist
        if (playlistExpandable && !Radio173888_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel the cache sync task if running
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if (serviceBound)
        {
            // Both flags are cleared so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister from incoming notifications of audio status
        if (audioServiceReceiver != null)
        {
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

        // Forget the views, they are looked up again when needed
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Writes the first fully visible row, the playback state name and the current index to this
     * activity's private preferences; -1 from the layout manager (no fully visible row) is stored
     * as 0, the top.
     */
    void saveListState()
    {
        // Save state
        if (layoutManager != null)
        {
            // Get the first completely visible item
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1)
                first = 0;

            // Save the preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // Save player state, current list scrolling position and selected track
                    editor.putInt("listIndex", first);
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
     * Order of sources: the PLAYLIST_MODE preference, then the screen's list, then the service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A fixed file name, so the shuffle and repeat settings live in one file that does not depend
     * on this class's name.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity",
            Context.MODE_PRIVATE);
    }

    void restoreListScroll()
    {
        // Restore any saved list state
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Reads listIndex written by saveListState, 0 meaning the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    // Call after the playlist has been reset or changed, or first started, to restore the scroll position
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap in the current list.
        if (recyclerView.getAdapter() == null)
            // No adapter set before
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173888));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore list scrolling position from a previous instance
        restoreListScroll();

        // Start playing if requested and the service is stopped, or paused on another playlist
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Start playing the specified track
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    // Called when the user taps a track
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // Starts playing a track in the current playlist
    private void playTrack(int position)
    {
        // The index is set before the service receives the list, so playback starts from the
        // tapped row.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The item comes from the adapter, so the adapter must already be set; without a service
        // nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so updatePlaybackUi rewrites the title from the service.
            trackTitleView = null;
            if (!serviceBound)
            {
                // The service wasn't bound, so bind to it and update the UI when it is bound
                serviceBinding = true;
                // Binding with the PLAY intent only connects; the play request itself was already
                // sent by startService.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
                // The service is already bound, so just update the UI now
                updatePlaybackUi();
        }
    }

    /**
     * Does nothing unless the service holds this list. An active service updates the title (only
     * when the view was cleared) and the position and, while playing, starts the once-a-second
     * progress loop; an inactive one shows 0:00. The play and pause buttons follow isPlaying in
     * both cases.
     */
    void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                // Show the current track until a broadcast gives us the current track
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Show the current position
                int pos = audioService.getPosition();
                // A position of -1 means unknown and shows 0:00.
                String timeString = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setCurrentTimeText(timeString);

                // Keep updating the position while playing
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000);			/* Update once a second */
            } else
            {
                // The track hasn't started yet
                String timeString = "0:00";
                setCurrentTimeText(timeString);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Gives the manager a playlist built from the expander settings with the current modes, plus
     * the resource array ids, and asks it to expand and then save to Radio173888_playlist.json.
     * PlaylistManagerReceiver stops the animation started here when EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio173888_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173888/radio_playlist_18";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio173888_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173888_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173888_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173888_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173888_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173888_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    // Load the saved playlist unless it is older than maxAgeMs
    private void loadPlaylistIfStale(long maxAgeMs)
    {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173888.PlaylistManager.action.LOAD", null,
            this, Radio173888_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173888_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * If the options menu has not been created, progressWhenReady records the request and
     * onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation()
    {
        // Start later if the menu item isn't there yet
        boolean startWhenReady;
        if (refreshMenuItem != null)
        {
            // The refresh item shows progress by expanding its action view.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else
            startWhenReady = true;
        progressWhenReady = startWhenReady;
    }

    /**
     * Also clears the deferred flag so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    /**
     * Previous and next move the service when it plays this list, and otherwise only move the
     * screen's current row and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        // Handle the player buttons
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.prev:
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.play:
                // Start the playlist at its current track
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the list's current index, or 0 without a list.
                    intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                // Pause the currently playing track
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case R.id.stop:
                // Stop playing
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.next:
                // Play the next track, or just select it if not playing this playlist
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast
                // naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Toggle repeat mode for the current playlist
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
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
                break;
        }
    }

    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Example: isPlaying true while the service holds another screen's list still shows play
        // and hides pause.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Set play button state
        if (playButton == null)
            playButton = (ImageButton)findViewById( R.id.play ) ;
        if ( playButton != null )
            if (isPlaying)
                playButton.setVisibility( View.GONE ) ;
            else
                playButton.setVisibility( View.VISIBLE ) ;

        // Set pause button state
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById( R.id.pause ) ;
        if ( pauseButton != null ) {
            if (isPlaying)
                pauseButton.setVisibility( View.VISIBLE ) ;
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Task that checks the cache entries of the playlist tracks and updates their states.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean>
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services directly.
         */
        Radio173888 activity;

        @Override
        protected Boolean doInBackground(Void... unused)
        {
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // With keepCached false every cached entry counts as missing its file and loses
                // its cached flag.
                boolean keepCached = NetworkUtils.isStorageReady();
                // Queued downloads start only when this is true.
                boolean needFile = NetworkUtils.isDownloadAllowed();

                boolean updateView = false;
                String id;
                boolean isCurrent;
                CacheItem cacheItem;
                CacheItem.CacheState state;
                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another playlist, so that
                    // no item here counts as current.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // Cancellation is checked before each row, so a cancelled task stops at the
                    // next row.
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        id = item.uri;
                        isCurrent = item.isSameAs(currentItem);
                        // Untracked uris skip the cache checks but still reach the current-track
                        // update below.
                        if (activity.audioCacheService.isTracked(id))
                        {
                            cacheItem = activity.audioCacheService.getCacheItem(id);
                            // A cached entry whose file is gone, or whose storage is not ready,
                            // loses its cached flag.
                            if (cacheItem.cached)
                            {
                                boolean haveFile = false;
                                if (keepCached)
                                    if (activity.audioCacheService != null)
                                    {
                                        String file = cacheItem.fileName;
                                        if (file != null && file.length() > 0 && new File(
                                                activity.audioCacheService.getItemPath(file)).exists())
                                        {
                                            haveFile = true;
                                        }
                                    }

                                // Unmark cached item if it has no more file
                                if (!haveFile)
                                {
                                    activity.audioCacheService.setItemFlag(id, false);
                                    updateView = true;
                                }
                            } else
                            {
                                state = cacheItem.state;
                                // A DOWNLOADED entry not yet flagged becomes cached if its file
                                // exists, and otherwise goes back to NONE.
                                if (state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean haveFile = false;
                                    if (keepCached)
                                        if (activity.audioCacheService != null)
                                        {
                                            String file = cacheItem.fileName;
                                            if (file != null && file.length() > 0 && new File(
                                                    activity.audioCacheService.getItemPath(file)).exists())
                                            {
                                                haveFile = true;
                                            }
                                        }

                                    if (haveFile)
                                    {
                                        activity.audioCacheService.setItemFlag(id, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                            }

                            state = cacheItem.state;
                            // QUEUED entries start downloading when downloads are allowed and the
                            // item is downloadable and not a live stream; PLAYING or STREAMING
                            // entries that are not the service's current track on this list become
                            // STOPPED.
                            if (needFile && state == CacheItem.CacheState.QUEUED)
                            {
                                // Start the queued download
                                if ((item.isDownloadable() && !item.type.isLiveStream()))
                                {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!isPlayingThisPlaylist || !isCurrent)
                                {
                                    // Mark this item as stopped
                                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }
                        }

                        // Update the state of the current track
                        if (isPlayingThisPlaylist && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.PLAYING);
                                updateView = true;
                            } else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                                updateView = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service there is no current track, so only the file checks
                    // run and play states stay as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        id = item.uri;
                        if (activity.audioCacheService.isTracked(id))
                        {
                            cacheItem = activity.audioCacheService.getCacheItem(id);
                            if (cacheItem.cached)
                            {
                                boolean haveFile = false;
                                if (keepCached)
                                {
                                    if (activity.audioCacheService != null)
                                    {
                                        String file = cacheItem.fileName;
                                        if (file != null && file.length() > 0 && new File(
                                                activity.audioCacheService.getItemPath(file)).exists())
                                        {
                                            haveFile = true;
                                        }
                                    }
                                }

                                // Unmark this cached item if it has no file
                                if (haveFile)
                                    continue;
                                activity.audioCacheService.setItemFlag(id, false);
                            } else
                            {
                                state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean haveFile = false;
                                    if (keepCached)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            String file = cacheItem.fileName;
                                            if (file != null && file.length() > 0 && new File(
                                                    activity.audioCacheService.getItemPath(file)).exists())
                                            {
                                                haveFile = true;
                                            }
                                        }
                                    }

                                    if (haveFile)
                                        activity.audioCacheService.setItemFlag(id, true);
                                    else
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                } else
                                    continue;
                            }
                            updateView = true;
                        }
                    }
                }
                return updateView;
            }

            if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean updateView)
        {
            if (!isCancelled() && updateView && activity.recyclerView != null)
            {
                // Make sure the view is updated as long as we have one
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Each entry's item id is the row position and its group id the command, which
     * onContextItemSelected decodes. Track info needs a non-null item, and the ringtone entry also
     * needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(Radio173888.CM_CMD_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasPhone())
                menu.add(Radio173888.CM_CMD_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(Radio173888.CM_CMD_NOTIFICATIONS, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(Radio173888.CM_CMD_ALARMS, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(Radio173888.CM_CMD_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE marks a device
     * without one.
     */
    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        // Make sure external storage is mounted
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Empty override, so the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * -1 means use the text color of the toolbar theme; if the theme attribute is unset, the
     * previous primaryColor stays. The secondary color starts equal to the primary and is
     * recomputed from the theme when one exists. The play, pause and stop icons are tinted with
     * SRC_IN and the title and time text recolored.
     */
    private void applyToolbarColors(int primaryColor)
    {
        // Resolve color style
        if (primaryColor == -1)
        {
            // Use the toolbar theme's color
            int colorStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (colorStyle != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, colorStyle));
                this.primaryColor = primaryColor;
            }
        } else
            this.primaryColor = primaryColor;

        // Default secondary color is the same as the primary
        secondaryColor = this.primaryColor;
        int colorStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (colorStyle != 0)
        {
            // Compute the secondary color from the primary color
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, colorStyle), this.primaryColor);
        }

        // Change the audio custom controls colors
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // bgColor -1 means no background swatch, so only the control colors are updated; a
        // textColor of -1 makes applyToolbarColors fall back to the theme.
        if (bgColor != -1)
        {
            // Update the toolbar color
            toolbarColor = bgColor;

            // Change the background color of the LinearLayout view that holds the controls and text area
            LinearLayout root = (LinearLayout)findViewById(R.id.music_controls);
            if (root != null)
                root.setBackgroundColor(toolbarColor);
        }

        // Update all custom control colors
        applyToolbarColors(textColor);
    }
}
