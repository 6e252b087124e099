/*
 * Shows a radio station list with a controller bar, and keeps both in step with a separately
 * running audio service. The playlist is either built at once from array resources or obtained
 * from Radio173899_PlaylistManager, which loads, expands and saves it and reports back through
 * local broadcasts. onStart binds the service and registers the receivers; onStop saves the
 * playlist, unbinds and unregisters them, so binding and receivers last only between those two
 * calls. Commands reach the service as startService intents, while state is read from the bound
 * instance and from its broadcasts. Track details use a progress dialog that starts a metadata
 * task, followed by an info dialog that shows the result.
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

public class Radio173899 extends AndromoActivity
    implements View.OnClickListener,
     PlaylistAdapter.ItemClickListener,
     PlaylistAdapter.ContextMenuListener
{
    /**
     * Background color taken from the toolbar swatch. It is used only to paint the music controls
     * bar, and it keeps its default until a swatch color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * -1 means no color has been chosen yet, so onCreate takes StationNames.getDefaultId. The
     * value is later passed to StationNames.getName whenever share text needs a fallback station
     * name.
     */
    int themeColor = -1;

    // Request codes for permission requests
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, this remembers a ringtone request while a permission
     * dialog or the settings screen is open. -1 in both means nothing is pending, and every
     * cancel, denial or completion path resets both to -1.
     */
    private int permissionTrackIndex = -1;
    /**
     * Codes 1 to 3 identify the permission request and also select the RingtoneManager type that
     * is set once the permission is granted. Each code maps to exactly one type in
     * checkStoragePermissionAndSet and in onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_PERMISSION_REQUEST_CODE = 3;
    /**
     * Activity-result code for the system write-settings screen. It must differ from codes 1 to 3
     * because onActivityResult uses this value alone to recognise that screen's return.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    // Helper for theme queries
    private static final AndromoActivity.AndromoHelper themeHelper = new AndromoActivity.AndromoHelper();
    private static boolean isEnabled = true;

    // Explicit type of audio player
    private PlayerType streamType = PlayerType.STREAM;

    // Reused toast for status messages
    private Toast toast = null;

    // Strings to hold track data for track information display
    String trackInfoTitle;
    /**
     * These fields are filled by fillTrackInfo, read by onPrepareDialog and written to the
     * instance state bundle, so the info dialog can be rebuilt with the same text after the
     * activity is recreated.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description scroll view. It is captured in onSaveInstanceState
     * only while the info dialog is showing, reapplied after layout in onPrepareDialog, and reset
     * to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be on screen. OK and cancel clear it, and
     * onPrepareDialog fills nothing while it is false, so showTrackInfo must set it before calling
     * showDialog.
     */
    boolean showingTrackInfo;

    // Variables to hold the track item, status text, and async task for displaying info.
    AudioItem pendingTrack;	// track currently being updated
    private String statusText;		// status text for displayed track, if any
    /**
     * The running metadata task. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears the reference once results are in.
     */
    TrackInfoTask pendingTask;

    // Stream URL that failed with -1 or -3 and is not queried for metadata again
    volatile String lastBadHtml;

    // Playlist name
    private static final String PLAYLIST_FILENAME = "Radio173899_playlist.json";

    // Activity-specific cache data file
    private static final String CACHEDATA_FILENAME = "Radio173899_cache.dat";

    // Flag to indicate that a playlist's tracks can be remote
    private boolean playlistExpandable;

    // Flag to indicate that we are retaining the activity's configuration
    private boolean retainingConfig;

    // Recycler view that holds list of AudioItems
    protected RecyclerView recyclerView;

    // Layout manager for recycler view
    protected LinearLayoutManager layoutManager;

    // Views for music controller bar
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Progress spinner in toolbar
    private boolean refreshNeeded;
    /**
     * refreshNeeded decides whether the refresh item survives menu creation. refreshInProgress
     * records a spinner request made while no menu item existed yet, so that onCreateOptionsMenu
     * can show the spinner once the item appears.
     */
    private boolean refreshInProgress;

    // The refresh menu item. It can be null when the action is disabled ( refreshNeeded == false)
    private MenuItem refreshMenuItem;

    // Action flags for menu options
    private boolean shareAllowed = true; // true for this activity
    /**
     * The share flags control both the toolbar share action and the share entry of the row context
     * menu. The ringtone, notification and alarm flags are checked when the context menu is built
     * and checked again when an entry is chosen.
     */
    private boolean showShareAction = true; // true for this activity
    private boolean ringtoneAllowed = false; // false for this activity
    private boolean notificationAllowed = false; // false for this activity
    private boolean alarmAllowed = false; // false for this activity

    // Text view that displays currently playing track
    private TextView trackTitleView;

    // Colors for the play, pause, and stop buttons
    private int textColor = -536870913;
    /**
     * textColor becomes the tint of the controller icons and texts once applyToolbarColors runs.
     * secondaryColor starts equal to it and is replaced by the toolbar theme's secondary color
     * when that theme resolves.
     */
    private int secondaryColor = -536870913;

    // Audio service binder
    private AudioService audioService;

    // Audio cache service binder
    private AudioCacheService audioCacheService;

    // Audio service binding
    private boolean serviceBound = false;
    /**
     * serviceBinding is set before bindService so that a second onStart does not bind again while
     * the first connection is still pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBinding = false;

    // Audio cache service binding
    private boolean cacheBound;

    // Receiver for audio-related broadcasts
    private AudioServiceReceiver audioReceiver;

    // Receiver for set ringtone broadcasts
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for playlist loader/saver/expander broadcasts
    private PlaylistManagerReceiver playlistReceiver;

    // Local broadcast event bus
    private LocalBroadcastManager broadcastManager;

    private AudioCacheApi serviceHandle;

    // Text view that displays elapsed time
    private TextView timeCurrentView;

    // Seekbar
    private SeekBar seekBar;

    // Currently playing playlist
    private Playlist playlist;

    // Async task to synchronize local cache with playlist
    private CacheSyncTask cacheTask;

    // Flags to indicate that we should auto-play a new playlist when it is created
    private boolean autoPlayPending;
    /**
     * Index of the station to play once the service connects, taken from the launching intent; -1
     * means none. autoPlayPending asks for track 0 instead. Whichever of onServiceConnected or
     * refreshList first has both a playlist and a service consumes these values and clears them.
     */
    private int autoPlayTrack = -1;

    // Last known rotation
    private int lastRotation = -1;

    // View for dialog
    private View trackInfoView;

    // Visibility state of the blinking time view
    private boolean blinkVisible = false;

    // Handler for posting UI updates
    private final Handler uiHandler = new Handler();

    /**
     * Animation controller that blinks the time text view
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick shows the time view if blinkVisible is true and hides it otherwise, then flips
        // the flag. Because the flag starts false, the first tick hides the time; stopBlinking
        // restores visibility afterwards.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handler for the progress bar
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position and writes it to the seek bar and the time text. It then
        // reposts itself after 1000 ms, but only while the service reports playing, so the chain
        // ends by itself after a pause or stop.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPos = audioService.getPosition();
                // A position of -1 means the service has none. The bar still receives -1, and the
                // text falls back to 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // onStop clears seekBar, so in that case this branch updates only the time text
                // and uses the time view to schedule the next run.
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173899_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means there is no swatch color, so the bar keeps its current color; the
     * text tint is applied either way. The textColor parameter hides the field of the same name
     * here.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            // Get and save new toolbar color
            toolbarColor = backgroundColor;

            // Change the color of the bottom bar
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Change the color of everything in the bottom bar
        applyToolbarColors(textColor);
    }

    /**
     * Set theme to an explicit color, or to a color automatically determined from the toolbar. The
     * textColor parameter indicates what color the text on the controllers and title text view
     * should be.
     */
    private void applyToolbarColors(int textColor) {
        // -1 asks for the color to come from the toolbar_theme attribute. If that attribute
        // resolves to 0, the field keeps its previous value, and that value is used for all the
        // tints below.
        if (textColor == -1) {
            int resolvedRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resolvedRes != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resolvedRes));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // Set from the final text color first, so it has a value even when the theme attribute
        // cannot be resolved.
        this.secondaryColor = this.textColor;
        int resolvedRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resolvedRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resolvedRes),
                    this.textColor);
        }

        // Color the buttons and texts in the music controller bar.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        // This local hides the trackTitleView field; the method neither reads nor sets that field.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play, pause and stop act only once the service is bound, because
     * the intent action and class come from the bound instance. Prev and next forward to the
     * service only when it plays this playlist; otherwise they just move the local cursor and
     * redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is handed to the service before the play intent, so the intent's
                // TRACK_INDEX refers to this list. A null playlist sends index 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent audioIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                audioIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                startService(audioIntent);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
            	// Do prev track normally
                Intent audioIntent =
                        new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(audioIntent);
            } else {
            	// Advance backwards in the playlist.
                if (playlist != null) {
                    // When the service is not playing this playlist, only this list's current
                    // position moves and redraws; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same rule as prev: the command is forwarded to the service only when it plays this
            // playlist. Otherwise the local cursor advances, with MANUAL given as the reason.
            if (isPlayingThisPlaylist()) {
            	// Do next track normally
                Intent audioIntent =
                        new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(audioIntent);
            } else {
            	// Advance forwards in the playlist
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Reverse the playlist mode
            Playlist.ShuffleMode order = getPlaylistMode();
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through repeat mode
            Playlist.RepeatMode mode = ((this.playlist != null) && (this.playlist.repeatMode != null))
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Show a confirmation dialog from a string message and a pair of listeners
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Back or a
        // tap outside the dialog reaches the cancel listener instead, and callers reset their
        // pending state in both.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Check for WRITE_EXTERNAL_STORAGE permission and set ringtone if the permission is granted.
     */
    private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex) {
        // Save request information
        this.permissionRequestCode = requestCode;
        // Stored before any dialog, because the request may finish in a later callback (the
        // rationale dialog's OK, then onRequestPermissionsResult). Those callbacks read these
        // fields rather than the arguments.
        this.permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation should be shown, the request waits for the
            // user's OK. Cancel, back or any other button drops the saved request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain, then request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: // cancel
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE: // OK
                                        // The saved field holds the same value as requestCode, so
                                        // the result arrives in onRequestPermissionsResult under
                                        // the ringtone, notification or alarm code.
                                        ActivityCompat.requestPermissions(Radio173899.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission. The callback method
            // returns the result of the request.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            // The permission is already held, so the sound is set at once. An unknown code sets
            // nothing but still clears the pending request below.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST_CODE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Clearing here keeps a later onActivityResult from replaying a request that has
            // already been handled.
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Ask for WRITE_SETTINGS permission. If the user agrees, the system settings screen is
     * opened; the original ringtone request continues in onActivityResult(). If canceled, the
     * ringtone request is silently canceled.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Save request information
        this.permissionRequestCode = requestCode;
        // Saved so that onActivityResult can resume the request after the settings screen returns.
        // The later storage check reuses the same code and index.
        this.permissionTrackIndex = trackIndex;

        // Request the permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: // cancel
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE: // OK
                                // Opens the system page where the user grants write-settings
                                // access for the package named in the URI. The result comes back
                                // under code 50.
                                Intent manageIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                                startActivityForResult(manageIntent,
                                        WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;

                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Only the first result is checked, because exactly one permission is requested; an empty
     * array means the request was cancelled. The track index comes from the saved field, since
     * this callback carries none.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST_CODE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a later return from the settings screen
        // cannot replay the request.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Handle write settings permission result
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is not used; canWriteSettings re-reads the grant
        // instead. When access is held, the saved request continues with the storage check, so the
        // full chain is write settings, then storage, then setRingtone.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((this.permissionRequestCode != -1)
                        && (this.permissionTrackIndex != -1)) {
                    checkStoragePermissionAndSet(this.permissionRequestCode,
                            this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        // Every result, including code 50, is still passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the controls and the list, restores the saved state, and either loads the
     * playlist through the playlist manager or builds it from the resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create broadcast receiver manager object
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Radio173899_activity_title);

        // Inflate the music controls in the view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout. With NO_ID, the inflated view keeps
        // the id from its own layout, and if inflation yields nothing the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up buttons
        if (playButton == null) {
            // Only play, pause and stop get this activity as click listener here. The fields start
            // null on a new instance, so these lookups run on a fresh create.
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

        // Set up the list
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relaying itself out when the adapter changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // Set theme
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }

        boolean restoredFromBundle;
        // restoredFromBundle becomes true when the info dialog was showing or a metadata fetch was
        // pending. It later shortens the saved playlist's maximum age to 0.
        if (savedInstanceState != null) {
            restoredFromBundle = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoredFromBundle;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                restoredFromBundle = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status text is put back at once, so the title is not blank while the
            // playlist and the service are still coming back.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            // These flags restore the refresh action state and whether the playlist comes from the
            // manager. They may be overwritten below once the manager's state has been checked.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredFromBundle = false;
        }

        // Read the auto-play request from the launching intent
        boolean fromNotification = false;
        Intent playIntent = getIntent();
        if (playIntent != null) {
            // The auto-play index is read only on a fresh create, so recreating the activity, for
            // example on rotation, does not start the track again.
            if (savedInstanceState == null) {
                this.autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
            }
            // Launches from the playback notification never auto-play. For example, a fresh launch
            // without that flag sets autoPlayPending, while a notification launch or any restore
            // leaves it false.
            fromNotification = playIntent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay if the activity is not being restored from a bundle and the request
        // did not originate from a notification.
        this.autoPlayPending = (savedInstanceState == null)
                ? ((!fromNotification)) : false;

        // Recreate the playlist
        if (!Radio173899_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides, from the track type and file arrays, whether the list must
            // come from the manager. This branch runs only when the manager is not already loading
            // or expanding, because a running job will broadcast its playlist anyway.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio173899_track_types, R.array.Radio173899_track_files);

            if (this.playlistExpandable) {
                // Load the saved playlist; it expires after one day unless track info is
                // being shown or restored.
                this.refreshNeeded = true;
                // The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, which sets
                // the playlist, or as PLAYLIST_NOT_LOADED, which starts an expansion from the
                // resources.
                loadPlaylist(((!this.showingTrackInfo) && (!restoredFromBundle))
                        ? 86400000L : 0L);
            } else {
                // When the playlist is not expandable, it is built synchronously from the file,
                // title, description and type arrays and shown at once, with no round trip to the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173899/radio_playlist_29";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio173899_track_files,
                        R.array.Radio173899_track_titles,
                        R.array.Radio173899_track_descriptions,
                        R.array.Radio173899_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, the same id that expandPlaylist gives, so
                // both ways of building produce a playlist with this id.
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // A load or expansion is in progress; only update the refresh state.
            if (savedInstanceState == null) {
                // On a fresh create during a running load, both flags come from the resources. On
                // a restore, the bundle values are kept.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio173899_track_types, R.array.Radio173899_track_files);
            }

            // Update the refresh action
            if (Radio173899_PlaylistManager.isExpanding(this)) {
                // The spinner is shown only for an expansion; a plain load shows none.
                showRefreshAction();
            }
        }

        // Adjust volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start loading the ad, if it is enabled
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember screen orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The text color will be determined from the toolbar theme
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Managed dialogs are built once per id and then prepared by onPrepareDialog before
            // each showing. Id 2 is the info dialog and id 3 is the progress dialog.
            case 2: { // TRACK_INFO_DIALOG
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its text views and scroll view later.
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag keeps the dialog from being refilled after a
                                // recreation once the user has dismissed it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: { // GET_TRACK_INFO_DIALOG
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the fetch, and removeDialog discards the dialog so that
                        // the next showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) { // TRACK_INFO_DIALOG
            // Nothing is filled when the dialog is not meant to be showing or its view is missing.
            if ((!this.showingTrackInfo) || (this.trackInfoView == null)) {
                return;
            }

            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A null or empty title falls back to the track_has_no_title text.
                String localTitle = ((this.trackInfoTitle != null)
                        && (this.trackInfoTitle.length() > 0))
                            ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title);
                titleView.setText(localTitle);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each optional field shows its heading, divider and text together when the value is
            // non-empty, and hides all three with GONE otherwise, so empty fields take no space.
            // Album, year, stream status and description follow the same pattern.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(this.trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(this.trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(this.trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(this.trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(this.trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position after the view has been set.
                    final ScrollView scrollView =
                            (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so it runs after layout; scrolling earlier would be clamped while
                        // the text still has no height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio173899.this.trackInfoScrollY);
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
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) { // GET_TRACK_INFO_DIALOG
            // Preparing the progress dialog is what starts the fetch, because callers set
            // pendingTrack before calling showDialog(3). Without a track, an error task is posted
            // instead.
            final AudioItem item = this.pendingTrack;
            if (item == null) {
                if (this.uiHandler != null) {
                    this.uiHandler.post(new TrackInfoErrorTask(this));
                }
                return;
            }

            // Live stream metadata is fetched only when the URL differs from the last URL that
            // failed with -1 or -3. Otherwise the dialog opens at once with empty info.
            if (item.type.isLiveStream()) {
                if (hasNewHtml(item.uri)) {
                    this.pendingTrack = item;
                    StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoListener(this, item));
                    this.pendingTask = streamTask;
                    streamTask.execute(item.uri);
                    return;
                }
                showTrackInfo(item, TrackInfo2.empty());
                return;
            }

            this.pendingTrack = item;
            InfoCallback callback = new TrackInfoLoadedCallback(this, item);

            // Assets are opened through the AssetManager, with the playlist folder as prefix when
            // it is non-empty. For folder "radio" and uri "a.mp3" the path is "radio/a.mp3"; with
            // no folder, the uri is used as is.
            if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(callback);
                this.pendingTask = assetTask;
                try {
                    String url = item.uri;
                    String folder = (this.playlist != null) ? this.playlist.folder : null;
                    String fullPath = ((folder != null) && (!"".equals(folder)))
                            ? folder + "/" + url : url;
                    assetTask.execute(getAssets().openFd(fullPath));
                } catch (IOException e) {
                    // When the asset cannot be opened, the pending state is cleared and the
                    // empty-info task is posted in place of the fetch.
                    e.printStackTrace();
                    this.pendingTask = null;
                    this.pendingTrack = null;
                    if (this.uiHandler != null) {
                        this.uiHandler.post(new EmptyTrackInfoTask(this, item));
                    }
                }
                return;
            }

            // Any other item is read as a file through its uri.
            FileInfoTask fileTask = new FileInfoTask(callback);
            this.pendingTask = fileTask;
            fileTask.execute(item.uri);
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (!html.equals(this.lastBadHtml)));
    }

    /**
     * Fill the track info fields from the item and the metadata of its stream.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The comparison with TrackInfo2.empty() is by reference. Any other non-null info fills the
        // listener and bitrate summary.
        if ((info != null) && (info != TrackInfo2.empty())) {
            String newline = System.getProperty("line.separator");
            // With a song title the title reads title, two line separators, then the song title.
            // For example, "Station" and "News" become "Station\n\nNews".
            this.trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? (item.title + newline + newline + info.getSongTitle())
                    : item.title;
            // Any status other than 0 reads as online. The summary has five lines, separated by
            // the platform line separator: status, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
            shoutcast = getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are set empty, so onPrepareDialog hides their sections. The
        // description always comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Show the track info dialog for the item once its metadata task has finished.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared at once on the calling thread, so a later cancel of the progress dialog finds no
        // task to act on.
        pendingTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            // Posted to the handler created with the activity, so the dialog work runs on the main
            // thread. The order matters: the progress dialog is removed and the fields filled, and
            // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills nothing
            // while that flag is false.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // TRACK_INFO_DIALOG
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. With this activity's flags, a long press on a valid track at
     * row 4 adds track info and share, both with id 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        // If the playlist isn't null, check to see if this item is valid
        if ((playlist == null) || (!playlist.isValidIndex(position))) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item !=  null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, // GROUPID_TRACK_INFO
                    position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // If allowed, add items that are conditional upon runtime permissions
        if (this.ringtoneAllowed) {
            // The ringtone entry also needs telephony; the notification and alarm entries do not.
            if (hasTelephony()) {
                menu.add(1, // GROUPID_RINGTONE
                        position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (this.notificationAllowed) {
            menu.add(2, // GROUPID_NOTIFICATION,
                    position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, // GROUPID_ALARM,
                    position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            menu.add(4, // GROUPID_SHARE_LINK
                    position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist position and the group id selects the action, as added
        // in onCreateItemContextMenu. An id of -1 is not a track item.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Execute the command for item
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm each need write-settings access first, then storage
            // access. Without write-settings access, the settings screen is requested and the
            // chain resumes in onActivityResult.
            case 1: { // GROUPID_RINGTONE
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            }

            case 2: { // GROUPID_NOTIFICATION
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(
                                NOTIFICATION_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            }

            case 3: { // GROUPID_ALARM
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(ALARM_PERMISSION_REQUEST_CODE, position);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            }

            case 4: { // GROUPID_SHARE
                Intent shareIntent = null;

                if (this.shareAllowed) {
                    int messageId;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            // formatNowPlaying wraps the title and url in the listening_to text.
                            // The station name is the fallback when that text comes back empty.
                            String title = formatNowPlaying(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        StationNames.getName(this, this.themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // Only the target is set here. showDialog(3) reaches onPrepareDialog, which starts the
            // matching metadata task for it.
            case 6: { // GROUPID_TRACK_INFO
                if (this.playlist == null) {
                    break;
                }

                AudioItem item = this.playlist.getItem(position);
                if (item == null) {
                    break;
                }

                this.pendingTrack = item;
                this.showDialog(3); // GET_TRACK_INFO_DIALOG
                break;
            }

            // Live streams and items that are not downloadable are skipped. A PLAY intent for this
            // position is wrapped in a PendingIntent and handed to the cache service along with
            // the download request, together with a second PendingIntent that reloads the saved
            // playlist file.
            case 11: { // GROUPID_DOWNLOAD_AND_PLAY
                if (this.playlist == null) {
                    break;
                }

                AudioItem item = this.playlist.getItem(position);
                if ((item == null) || (!item.isDownloadable())
                        || (item.type.isLiveStream())) {
                    break;
                }

                // Extras do not count toward PendingIntent identity. Without a fresh request code,
                // a later download-and-play for another row could match this intent and keep its
                // old TRACK_INDEX.
                int requestCode = RequestCodes.next();
                Playlist playlist = this.playlist;
                String title = item.title;
                Intent onPlay = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                onPlay.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
                onPlay.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);

                if (playlist != null) {
                    onPlay.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", playlist.id);
                }
                onPlay.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio173899_PlaylistManager.getActionPrefix());

                // An empty title is left out, so the TITLE extra is present only when there is
                // text.
                if ((title != null) && (!title.isEmpty())) {
                    onPlay.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                }

                Intent loadPlaylist = Radio173899_PlaylistManager
                        .createLoadIntent(this, PLAYLIST_FILENAME);
                // A PendingIntent that starts the manager's load of the saved playlist file
                // travels inside the PLAY intent.
                onPlay.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0));

                PendingIntent after = PendingIntent.getService(this,
                        requestCode,
                        onPlay,
                        0);
                if (after != null) {
                    // With the cache service bound, the call goes direct. Otherwise the same
                    // request is sent as a DOWNLOAD intent, carrying the autoplay flag and the
                    // PendingIntent as extras.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(item.uri, false, true, after);
                    } else {
                        Intent audioCacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        audioCacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI",
                                item.uri);
                        audioCacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                        audioCacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT",
                                after);
                        startService(audioCacheIntent);
                    }

                    eventName();
                    getActivityTitleForAnalytics();
                } else {
                    int messageId = R.string.error_unable_to_start_audio_service;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Same filters as download-and-play, but this only caches the file and requests no
            // autoplay.
            case 12: { // GROUPID_DOWNLOAD_TO_DEVICE
                if (this.playlist == null) {
                    break;
                }

                AudioItem item = this.playlist.getItem(position);
                if ((item == null) || (!item.isDownloadable())
                        || (item.type.isLiveStream())) {
                    break;
                }

                if (this.audioCacheService != null) {
                    this.audioCacheService.requestDownload(item.uri);
                } else {
                    Intent audioCacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    audioCacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI",
                                item.uri);
                    audioCacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                    startService(audioCacheIntent);
                }
                break;
            }

            case 13: { // GROUPID_CANCEL_DOWNLOAD
                if (this.playlist == null) {
                    break;
                }

                // Cancelling needs the bound cache service; unlike downloads, there is no intent
                // fallback.
                if (this.audioCacheService == null) {
                    break;
                }

                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    this.audioCacheService.cancelDownload(item.uri);
                }
                break;
            }

            case 14: // GROUPID_PLAY
            case 15: { // GROUPID_RESUME
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: { // GROUPID_PAUSE
                // Pause the track if it is currently loaded as the active track
                if (this.audioService == null) {
                    break;
                }
                if (this.playlist == null) {
                    break;
                }
                // Acts only when the chosen row is the current index of the playlist the service
                // holds. Pausing any other row is ignored without a message.
                boolean active = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        && (this.playlist.isCurrentIndex(position));
                if (active) {
                    this.audioService.playerType = 3;
                    this.audioService.setPaused(false);
                    Intent audioIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }

            case 17: { // GROUPID_STOP
                // Stop the track if it is currently loaded as the active track
                if (this.audioService == null) {
                    break;
                }
                if (this.playlist == null) {
                    break;
                }
                // Same rule as pause: only the active row can be stopped.
                boolean active = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        && (this.playlist.isCurrentIndex(position));
                if (active) {
                    this.audioService.playerType = 3;
                    this.audioService.setPaused(false);
                    Intent audioIntent =
                            new Intent(this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }

            case 18: { // GROUPID_RESET
                if ((this.audioService == null) || (this.playlist == null)) {
                    break;
                }
                // Reset the track if it is currently loaded as the active track
                boolean active = (this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
                        && (this.playlist.isCurrentIndex(position));
                // For the active track, the player is reset and the track's saved progress is set
                // to 0. For any other row, only the saved progress is cleared, which needs the
                // cache service. The list redraws only when something changed.
                boolean update = false;
                if (active) {
                    this.audioService.playerType = 3;
                    this.audioService.setPaused(false);
                    this.audioService.reset();
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                    }
                    update = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                    update = true;
                }
                if (update) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: { // GROUPID_DELETE
                if (this.playlist == null) {
                    break;
                }

                AudioItem item = this.playlist.getItem(position);
                if (item == null) {
                    break;
                }

                // Removes the cached copy of the file, either directly or through a DELETE intent
                // when the cache service is not bound.
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCached(item.uri);
                } else {
                    Intent audioCacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    audioCacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item.uri);
                    startService(audioCacheIntent);
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every group handled above reports the selection as consumed, even when its preconditions
        // failed and nothing happened.
        return true;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        // Play the track
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Enable sharing, if not disabled
        if (this.showShareAction) {
            // The share item is forced into the toolbar rather than the overflow menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that can be refreshed. A spinner request
        // that arrived before the menu existed, or that came from the saved state, is applied now.
        if (this.refreshNeeded) {
            // Keep the refresh menu item so the spinner can be shown later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // The saved instance state may ask for the spinner right away
            if (this.refreshInProgress) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.RepeatMode repeat;
        Playlist.ShuffleMode order;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This option only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first, so it can be restored after the expanded playlist
            // replaces the current one. The spinner turns off when PLAYLIST_EXPANDED or an
            // expansion error arrives.
            case R.id.refresh:
                // Refresh the playlist
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a playlist, the repeat options are not handled here and fall through to
                // the base class.
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                // Build the share text so the user can share it with others
                String title = "";
                // The share text prefers the service's live state: the now-playing text wrapped in
                // listening_to, unless it is the no_track placeholder, followed by a space and the
                // current track's uri. For text T and uri U, the result is the listening_to text
                // for T, a space, then U. Otherwise the local current item is formatted, and the
                // station name is the last fallback.
                if ((this.audioService != null) && (this.audioService.isActive())) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if ((track != null) && track.hasUrl()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += track.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    title = formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            StationNames.getName(this, this.themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                order = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(order, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                order = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(order, null);
                handled = false;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        // A false result from the switch lets the base class handle the item.
        return (handled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Builds "title (album, artist, year)" from only the non-empty parts, then appends the uri
     * after a space when the item has one. For title "Morning", album "Hits" and year "1999" with
     * no artist, the text is "Morning (Hits, 1999)". An item without a title yields just its uri,
     * a null item yields an empty string, and the result is always wrapped in the listening_to
     * text.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }

                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }

                boolean hasYear = false;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }

                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                nowPlaying = (item.hasUrl())
                        ? ((trackTitle.length() > 0) ? trackTitle + " " : trackTitle) + item.uri
                        : trackTitle;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancel the pending track info task and drop the service reference.
     */
    @Override
    public void onDestroy() {
        // Cancel pending task
        if (this.pendingTask != null) {
            // cancel(true) also interrupts the worker thread if the task has already started.
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;

        // Dropping the reference ends this activity's use of the service instance; unbinding
        // itself happens in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Callback to mark that an activity has been paused. This method saves the current list item
     * and the current playlist playback state.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause and read back by restoreListPosition. The
        // playlist's playback state and current index are stored alongside it.
        saveListState();
        this.retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, a SAVED status asks for a reload, and any other status changes nothing.
        if (this.playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Radio173899_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than one day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info dialog state, the refresh state and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending, so a missing key restores as null in onCreate.
        if (this.pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // no value is written, and onCreate falls back to 0.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if ((!this.serviceBound) && (!this.serviceBinding)) {
            // The START intent is used only for binding here. BIND_AUTO_CREATE creates the service
            // if it is not running, and serviceConnection finishes the setup once it connects.
            this.serviceBinding = true;
            Intent audioIntent =
                    new Intent("com.ixlevan.lisbonradios.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            audioIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent and are set to null in onStop, so each start
        // registers each receiver once. They use LocalBroadcastManager, so only broadcasts sent
        // inside this process reach them.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Radio173899.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Radio173899.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Radio173899.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Set up the UI states (play/pause, position, title)
        updateNowPlayingUi();
    }

    /**
     * Save the playlist, unbind from the service and unregister the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it
        if (this.playlistExpandable) {
        	// Skipped while the manager is already saving or expanding, so a second save is not
        	// started on top of one that is running.
        	if (!Radio173899_PlaylistManager.isSavingOrExpanding(this)) {
        		savePlaylist();
        	}
        }

        // Cancel sync task
        if (this.cacheTask != null) {
            // Cancelling stops the sync loop at its next isCancelled check and suppresses its list
            // update.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Forget the views that are looked up again
        this.trackTitleView = null;
        // Both views are looked up again on next use. updateNowPlayingUi refreshes the title only
        // while trackTitleView is null.
        this.seekBar = null;

        // Ensure that the refresh spinner is turned off in the toolbar
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * AudioService service connection callback for establishing a local binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is the app's ServiceBinder, whose serviceReference yields the service
            // instance. The null checks below cover the case where the reference comes back empty.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // update the UI state now
            updateNowPlayingUi();

            // If the service is paused, start the blinker so the user knows something's up.
            if ((audioService != null) && (isPlayingThisPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Reconciles the two playlists. If the service already holds a non-empty playlist that
            // isSamePlaylist matches, this activity adopts that instance so both share one current
            // index and state. If the service holds none, or an empty one, it receives this
            // activity's playlist. A different playlist in the service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPaused(false);

                        // Update the adapter with the new playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                }

                // Play a track, if requested by the caller that launched this activity
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Auto-play is allowed only when the service is stopped, or paused on another
                // playlist, so a paused session of this list is not restarted. An explicit index
                // takes precedence over the plain request for track 0, and both flags are cleared
                // even when playback was not allowed.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    // Clear the flags
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * AudioCacheService service connection callback for establishing a local binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache switches to the shared audio_cache.dat file, and this activity's own cache
            // file is merged into it and deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Set up the current cache
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHEDATA_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    private boolean isPlayingThisPlaylist() {
        // True only when there is both a service and a playlist and isSamePlaylist matches them.
        // Every UI update driven by the service is gated on this check.
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Set the elapsed time text.
     */
    private void setTimeText(final String text) {
        // The view is looked up on first use and cached until onStop clears the cached views.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Set the track title text. The title is saved so it can be restored with the activity.
     */
    private void setTrackTitle(final String trackInfo) {
        // The text is stored even when the view is not found, so onSaveInstanceState still saves
        // it and onCreate can show it again.
        this.statusText = trackInfo;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackInfo);
        }
    }

    /**
     * Update the title, time and play/pause controls from the audio service state.
     */
    void updateNowPlayingUi() {
        // Does nothing unless the service is bound and plays this playlist. The title is refreshed
        // only when trackTitleView has been cleared, which onStop and playTrack do. The progress
        // updater starts one second later while the service is playing.
        if ((this.audioService == null) || (!isPlayingThisPlaylist())) {
            return;
        }

        if (this.audioService.isActive()) {
            if (this.trackTitleView == null) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }

            int seekPos = this.audioService.getPosition();
            if (seekPos != -1) {
                setTimeText(TimeFormatter.format(seekPos));
            } else {
                setTimeText("0:00");
            }

            // Start the periodic time updates while playing
            if (this.audioService.isPlaying()) {
                if (this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updateControlVisibility(this.audioService.isPlaying());
    }

    private void startBlinking() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    private void stopBlinking() {
        // The blinker is stopped only once the time view has been looked up. The view is then
        // forced visible, because the blink may have ended in its hidden phase.
        if ((this.blinkController != null) && (this.timeCurrentView != null)) {
            this.blinkController.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Needs a bound cache service and a non-empty path. The path is resolved by the cache service
     * and checked on disk, so this does file I/O; it is called from the sync task's background
     * thread.
     */
    private boolean hasCachedFile(String path) {
        return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Hand the new playlist to the audio service, keeping the service's current track when the
     * service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service; callers have already stored it
        // in this.playlist. A service playing a playlist with another identity is left untouched.
        // Otherwise the new list's current index follows the service's current track: it is taken
        // from the service playlist's index when that item matches the service's current item, or
        // else searched in the new list by item and then by uri. For example, a service on item X
        // at index 3, with X at index 5 in the new list, makes 5 current.
        if ((this.audioService == null) || (newPlaylist == null)) {
            return;
        }
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.equals(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int trackIndex = servicePlaylist.getCurrentIndex();
                if ((trackIndex == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                        this.audioService.getCurrentItem())) {
                    AudioItem serviceItem = this.audioService.getCurrentItem();
                    if (serviceItem != null) {
                        trackIndex = newPlaylist.indexOf(serviceItem);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The playback state is copied so the list reflects the service. When the service has
            // no playlist, the new one is set without copying any state.
            newPlaylist.playbackState = this.audioService.getState();
        }
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.playerType = 3;
    }

    /**
     * Receiver for playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // playingThis is decided before the playlist field changes. It is true when the
            // service holds no playlist or the same one as before, and false when it holds another
            // or is not bound.
            if ("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays no playlist or this one
                boolean playingThis = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    playingThis = false;
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistMode();

                Playlist mgrPlaylist = Radio173899_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    // The manager's playlist replaces the local one, with repeat OFF and the
                    // stored shuffle mode. It is then synced to the service, shown in the list,
                    // and saved back to the file.
                    playlist = mgrPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Save the playlist
                    savePlaylist();

                    // When the service was on this list or had none, it also receives the new
                    // instance.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // If the audio service is paused, start the blinker.
                    if ((audioService != null) && (isPlayingThisPlaylist())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; expand it from the resources.
                expandPlaylist();
                return;
            }

            // Same steps as for a loaded playlist, but nothing is saved here, because
            // expandPlaylist asked the manager to save after expanding. The spinner is hidden even
            // when the manager has no playlist.
            if ("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    playingThis = false;
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistMode();

                Playlist mgrPlaylist = Radio173899_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh spinner
                hideRefreshAction();
                return;
            }

            // Saved notices need no action. For errors, the STATUS extra holds a PlaylistStatus
            // name, and only a failed expansion hides the spinner.
            if (!"com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.lisbonradios.Radio173899.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the refresh spinner
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // events from another station's playback do not touch this screen.
            if (!isPlayingThisPlaylist()) {
                // This is an event for some other player
                return;
            }

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                // Maps the state to the UI. Preparing shows the title and the pause button and
                // zeroes progress. Stopped resets progress, shows play, and clears the title
                // unless it is the no_track text. Playing refreshes everything and restarts the
                // progress updater. Paused shows play and starts blinking. The list is redrawn
                // after any state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updateControlVisibility(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updateControlVisibility(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControlVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent. The seek bar is updated only
                    // while it is cached.
                    int pos = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped, a real
                // title is blanked unless the placeholder is already showing, so stale station
                // text does not remain.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }

                // Set the track title
                setTrackTitle(nowPlayingText);
            } else if (!"com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title as
                // it was.
                String err = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23), write-settings access is granted at install time, so no
        // runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // Devices without a phone radio cannot use the ringtone option.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, the device is assumed to have telephony; only
        // PHONE_TYPE_NONE reports false.
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount reports as not mounted.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private void showRefreshAction() {
        boolean pending;
        // With the menu item present, the spinner is shown by expanding its action view. Otherwise
        // refreshInProgress asks onCreateOptionsMenu to show it later, so that flag means "waiting
        // for the menu item", not "refresh running".
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            // Show it once the menu item exists
            pending = true;
        }
        this.refreshInProgress = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads the saved file and receives maxAgeMillis to judge the file's age. The
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.action.LOAD",
                null,
                this,
                Radio173899_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Ask the playlist manager to expand the playlist from the resources
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio173899_PlaylistManager.class);
        // The expander gets a path, modes and id but no addTracks call. Its playlist is set as the
        // manager's current playlist before startService, so it is in place when the EXPAND intent
        // is handled; the tracks come from the four array resource ids passed as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173899/radio_playlist_29";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio173899_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio173899_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio173899_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173899_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio173899_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED branch of
        // PlaylistManagerReceiver does not save.
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh spinner in the toolbar
        showRefreshAction();
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the shuffle and repeat modes, separate from the activity's
        // own getPreferences file, which holds the list position.
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode order = null;
        // The saved mode wins. Without one, the local playlist's mode is used, then the service's,
        // then SEQUENTIAL. For example, with nothing saved, no playlist and a bound service, the
        // service's shuffle mode is returned.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            order = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String message) {
        // The mode goes to both the local and the service playlist, which may be the same object.
        // It is persisted with commit, which writes synchronously.
        if (this.playlist != null) {
            this.playlist.shuffleMode = playlistMode;
        }

        Playlist audioServicePlaylist = (this.audioService != null)
                ? this.audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The mode is applied to the service, the local playlist and the preferences, and the
        // message is shown only when non-empty.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }

        // A single toast is reused, so quick taps replace its text instead of queuing one toast
        // per tap.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Set the playlist in the list adapter, restore the list position and start any pending
     * auto-play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as item click and context menu listener,
        // and later receives each new playlist through setPlaylist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            this.playlist,
                            R.layout.audio_list_row_radio173899));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The saved row is scrolled to on every refresh, including after each manager broadcast.
        restoreListPosition();

        // Pending auto-play is started here only when the service is stopped, or is paused on a
        // different playlist. autoPlayTrack is cleared in either case, so it is tried only once.
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A missing value scrolls to row 0, the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    void saveListState() {
        // return if the recycler view isn't set up
        if (this.layoutManager == null) {
            return;
        }

        // Use the first completely visible item.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) occurs when no row is fully visible, for example a single row taller
        // than the list; it is stored as 0.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        // Save list position and the playlist state
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (this.playlist != null) {
                    // The playback state's name and the current index are saved along with the
                    // position. playbackState must be non-null here, because name() is called on
                    // it.
                    editor.putString("playerState", this.playlist.playbackState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Show the pause button while this playlist plays, and the play button otherwise.
     */
    private void updateControlVisibility(boolean isPlaying) {
        // The pause button shows only while the service plays this playlist. For example, with
        // another station list playing, this screen shows play.
        boolean showPause = ((isPlaying) && (isPlayingThisPlaylist()));

        // Show/hide the play button
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility((showPause)
                    ? View.GONE
                    : View.VISIBLE);
        }

        // Show/hide the pause button
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int trackIndex) {
        // Tie track to playlist
        if (this.playlist != null) {
            // The index is set on the local playlist first, and the item is taken from the adapter
            // at the same position. Without an adapter or a bound service, nothing is sent.
            this.playlist.setCurrentIndex(trackIndex);
        }

        // Get a playlist item
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        // Send the play request to the audio service
        if ((item != null) && (this.audioService != null)) {
            // The playlist goes to the service before the PLAY intent, so TRACK_INDEX refers to
            // it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPaused(false);
            Intent audioIntent =
                    new Intent(this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());
            audioIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", trackIndex);
            startService(audioIntent);

            // The track title is looked up again on the next update
            this.trackTitleView = null;

            // If the service is not bound yet, the PLAY intent is also used to bind, and
            // serviceConnection updates the UI once it connects.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(audioIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Set the UI states (play/pause, position, title)
            updateNowPlayingUi();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173899.PlaylistManager.action.SAVE",
                null,
                this,
                Radio173899_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager's current playlist is set before startService, so the SAVE intent writes
        // this list; a null playlist is passed on as it is.
        Radio173899_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                // Any other type throws; callers pass only the three RingtoneManager constants.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Call set ringtone service to set a track. Supported types are:
     * <ul>
     * <li>{@code RingtoneManager.TYPE_RINGTONE}
     * <li>{@code RingtoneManager.TYPE_NOTIFICATION}
     * <li>{@code RingtoneManager.TYPE_ALARM}
     * </ul>
     * @param ringtoneType one of {@code RingtoneManager.TYPE_*}
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // The checks run in order: storage is mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and, for the ringtone type only, telephony is present. Each
        // failure shows a message and stops. On success, SetRingtoneService receives the item, the
        // playlist folder and the type; RINGTONE_SET and ERROR are the actions SetRingtoneReceiver
        // is registered for.
        if (!isExternalStorageMounted()) {
            String typeName;
            typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {

            // Get the selected item
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }

            if (item != null) {
                // Live streams cannot be set
                if (item.type.isLiveStream()) {
                    String typeName;
                    typeName = getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Ringtones need telephony
                if (!hasTelephony()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                ringtoneIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         * The task reads the playlist and both services from a background thread.
         */
        Radio173899 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // There is nothing to sync without a playlist or a bound cache service; returning
            // false skips the list redraw.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                return changed;
            }

            boolean cacheEnabled = NetworkUtils.isStorageReady();
            boolean autoDownload = NetworkUtils.isDownloadAllowed();

            if (activity.audioService != null) {
                // With the service bound, a row counts as active only when it matches the
                // service's current item and the service plays this playlist. Otherwise
                // currentItem is AudioItem.empty(), and each row is compared against that.
                boolean currentPlaylist =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                // The service's current item, if it plays this playlist
                AudioItem currentItem;
                if (currentPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                // The loop stops at the next row after a cancel, such as the one onStop issues.
                for (int i = 0, size = activity.playlist.size(); (i < size)
                        && (!isCancelled()); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean same = item.isSameAs(currentItem);

                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        // A pinned item loses its flag when caching is off or its file is gone. A
                        // DOWNLOADED item without the flag gets it when the file exists, and falls
                        // back to NONE otherwise.
                        if (cacheItem.cached) {
                            // Reset the pinned flag if the cached file is gone or caching is off.
                            if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, queued items that are downloadable and not live
                        // are requested again. A PLAYING or STREAMING state on any row other than
                        // the service's current item of this playlist is stale and becomes
                        // STOPPED.
                        if ((autoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                            if (item.isDownloadable()
                                    && (!item.type.isLiveStream())) {
                                activity.audioCacheService.requestDownload(item.uri);
                            }
                        } else if (((state == CacheItem.CacheState.PLAYING)
                                || (state == CacheItem.CacheState.STREAMING))
                                && ((!currentPlaylist) || (!same))) {
                            // Stale playing state
                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // Mirror the player state on the current item
                    if ((currentPlaylist) && (same)) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemState(
                                        url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemState(
                                        url, CacheItem.CacheState.PLAYING);
                            }
                        } else {
                            if (!activity.audioService.isPaused()) {
                                continue;
                            }
                            activity.audioCacheService.setItemState(
                                    url, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                    }
                }
            } else {
                // Without the service, only the cached flags and the DOWNLOADED states are
                // reconciled; playback states are not touched.
                for (int i = 0, size = activity.playlist.size(); (i < size)
                        && (!isCancelled()); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        if (cacheItem.cached) {
                            if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only after a run that completed and changed something.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter =  activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {}
    }
}
