/*
 * Presents a list of audio items and drives playback through a bound AudioService, keeping that
 * list in step with the service, a playlist manager service and an audio cache service. onStart
 * binds the audio service and registers local receivers for player, ringtone and playlist
 * broadcasts. onStop saves an expandable playlist, unbinds and unregisters, so these two callbacks
 * must stay paired. The playlist is either built at once from resource arrays or, when expandable,
 * loaded from a JSON file or expanded by the manager service; the manager's broadcasts then
 * replace the activity's list and pass it on to the audio service. Player commands go out as
 * intents, and state broadcasts come back to update the title, elapsed time, play and pause
 * buttons and list rows, while context-menu actions add track info dialogs, sharing, cache control
 * and ringtone assignment behind permission prompts.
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

public class Radio173871 extends AndromoActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    // region STATIC FIELDS
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it with the fixed
     * argument "material".
     */
    private static AndromoActivity.AndromoHelper sParentChecker = new AndromoActivity.AndromoHelper();
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so that the track info
     * dialog, the pending info fetch, refresh progress, the expandable flag and the status line
     * survive recreation of the activity.
     */
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String LAST_BAD_HTML = "LastBad7Html";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATUS_TEXT = "StatusText";
    /**
     * Keys in this activity's private preferences; saveListState writes all three, and
     * restoreListPosition reads only LIST_INDEX back to restore the scroll position.
     */
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";
    private final static String LIST_INDEX = "listIndex";
    /**
     * Extras read from the launching intent in onCreate: a track index to play once the service is
     * connected, and a flag that stops the first track from playing automatically.
     */
    private final static String AUTOPLAY_TRACK = "AutoPlayTrack";
    private final static String FROM_NOTIFICATION = "fromNotification";
    /**
     * The one playlist file named in LOAD, SAVE and EXPAND requests to the manager service, and in
     * the reload intent that travels with cached playback.
     */
    private final static String PLAYLIST_FILENAME = "Radio173871_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum file age to loadPlaylistFile;
     * onCreate passes 0 instead while a track info dialog is shown or being fetched.
     */
    private final static long ONE_DAY_MILLIS = 86400000L;
    /**
     * Set on the audio service, and put in play and start intents, every time this activity hands
     * its playlist over.
     */
    private final static int PLAYER_TYPE = 3;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Result code for the system write-settings screen. It is kept apart from 1 to 3, which serve
     * at once as runtime-permission request codes and as the selector that
     * setRingtoneWithPermission maps to a ringtone type.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    private final static int REQUEST_SET_RINGTONE = 1;
    private final static int REQUEST_SET_NOTIFICATION = 2;
    private final static int REQUEST_SET_ALARM = 3;
    // context menu groups
    private final static int GROUP_RINGTONE = 1;
    /**
     * Group ids for context menu items. The item id carries the row position, so
     * onContextItemSelected knows both the action and the track. onCreateItemContextMenu adds
     * items from the track info, ringtone, notification, alarm and share groups, and
     * onContextItemSelected dispatches on every group listed here.
     */
    private final static int GROUP_NOTIFICATION = 2;
    private final static int GROUP_ALARM = 3;
    private final static int GROUP_SHARE = 4;
    private final static int GROUP_TRACK_INFO = 6;
    private final static int GROUP_PLAY_CACHED = 11;
    private final static int GROUP_DOWNLOAD = 12;
    private final static int GROUP_CANCEL_DOWNLOAD = 13;
    private final static int GROUP_PLAY = 14;
    private final static int GROUP_PLAY_STREAM = 15;
    private final static int GROUP_PAUSE = 16;
    private final static int GROUP_STOP = 17;
    private final static int GROUP_RESET = 18;
    private final static int GROUP_DELETE_CACHED = 19;
    // endregion
    // region INSTANCE FIELDS
    int stationIndex = -1;
    /**
     * Track info dialog state. applyTrackInfo fills the strings, onPrepareDialog reads them, and
     * onSaveInstanceState stores all of them, so a recreated activity can show the same dialog
     * again.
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
     * Item whose info is being fetched while the progress dialog is up. A non-null value in a
     * saved bundle tells onCreate that a fetch was interrupted, which makes it load the playlist
     * file with a max age of 0.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Saved to and restored from the bundle; isNewHtml treats a uri equal to this as not new, so
     * onPrepareDialog skips the stream fetch and shows the dialog with empty info.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    /**
     * Hold a ringtone request while a permission prompt is open, with -1 meaning none.
     * pendingRingtoneType actually holds the chosen row position rather than a ringtone type. Each
     * way out of the prompts resets both to -1, and onActivityResult resumes the request with them
     * once write-settings access is granted.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private PlayerType playerPreference = PlayerType.STREAM;
    /**
     * True when refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu then expands the refresh item. It is saved across recreation.
     */
    private boolean refreshProgressShowing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean refreshActionNeeded;
    private Toast toast = null;
    /**
     * Default colour for control icons and texts, white with alpha 0xDF, until applyToolbarColors
     * replaces it.
     */
    private int textColor = 0xDFFFFFFF;
    private int themeTextColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, so repeated starts do not bind twice, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Switches for the context menu entries. As initialised here only sharing is on, and the
     * ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each run of the blinker's runnable to alternate the elapsed time view between
     * visible and invisible.
     */
    private boolean blinkState = false;
    private final Handler mainHandler = new Handler();
    private int initialRotation = -1;
    /**
     * Track index from the launching intent that waits until both the playlist and the service
     * exist. Whichever of onServiceConnected or setupRecyclerAdapter first sees both consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle, kept even while no title view exists. It is saved to the
     * bundle and compared with the no_track placeholder when playback stops.
     */
    private String statusText;
    private int baseColor;
    // endregion

    private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, cache actions fall back to
     * startService intents, and track cancel and progress resets do nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheApi pendingLoader;
    private View trackInfoView;
    /**
     * On connect, reconciles playlists with the service. An empty service list receives this
     * activity's list. A matching list instead replaces the activity's list, so both sides share
     * one object and its current index. Pending auto-play then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken out of the binder's reference; the checks below allow it to
            // come back null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            // If the service is paused on this list, the elapsed time starts blinking straight
            // away, just as a Paused broadcast would make it.
            if (audioService != null && isPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null
                && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // if the playlist loaded in AudioService is empty, hand it this activity's playlist
                if (servicePlaylist == null
                    || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setPaused(false);
                } else {
                    // if the lists are the same, then keep the service list
                    boolean replace = playlist.isSamePlaylist(servicePlaylist);

                    if (replace) {
                        playlist = servicePlaylist;

                        audioService.playerType = PLAYER_TYPE;
                        audioService.setPaused(false);

                        // The adapter still refers to the old list object, so it is pointed at the
                        // service's list to show the same current row.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // list, so a list the user paused is not restarted. For example, if the service is
                // paused on this same list, this is false and the pending request is dropped.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over playing the first track.
                // Either way the request is consumed here, so setupRecyclerAdapter does not repeat
                // it.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is stored and then switchTo and mergeAndDelete are called with these two
            // fixed file names, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio173871_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingLoader is cleared together with the binding, so nothing keeps using the cache
            // service after it has gone.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    // toggles the elapsed time view while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run reads blinkState and then flips it. Since blinkState starts false, the
            // first run hides the view and the next one shows it again.
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    // updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing without a service. It re-posts itself only while the service reports
            // playing, so pausing or stopping ends the one-second loop without an explicit cancel.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none; the text then shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // When a seek bar exists, the text-only branch below is skipped.
                    return;
                }
                // Without a seek bar only the elapsed time text is updated, and the repost goes
                // through the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Negative positions are ignored. Any other position is passed to playTrack, which also hands
     * this list to the service.
     */
    @Override
    public final void onItemClick(final int clickedItem) {
        if (clickedItem < 0) {
            return;
        }
        playTrack(clickedItem);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, using the row position as every item's id so
     * onContextItemSelected can find the track again. With no playlist or an invalid position,
     * nothing is added.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null
            && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the switch and a device with a phone type;
            // notification and alarm entries need only their switches.
            if (ringtoneMenuEnabled
                && hasTelephony()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A swatch of -1 means none, so the controls keep their background. A text colour of -1 makes
     * applyToolbarColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            baseColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(baseColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173871_activity_title);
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
        return sParentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the return from the system write-settings screen. Access is checked again
     * instead of trusting resultCode. If it is now granted, the parked request continues to the
     * storage permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }

            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the control buttons. Play, pause and stop are sent as intents that use the
     * service's own action strings, so they do nothing until the service is bound.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int vid = v.getId();

            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;

                    // Play hands this list to the service and starts at the list's current index,
                    // or at 0 when there is no list.
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (vid == R.id.prev) {
                // When the service holds this list, stepping back is left to the service.
                // Otherwise only the list's current index moves and the rows redraw, with no
                // playback started.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (vid == R.id.next) {
                // Same split as previous: the service advances when it holds this list, otherwise
                // the list advances with reason MANUAL and the rows redraw.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (vid == R.id.indicator_shuffle) {             // toggle playlist option
                // Any mode other than SEQUENTIAL counts as shuffled, so a tap from that state
                // returns to SEQUENTIAL. Both modes are stored in preferences by setPlaylistMode.
                Playlist.ShuffleMode pMode = getPlaylistMode();
                if (pMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {              // toggle repeat mode option
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list the cycle starts
                // from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode rMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (rMode) {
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
    }

    /**
     * Dispatches on the group id; the item id is the row position set by onCreateItemContextMenu.
     * An id of -1 or an unknown group goes to the superclass, and every handled group returns true
     * even when its checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int info = item.getItemId();
        if (info != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one flow. Write-settings access is
                // checked first; if it is missing, the user is asked to open the system screen and
                // the request resumes in onActivityResult. The request code chosen here later
                // selects the ringtone type in setRingtone.
                case GROUP_RINGTONE:                    // set as ringtone
                    if (ringtoneMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, info);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, info);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:                // set as notification sound
                    if (notificationMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, info);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, info);
                        }
                    }
                    break;
                case GROUP_ALARM:                       // set as alarm sound
                    if (alarmMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM, info);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, info);
                        }
                    }
                    break;
                case GROUP_SHARE:                       // share options for track
                    if (shareMenuEnabled) {
                        // Share text comes from getListeningText for the chosen row, with the
                        // station name as a fallback. A missing list or item shows an error toast
                        // and no share sheet.
                        Intent shareIntent = null;
                        int errorId;

                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(info);
                            if (playlistItem != null) {
                                String text = getListeningText(playlistItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    // The item is parked in pendingTrackItem and the progress dialog is shown;
                    // onPrepareDialog then starts the fetch task that matches the item's type.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(info);
                        if (playlistItem != null) {
                            pendingTrackItem = playlistItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);     // do request when dialog is prepared
                        }
                    }
                    break;
                case GROUP_PLAY_CACHED:                 // upon completion of download initiate play of item
                    if (playlist != null) {
                        AudioItem asyncItem = playlist.getItem(info);
                        // Only downloadable items that are not live streams qualify. The service
                        // play intent is wrapped in a PendingIntent together with a second one
                        // that reloads the playlist file, and both go to the cache service to be
                        // used once the download completes.
                        if (asyncItem != null && asyncItem.isDownloadable() && !asyncItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes, so
                            // Android does not merge it with an earlier one built from an equal
                            // intent.
                            int requestCode = RequestCodes.next();
                            String title = asyncItem.title;
                            Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", info);
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", PLAYER_TYPE);
                            if (playlist != null) {
                                playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio173871_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                            }
                            intent = Radio173871_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                            PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playIntentPending != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // the same download goes out by startService, with the autoplay
                                // flag and the pending intent as extras.
                                if (cacheService != null) {
                                    cacheService.download(asyncItem.uri, false, true, playIntentPending);
                                } else {
                                    intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", asyncItem.uri);
                                    intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", playIntentPending);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:                    // request an individual track to cache
                    if (playlist != null) {
                        AudioItem asyncItem = playlist.getItem(info);
                        // Same filter as cached play; here the download is queued without any
                        // playback afterwards.
                        if (asyncItem != null && asyncItem.isDownloadable() && !asyncItem.type.isLiveStream()) {
                            if (cacheService == null) {         // must use async if not bound
                                intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", asyncItem.uri);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.requestDownload(asyncItem.uri);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:             // cancel an individual track request to cache
                    // Cancelling needs the bound cache service; without it the selection has no
                    // effect.
                    if (playlist != null && cacheService != null) {
                        AudioItem asyncItem = playlist.getItem(info);
                        if (asyncItem != null) {
                            cacheService.cancelDownload(asyncItem.uri);
                        }
                    }
                    break;
                // Play and play-stream are handled the same way, through playTrack for the chosen
                // row.
                case GROUP_PLAY:                        // immediately play track
                case GROUP_PLAY_STREAM:
                    playTrack(info);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the service holds this list and the chosen row is its current
                // track, so a pause chosen on any other row is ignored. Stop below follows the
                // same rule.
                case GROUP_PAUSE:                       // pause play of current track
                    if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(info)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setPaused(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_STOP:                        // stop play of current track
                    if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(info)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setPaused(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the service's current track the player is reset and any cached progress
                // zeroed. For any other track only the cache's stored progress is zeroed, which
                // needs the cache service. The rows redraw whenever one of these paths ran.
                case GROUP_RESET:                       // stop and reset progress of the track
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(info);
                        if (isCurrent) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setPaused(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemKey(info), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(info), 0);
                        }

                        if (isCurrent
                            || cacheService != null) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DELETE_CACHED:               // delete all files associated with an individual track
                    if (playlist != null) {
                        AudioItem asyncItem = playlist.getItem(info);
                        if (asyncItem != null) {
                            if (cacheService == null) {         // must use async since not bound
                                intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", asyncItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(asyncItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores saved dialog and refresh
     * state before getting a playlist. Expandable lists are requested from the manager service and
     * arrive later by broadcast; others are built here from resource arrays. Auto-play is armed
     * only for a fresh launch that did not come from a notification.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173871_activity_title);

        // The controls layout replaces the stub and takes no view id of its own; if inflation
        // returns nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View included = controlsStub.inflate();
            if (included == null) {
                controlsStub.setVisibility(View.GONE);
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

        // Keeps an index set earlier and otherwise takes the default station used in share text.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultId(this);
        }

        // These locals start false on a fresh start; they decide the playlist file's maximum age
        // further down.
        boolean showingTrackInfo = false;
        boolean stayedHere = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            // A saved pending item means an info fetch was in progress. It stays set so that
            // onPrepareDialog starts the fetch again when the restored progress dialog is
            // prepared.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            stayedHere = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressShowing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // Only a fresh launch uses the intent's track, so recreating the activity on rotation
            // does not play it again.
            autoPlayTrack = savedInstanceState == null ? i.getIntExtra(AUTOPLAY_TRACK, -1) : -1;
            fromNotification = i.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        // Fresh launches from the app's own entry points play the first track once the service is
        // ready; launches from the notification, and recreations, do not.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, no new request is made, because its
        // result will come by broadcast; if it is expanding, the refresh progress is shown.
        if (!Radio173871_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173871_track_types, R.array.Radio173871_track_files);

            // load and expand initial playlist
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // On a fresh start a file up to 86,400,000 ms old is accepted; while track info is
                // showing or pending, 0 is passed instead.
                long checkAge = ONE_DAY_MILLIS;
                if (showingTrackInfo
                    || stayedHere) {
                    checkAge = 0;
                }
                loadPlaylistFile(checkAge);
            } else {    // no expanding needed, we can set playlist right away
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173871/radio_playlist_1";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio173871_track_files,
                    R.array.Radio173871_track_titles, R.array.Radio173871_track_descriptions,
                    R.array.Radio173871_track_types);

                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                setupRecyclerAdapter();
            }
        } else {

            // A fresh start computes these flags here; after recreation they were already restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173871_track_types, R.array.Radio173871_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            if (Radio173871_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // The rotation at creation time is recorded in initialRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog to fill, and OK or cancel clears showingTrackInfo so the dialog is not
     * restored later. Cancelling the progress dialog stops a running fetch and removes the dialog,
     * so the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                             .setView(trackInfoView)
                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                     Radio173871.this.showingTrackInfo = false;
                                 }
                             })
                             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                 @Override
                                 public final void onCancel(DialogInterface dialog) {
                                     Radio173871.this.showingTrackInfo = false;
                                 }
                             })
                             .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, since none of the fetch tasks reports progress to it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Keeps or removes the share and refresh items. refreshMenuItem is kept only when refresh is
     * needed, and a progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // optionally disable sharing option
        if (showShareAction) {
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

        // optionally disable refresh menu option
        if (refreshActionNeeded) {
            // showRefreshItem needs this reference; while it is null, progress requests are only
            // remembered in refreshProgressShowing.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShowing) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running info fetch is cancelled so it does not report to an activity that is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave processed false, including both shuffle items, are passed on to the
     * superclass after their own handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The list position is stored before the manager replaces the playlist, so
            // setupRecyclerAdapter can scroll back to it afterwards.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            // When the service is active, the text is built from its now-playing text plus its
            // current item's uri; otherwise from this list's current item; empty text falls back
            // to the station name. For example, now-playing text X with uri u gives
            // listening_to(X), a space, then u.
            case R.id.share:
                String text = "";

                if (audioService != null
                    && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as a real title.
                    if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // The uri is appended only when the item reports that it has one, with a space
                    // separating it from any title text.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                        && audioItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }

                } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    text = getListeningText(item2);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback state are stored each time the screen leaves the foreground;
     * retainingInstance is reset until the next onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section from the
     * track info fields. For the progress dialog it starts the fetch for pendingTrackItem,
     * choosing stream metadata, asset tags or file tags according to the item.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View horizontalLine;
        View heading;

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set and the dialog's view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // set title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // set artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description all follow one pattern: a
                // non-empty value shows the heading, rule and text, while an empty or null value
                // hides all three with GONE so no gap is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set album
                heading = trackInfoView.findViewById(R.id.album_heading);
                horizontalLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set year
                heading = trackInfoView.findViewById(R.id.year_heading);
                horizontalLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // set description
                heading = trackInfoView.findViewById(R.id.description_heading);
                horizontalLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // trackInfoScrollY comes from the saved bundle, or is 0 for a newly
                        // fetched track.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // A null item means nothing is pending, for example after the progress dialog was
            // cancelled.
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                // Live items fetch stream metadata unless the uri equals lastBadHtml; in that case
                // the info dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // fetch the stream's metadata in the background
                        StreamInfoTask task = new StreamInfoTask(new Radio173871StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else { // item is a file
                    // Each fetch task is kept in trackInfoTask so that cancelling the progress
                    // dialog or onDestroy can stop it.
                    pendingTrackItem = item;
                    InfoCallback parseCallback = new Radio173871TagInfoCallback(this, item);

                    // Asset names are joined to the playlist folder when the folder is non-empty.
                    // For example, folder a and uri b.mp3 open a/b.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask trackInfoTask1 = new AssetInfoTask(parseCallback);
                        this.trackInfoTask = trackInfoTask1;
                        try {
                            String assetFileName = item.uri;
                            String path = this.playlist != null ? this.playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                assetFileName = path + "/" + assetFileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            trackInfoTask1.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio173871AssetInfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(parseCallback);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // nothing pending, e.g. after a cancel, so the progress dialog is dismissed.
                // Posting avoids removing it while it is still being prepared.
                if (mainHandler != null) {
                    mainHandler.post(new Radio173871NoTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 pick the ringtone type; on a grant the parked row position goes to
     * setRingtone with that type. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, whether granted or refused.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;

    }

    /**
     * For expandable lists, catches up with the manager's last status: EXPANDED starts a fresh
     * expansion, and SAVED reloads the file with a one-day maximum age; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Radio173871_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(ONE_DAY_MILLIS);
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
        // Marks that a configuration change is under way; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, fetch, refresh and status state read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only when non-null, so onCreate reads null and knows no fetch
        // was running.
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and a restored activity reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressShowing);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binding sends a START intent carrying the player type, and the service arrives later in
     * audioServiceConnection. Each receiver is registered only when absent, and onStop unregisters
     * and clears it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a changed preference takes effect when the screen returns.
        playerPreference = PodcastPreferences.getPlayerType(this);
        // bind to the audio player service
        if (!serviceBound
            && !serviceBinding) {
            // Set before bindService so that a second onStart before the connection arrives does
            // not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // listen for changes from the audio service
        if (audioServiceReceiver == null) {
            // Player broadcasts handled by AudioServiceReceiver; TRACK_CHANGED is registered here
            // but that receiver makes no change for it.
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // listen for changes from the set ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // listen for changes from the playlist manager service
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once when a service reference is still held from an earlier
        // connection.
        updateNowPlaying();

    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels
     * cache work, unbinds, unregisters the three receivers and drops cached view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio173871_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound; audioService itself is kept and cleared in onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With trackTitleView null, updateNowPlaying sets the title again on the next start,
        // because it only sets it when this reference is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // specify the layout to display in this activity
        setContentView(R.layout.audio_main);

    }

    /**
     * A colour of -1 means use the toolbar theme's text colour when the theme attribute resolves,
     * and otherwise keep the current one. The play, pause and stop icons are tinted with SRC_IN,
     * and the title and time texts are recoloured.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int activityTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (activityTheme != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, activityTheme));
            }
        } else {
            this.textColor = textColor;
        }

        // themeTextColor starts as the text colour and becomes the theme's secondary colour
        // derived from it when the theme resolves.
        themeTextColor = this.textColor;
        int categoryTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (categoryTheme != 0) {
            themeTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, categoryTheme), this.textColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Publishes a playlist built with this activity's modes and path as the manager's current one,
     * then asks the manager service to expand the resource arrays and save the file afterwards.
     * The result comes as PLAYLIST_EXPANDED or ERROR, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio173871_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173871/radio_playlist_1";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The manager reads this list through its static setter, so it has to be set before the
        // service intent is started.
        Radio173871_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173871_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173871_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio173871_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173871_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();

    }

    /**
     * Returns radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Formats title (artist, album, year) with only the parts that are present inside the
     * parentheses, then adds the uri when the item has one. For example, title T, album A and year
     * Y with no artist give T (A, Y). Without a title the uri alone is used. The result is passed
     * through the listening_to string in every case, including a null item.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null
                && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                text = title;
                if (haveArtist
                    || haveAlbum
                    || haveYear) {
                    // The first part present takes no comma and each later one is preceded by a
                    // comma and a space.
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri follows the title text after one space.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null
                    && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Shuffle and repeat preferences live in this named file, separate from the activity's own
     * preferences used for the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins; otherwise the mode comes from the playlist, then from the service,
     * and finally defaults to SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode pMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            pMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (pMode == null) {
            if (playlist != null) {
                pMode = playlist.shuffleMode;
            } else if (audioService != null) {
                pMode = audioService.getShuffleMode();
            } else {
                pMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return pMode;
    }

    /**
     * Loaded and expanded playlists get this repeat mode, OFF, when they arrive.
     */
    private static Playlist.RepeatMode getPlaylistRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * False for null; otherwise true unless the value equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            isNew = !html.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * True when the service holds a list matching this activity's, whatever its playback state, so
     * paused and stopped count too.
     */
    private boolean isPlaylistPlaying() {
        boolean result;
        if (audioService == null || playlist == null) {
            result = false;
        } else {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so it counts as
     * held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; otherwise any phone type
     * except NONE does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setRingtone calls this first and refuses to go on when external storage is not mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs the bound cache service and a non-empty name, and checks that the file exists at the
     * path the cache service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null
               && fileName != null
               && fileName.length() > 0
               && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.action.LOAD", null, this,
                                   Radio173871_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current playlist is handed over through the manager's static setter before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.action.SAVE", null, this,
                                   Radio173871_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio173871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when none was stored.
     */
    void restoreListPosition() {
        int listIndex;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state name and
     * current index.
     */
    void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the manager
                    // replaces the playlist.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on both the activity's list and the service's list, which may be separate
     * objects, and saves it as the preference that getPlaylistMode reads first. A toast shows only
     * for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null
            && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode through the service and on this list, and stores it under REPEAT_MODE; a toast
     * shows only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null
            && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Storage permission step of the ringtone flow. The request is parked first so that permission
     * callbacks can resume it. With permission it is applied and cleared at once; otherwise a
     * rationale dialog or the system prompt follows, using the request code as the permission code
     * so onRequestPermissionsResult knows the type.
     */
    private void setRingtoneWithPermission(int permissionRequest, int ringTone) {
        pendingRequestCode = permissionRequest;
        pendingRingtoneType = ringTone;

        // if we have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // The system reports whether an explanation is due, for example after an earlier
            // refusal; if so, the user confirms in a dialog before being asked.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // positive is ok; negative is cancel
                        switch (which) {
                            // The parked code is used here because the dialog answer comes later
                            // than the call that set it.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio173871.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel - reset pending stuff
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // cancel - reset pending stuff
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  permissionRequest);
            }
        } else {
            // Request codes 1 to 3 map to ringtone, notification and alarm; any other code applies
            // nothing but still clears the pending state.
            switch (permissionRequest) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(ringTone, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(ringTone, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(ringTone, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // now reset the pending stuff
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Parks the request and offers to open the system write-settings screen for this package. The
     * answer comes back in onActivityResult with REQUEST_WRITE_SETTINGS, and cancelling or
     * dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int ringTone) {
        pendingRequestCode = permissionRequest;
        pendingRingtoneType = ringTone;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        // The settings screen is opened for result so that onActivityResult can
                        // check the permission again when the user returns.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // cancel - reset pending stuff
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // cancel - reset pending stuff
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * OK and Cancel both go to the same click listener, which tells them apart by the which
     * argument; the cancel listener covers back-press or an outside tap.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Once the action view is expanded, progress is visible and nothing needs to wait for the
     * menu.
     */
    private void showRefreshItem() {
        boolean retainProgress;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            retainProgress = false;
        } else {
            // no menu item yet, show the progress once the options menu is created
            retainProgress = true;
        }
        refreshProgressShowing = retainProgress;
    }

    /**
     * Collapses the progress and clears the remembered request, so a later menu creation does not
     * show progress again.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShowing = false;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * scroll position. If the service is already bound, a pending auto-play runs with the same
     * rule as in onServiceConnected. If the service is not bound yet, the requests stay for
     * onServiceConnected.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173871));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // With neither auto-play request pending, the method returns early and autoPlayOnStart
        // stays unchanged.
        if (playlist != null
            && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayerStopped = audioService.isStopped();

                if (isPlayerStopped || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isPlayerStopped = audioService.isStopped();

                if (isPlayerStopped || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    // keeps the playing position when the service's playlist is replaced by a matching one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's list is a different object but matches the new one, the playing
        // position carries over to the new list, which then takes the player's state and replaces
        // the service's list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service list that does not match the new one is left alone, and the
                        // service is not given the new list.
                        return;
                    }
                    // The service list's index is kept when it still points at the playing item;
                    // otherwise the playing item is looked up in the new list, first as the same
                    // item and then by uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one the new list does not have, is not set. For example,
                    // if the playing item is found at index 2 of the new list, the new list's
                    // index becomes 2.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the player's current state, so list rows show the right play
                // or pause status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for ringtones only, that the device has telephony. The first failed
     * check shows its toast; if all pass, the item, folder and type go to SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        boolean mounted = isStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem ringToneItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (ringToneItem != null) {
                    if (ringToneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds pass this check without telephony; only
                        // the ringtone type needs a phone.
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", ringToneItem);
                        setIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and then reused; onStop leaves this reference in place.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can be saved and shown
     * again after recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Pause shows only when playing is true and the service holds this list; one of the two
     * buttons is visible and the other is GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this list. When the service is active it shows the
     * position and, while playing, starts the one-second progress loop; otherwise the time shows
     * 0:00.
     */
    void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is set only when trackTitleView is null, that is on the first update
                // after onStop or playTrack cleared it; later titles come from broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the list's current index first, then looks the item up through the adapter; without an
     * adapter item and a service nothing is sent. The service gets this list and a play intent for
     * the index.
     */
    private void playTrack(final int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        // The adapter is assumed to exist; recyclerView is set in onCreate before any row can be
        // tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && audioService != null) { // activate the clicked track
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setPaused(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", i);
            startService(playIntent);
            trackTitleView = null;
            // If the connection was lost, the activity binds again with the same intent; otherwise
            // the controls refresh at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the visible text instead of queuing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null
            && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the swap from the progress dialog to the info
     * dialog to the main handler. The info dialog opens scrolled to the top with fresh fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;    // allow temp object to be garbage collected
        pendingTrackItem = null; // allow temp object to be garbage collected
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the info fields for the dialog from the item and the metadata.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;

        // Comparing by identity with TrackInfo2.empty() marks the case with no server metadata.
        if (trackInfo != null
            && trackInfo != TrackInfo2.empty()) {    // we have metadata from the stream server

            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song title; otherwise it is the item title alone.
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 shows offline and any other value online, followed by current and
            // unique listeners, peak, maximum and bitrate, one per line.
            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online
                                  : R.string.metadata_status_offline) +
                        lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners,
                                   trackInfo.currentListeners,
                                   trackInfo.uniqueListeners)
                         + lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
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

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's current list with
     * repeat OFF and the saved shuffle mode, sync the service and rebind the adapter. LOADED also
     * saves the file and refreshes the controls, EXPANDED hides the refresh progress, NOT_LOADED
     * starts an expansion, and an ERROR with status ERROR_EXPANDING hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or holds
                // the old one, meaning the service should move to the new list as well.
                boolean currentPlaylistEquals = audioService != null
                                                && (audioService.getPlaylist() == null
                                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio173871_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    // we changed the loaded tracks, so save playlist
                    savePlaylistFile();

                    if (currentPlaylistEquals) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updateNowPlaying();
                    if (audioService != null
                        && isPlaylistPlaying()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable file the playlist is rebuilt from its sources, and its result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ixlevan.lisbonradios.Radio173871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, again taken before the activity's list changes.
                boolean currentPlaylistEquals = audioService != null
                                                && (audioService.getPlaylist() == null
                                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getPlaylistRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio173871_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    // the playlist manager already saved it after expanding
                    if (currentPlaylistEquals) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                hideRefreshItem();
            } else if (!"com.ixlevan.lisbonradios.Radio173871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                       && "com.ixlevan.lisbonradios.Radio173871.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant; valueOf throws for any
                // other name.
                String status = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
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
     * Updates the controls from player broadcasts. STATE_CHANGED sets the title, buttons, blinking
     * and time for each state and redraws the rows. POSITION_CHANGED moves the time and bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this list, so playback started from
            // another screen leaves these controls alone.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing already shows the pause button, stops blinking and resets the time
                    // to 0:00 before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up here only when missing; other states use it as
                        // it is.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause keeps the time where it stopped and starts blinking it; Playing and
                    // Preparing stop the blink and make the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // update playlist adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int currentTime = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(currentTime));
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. While the player is stopped, any
                // new text is dropped unless the title already shows the placeholder.
                String title = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                if (title == null
                    || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if (!"com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)
                       && "com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String error = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on storage and with
     * what the player is doing. It returns whether anything changed, so that onPostExecute redraws
     * the rows. It reads the activity's fields directly from the worker thread.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Has to be set before execute, since doInBackground dereferences it straight away.
         */
        Radio173871 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is checked without both a playlist and a bound cache service; the result is
            // then false.
            Playlist playlist = activity.playlist;
            boolean itemsChanged = false;

            if (playlist != null
                && activity.cacheService != null) {
                // Storage readiness decides whether cached files count as present, and download
                // permission decides whether queued items are requested again.
                boolean cacheEnabled = NetworkUtils.isStorageReady();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty() and isCurrent
                    // is tested against it.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            // The loop stops early when the task is cancelled, and any changes
                            // made up to then are kept.
                            boolean isCurrent = item.isSameAs(currentItem);

                            // first we need to cleanup cache inconsistencies
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem2 = activity.cacheService.getCacheItem(url);
                                // A pinned item whose file is gone, or whose storage is not ready,
                                // loses its pin. A DOWNLOADED item is pinned when its file exists
                                // and is reset to NONE otherwise.
                                if (cacheItem2.cached) {        // validate item pinned
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem2.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {  // validate item download
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem2.state;
                                // Queued items are requested again when downloads are allowed, if
                                // they are downloadable and not live streams.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                           && (!isPlaylistPlaying || !isCurrent)) {
                                    // A PLAYING or STREAMING record on a row the player is not on
                                    // is stale, so it becomes STOPPED.
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }

                            // now mark the state of the track the audio service is handling
                            if (isPlaylistPlaying && isCurrent) {
                                // The current track's record follows the player: STREAMING or
                                // PLAYING while playing and PAUSED while paused; a stopped player
                                // leaves it as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without the audio service only file consistency is checked; player states
                    // are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            // first we need to cleanup cache inconsistencies
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem2 = activity.cacheService.getCacheItem(url);
                                // A pinned item with its file present needs no change, so the loop
                                // skips to the next one.
                                if (cacheItem2.cached) {  // validate item pinned
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    // Unpinned items not marked DOWNLOADED need no change.
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                itemsChanged = true;
                            }
                        }
                    }
                }
            }

            // True when any record was changed during the pass.
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows redraw only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled()
                && dataChanged
                && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
