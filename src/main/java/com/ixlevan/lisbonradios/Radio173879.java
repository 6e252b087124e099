/*
 * Shows one station's playlist in a RecyclerView and controls playback by sending intents to a
 * bound AudioService, while a transport bar of play, pause, stop, time and title follows the
 * service through local broadcasts. The playlist is either built at once from resource arrays or
 * obtained from a playlist manager service that loads, expands and saves a JSON file and answers
 * by broadcast. onStart binds the service and registers receivers, and onStop undoes both. The
 * connection callback reconciles playlists and runs any pending auto-play. Row context menus show
 * track info fetched in background tasks, set ringtones after permission checks, share a track, or
 * manage its cached download.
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

public class Radio173879 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; in this class its only use is answering
     * isParentReachable with the material style.
     */
    private static AndromoActivity.AndromoHelper activityHelper = new AndromoActivity.AndromoHelper();
    /**
     * Toolbar background taken from the palette swatch and copied onto the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Service instance taken from the binder when the connection comes up, and set to null in
     * onDestroy. Clicks and broadcasts can arrive before binding completes, so callers here test
     * it for null before use.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Cache service reference. Wherever it is null, the context menu actions fall back to sending
     * explicit intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingCacheHandle;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Player type, read again from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Radio173879.CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Item whose track info is being looked up. onPrepareDialog for dialog 3 reads it and
     * showTrackInfo clears it. It is saved in the instance state, so a recreated activity knows a
     * lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * True while the track info dialog (id 2) is up. showTrackInfo sets it, and confirming or
     * cancelling that dialog clears it.
     */
    boolean showingTrackInfo;
    /**
     * Text for the sections of the track info dialog. showTrackInfo fills these fields and
     * onPrepareDialog renders them, while onSaveInstanceState and onCreate carry them across
     * recreation. A null or empty section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running track info lookup; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile, so a read sees the latest write from any thread. hasNewUrl treats a URI equal to
     * this value as not new. onPrepareDialog then shows empty info instead of starting another
     * stream lookup.
     */
    volatile String lastFailedUrl;
    /**
     * Set when the refresh indicator is wanted before the options menu exists; onCreateOptionsMenu
     * replays showRefreshAction when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Station id used for the share fallback text. It stays -1 until onCreate picks the default
     * from StationNames.
     */
    int stationId = -1;
    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) and the playlist row waiting
     * on a permission flow; -1 in either means nothing is pending. Both must survive the dialogs
     * and the settings round trip, so they are kept in fields rather than passed along.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Single toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for the controls and their texts. It starts at a fixed ARGB value and is replaced by
     * applyThemeColors.
     */
    private int textColor;
    private int secondaryColor;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection.
     * serviceBinding marks a bind already requested, so onStart does not request a second one
     * while the first is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Which row context menu entries are offered. Ringtone, notification and alarm start off;
     * share starts on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Whether the share item stays in the options menu.
     */
    private boolean shareVisible;
    /**
     * Visibility phase of the elapsed time view, flipped on each blink tick.
     */
    private boolean blinkState;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of onServiceConnected
     * or refreshRecycler first sees both a playlist and the service consumes it and clears it, so
     * it acts at most once.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays describe tracks that the playlist manager must expand. It
     * decides between loading through the manager and building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * Set when a configuration change retains state, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Last text given to setTrackTitle. It is kept even without a view so it can be saved and
     * restored, and it is compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Scroll offset of the track info dialog, reapplied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, the main
     * thread. showTrackInfo and the lookup failure paths run their dialog work through it.
     */
    private final Handler uiHandler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. When set, it
     * takes precedence over autoPlayPending and starts that row instead of row 0.
     */
    private int autoPlayTrack;
    /**
     * Runs the blink runnable repeatedly while started; used to flash the elapsed time during a
     * pause.
     */
    private BlinkController blinker;
    /**
     * Loop that refreshes the seek bar and elapsed time once a second while the service plays.
     */
    private Runnable progressUpdater;

    /**
     * Fields are given their starting values here. The four callbacks built below capture the
     * activity and read its fields when they fire, not when they are created.
     */
    public Radio173879() {
        streamType = PlayerType.STREAM;
        toast = null;
        textColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareVisible = true;
        blinkState = false;
        uiHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Binding callback: adopts the service, then reconciles playlists and performs auto-play.
        // Reconciliation needs the playlist, which may still be loading, so refreshRecycler
        // repeats the auto-play part when the list arrives later.
        audioServiceConnection = new ServiceConnection() {

            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder hands out the service through serviceReference; the null checks below
                // allow for get() returning nothing.
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
                serviceBound = true;
                // The UI is refreshed first, so the title, time and buttons show the service's
                // state even if the playlist is not ready yet.
                Radio173879.this.updateNowPlayingUi();
                // A service paused on this playlist makes the time flash, matching how the Paused
                // broadcast is handled.
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                if (playlist != null && audioService != null) {
                    // This local shadows the field. It is the service's playlist, while the
                    // activity's own is reached as Radio173879.this.playlist.
                    Playlist playlist = audioService.getPlaylist();
                    // When the service already holds a non-empty copy of this same playlist, the
                    // activity adopts the service's instance, so both share one current index and
                    // one state. The adapter is pointed at that instance too.
                    if (playlist != null && playlist.size() != 0) {
                        if (Radio173879.this.playlist.isSamePlaylist(playlist)) {
                            Radio173879.this.playlist = playlist;
                            // Player type 3 is the value this activity passes to the service on
                            // every play path.
                            audioService.playerType = 3;
                            audioService.setPaused(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistadapter != null) {
                                playlistadapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(Radio173879.this.playlist);
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                    }
                    // Auto-play is allowed only when it cannot interrupt this station: the service
                    // is stopped, or it is paused on a different playlist. Example: a service
                    // paused on this playlist gives false, so resuming is left to the user.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !Radio173879.this.playlist.isSamePlaylist(audioService.getPlaylist()));
                    // An explicit track wins over the generic request to start at row 0. Both
                    // flags are cleared afterwards, whether or not playback started, so a later
                    // reconnection does not replay them.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            Radio173879.this.playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            Radio173879.this.playTrackAt(0);
                        }
                        autoPlayPending = false;
                        return;
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName componentname) {
                // Only the flag drops here; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {

            // Cache connection: stores the service, then calls switchTo with the shared cache file
            // name and mergeAndDelete with this activity's own cache file name, in that order.
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
                cacheBound = true;
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio173879_cache.dat");
            }

            public final void onServiceDisconnected(ComponentName componentname) {
                // Disconnection drops the pending cache handle along with the bound flag.
                cacheBound = false;
                pendingCacheHandle = null;
            }
        };
        // Blink tick: alternates the elapsed time view between visible (0) and invisible (4), so a
        // paused time flashes. stopBlinking sets the view back to visible.
        blinker = new BlinkController(new Runnable() {

            public final void run() {
                if (timeCurrentView != null) {
                    TextView textview = timeCurrentView;
                    int i;
                    if (blinkState) {
                        i = 0;
                    } else {
                        i = 4;
                    }
                    textview.setVisibility(i);
                    blinkState = !blinkState;
                }
            }
        });
        // Progress loop. A position of -1 means no position and shows 0:00. The loop reposts
        // itself after 1000 ms through whichever view is present, and only while the service
        // reports playing, so pausing or stopping ends it at the next tick.
        progressUpdater = new Runnable() {

            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int i = audioService.getPosition();
                        if (i != -1) {
                            seekBar.setProgress(i);
                            Radio173879.this.setTimeText(TimeFormatter.format(i));
                        } else {
                            // With no position, the seek bar receives -1 as progress and the text
                            // resets to 0:00.
                            seekBar.setProgress(i);
                            Radio173879.this.setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    } else {
                        // Without a seek bar only the text is updated, and the repost goes through
                        // the time view.
                        int j = audioService.getPosition();
                        if (j != -1) {
                            Radio173879.this.setTimeText(TimeFormatter.format(j));
                        } else {
                            Radio173879.this.setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                            return;
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share line inside the listening_to string: the title, then artist, album and year
     * in parentheses, joined by commas with empty ones skipped, then the URI when the item has
     * one. Example: title Song, no artist, album A, year 1999 and URI u give Song (A, 1999) u.
     * Without a title the URI alone is used. A null item, or an item with neither title nor URI,
     * formats an empty value.
     */
    private String buildNowPlayingText(AudioItem audioitem) {
        String s = "";
        if (audioitem != null) {
            String s1 = audioitem.title;
            if (s1 != null && s1.length() > 0) {
                String s2 = audioitem.artist;
                String s3 = audioitem.album;
                String s4 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if (s2 != null && s2.length() > 0) {
                    flag = true;
                } else {
                    flag = false;
                }
                if (s3 != null && s3.length() > 0) {
                    flag1 = true;
                } else {
                    flag1 = false;
                }
                if (s4 != null && s4.length() > 0) {
                    flag2 = true;
                } else {
                    flag2 = false;
                }
                // Parentheses are added only if at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (flag || flag1 || flag2) {
                    s1 = (new StringBuilder()).append(s1).append(" (").toString();
                    if (flag) {
                        String s5 = (new StringBuilder()).append(s1).append(s2).toString();
                        if (flag1) {
                            s5 = (new StringBuilder()).append(s5).append(", ").append(s3).toString();
                        }
                        if (flag2) {
                            s5 = (new StringBuilder()).append(s5).append(", ").append(s4).toString();
                        }
                        s1 = s5;
                    } else if (flag1) {
                        String s6 = (new StringBuilder()).append(s1).append(s3).toString();
                        if (flag2) {
                            s6 = (new StringBuilder()).append(s6).append(", ").append(s4).toString();
                        }
                        s1 = s6;
                    } else if (flag2) {
                        s1 = (new StringBuilder()).append(s1).append(s4).toString();
                    }
                    s1 = (new StringBuilder()).append(s1).append(")").toString();
                }
                // s is still empty at this point, so it is reused as the title-plus-space prefix
                // before the URI.
                if (audioitem.hasUrl()) {
                    if (s1.length() > 0) {
                        s = (new StringBuilder()).append(s1).append(" ").toString();
                    }
                    s1 = (new StringBuilder()).append(s).append(audioitem.uri).toString();
                }
                s = s1;
            } else {
                String s7 = audioitem.uri;
                if (s7 != null && s7.length() > 0) {
                    s = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{
                s
        });
    }

    /**
     * Second step of the ringtone flow, after write settings: it ensures WRITE_EXTERNAL_STORAGE
     * and then sets the sound. The request code and index are stored first, so
     * onRequestPermissionsResult can finish the job when the grant arrives asynchronously.
     */
    private void setRingtoneWithStoragePermission(int request, int index) {
        pendingPermissionRequest = request;
        pendingItemIndex = index;
        // A result other than 0 means the permission is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system suggests a rationale, the user first confirms a dialog. Only its
            // positive button (-1) goes on to the system request; any other button or a cancel
            // clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialoginterface, int j) {
                        switch (j) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio173879.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the request is made directly. The answer arrives in
            // onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Request codes 1..3 map to ringtone, notification and alarm; type 3 is stored as 4
        switch (request) {
            case 1:
                setRingtoneFromItem(index, 1);
                break;
            case 2:
                setRingtoneFromItem(index, 2);
                break;
            case 3:
                setRingtoneFromItem(index, 4);
                break;
            default:
                break;
        }
        // Already granted: the sound was handed to setRingtoneFromItem above, so nothing stays
        // pending.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. onCreate passes one day (86400000 = 24 × 60 × 60 × 1000) or 0. The outcome
     * comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.action.LOAD", null, this, Radio173879_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173879_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a track info lookup. It clears the running task and the pending item, then
     * posts to the UI handler, which lets a lookup callback on any thread call it. The posted code
     * closes the progress dialog (3), fills the info fields and opens the info dialog (2).
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                public final void run() {
                    String s;
                    String s1;
                    removeDialog(3);
                    // No info, or the empty sentinel (compared by identity), shows only the item
                    // title with no stream section.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        s = "";
                    } else {
                        String s2 = System.getProperty("line.separator");
                        // With info, a non-empty song title is appended after a blank line. The
                        // stream section then lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        if (info.getSongTitle().length() > 0) {
                            s = (new StringBuilder()).append(item.title).append(s2).append(s2).append(info.getSongTitle()).toString();
                        } else {
                            s = item.title;
                        }
                        trackInfoTitle = s;
                        if (info.status != 0) {
                            s1 = getString(R.string.metadata_status_online);
                        } else {
                            s1 = getString(R.string.metadata_status_offline);
                        }
                        String s3 = getString(R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        });
                        String s4 = getString(R.string.metadata_peak_listeners, new Object[]{
                                Integer.valueOf(info.peakListeners)
                        });
                        String s5 = getString(R.string.metadata_max_listeners, new Object[]{
                                Integer.valueOf(info.maxListeners)
                        });
                        String s6 = getString(R.string.metadata_bitrate, new Object[]{
                                Integer.valueOf(info.bitrate)
                        });
                        s = (new StringBuilder()).append(s1).append(s2).append(s3).append(s2).append(s4).append(s2).append(s5).append(s2).append(s6).toString();
                    }
                    trackInfoShoutcast = s;
                    // Artist, album and year are blanked, so those sections are hidden for this
                    // kind of info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll resets to the top for new content; only a restored dialog keeps
                    // an older offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which can
     * be a different object. It then stores the mode's name under PLAYLIST_MODE, so
     * getPlaybackOrder and later playlist builds reuse it. commit writes synchronously. A null or
     * empty message shows no toast, which is how the options menu calls it.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the activity's
     * playlist gets it directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument (-1 positive,
     * -2 negative); cancelling goes to the separate listener. The button labels are framework
     * string resources.
     */
    private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(0x104000a, onclicklistener).setNegativeButton(0x1040000, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Shows pause and hides play only when the caller says playing and the service holds this
     * playlist; otherwise play is shown. So a service playing another station leaves the play
     * button visible here. The buttons are looked up the first time they are needed.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1 = false;
        if (flag && isPlayingThisPlaylist()) {
            flag1 = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag1) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag1) {
                pauseButton.setVisibility(0);
            } else {
                pauseButton.setVisibility(8);
            }
        }
    }

    // True when the cache service knows the file and it exists on disk
    private boolean cachedFileExists(String fileName) {
        // The checks short-circuit, so a null service or a null or empty name returns false
        // without asking the service for a path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for null and for a URI equal to lastFailedUrl, so that stream is not queried again.
     */
    private boolean hasNewUrl(String s) {
        return s != null && !s.equals(lastFailedUrl);
    }

    /**
     * First step of the ringtone flow when the app may not change system settings. It stores the
     * pending request, then asks the user to confirm before the system screen opens.
     */
    private void requestWriteSettingsPermission(final int action, int i) {
        pendingPermissionRequest = action;
        pendingItemIndex = i;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int j) {
                switch (j) {
                    // The negative button, any other button and a cancel all clear the pending
                    // request, which ends the flow.
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    case -1:
                        // The positive button opens the manage-write-settings screen for this
                        // package with request code 50. onActivityResult checks canWriteSettings
                        // again and then continues with setRingtoneWithStoragePermission.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }

        }, new android.content.DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialoginterface) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });

    }

    // Copies the service's current position and state into a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service holds no playlist, the
        // new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service holds the activity's current playlist object, index matching is
                // skipped and only the playback state is copied.
                if (!current.equals((Object) playlist)) {
                    // A different playlist that is not the same station is left alone, and the
                    // service keeps playing it.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if the item at that index
                    // matches the service's current item. Otherwise the current item is searched
                    // for in the new list, first as an item and then by URI. Example: if the item
                    // moved from row 2 to row 5 after expansion, indexOf returns 5.
                    int i = current.getCurrentIndex();
                    if (i == -1 || !AudioItem.areSame(current.getItem(i), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            i = newPlaylist.indexOf(audioitem);
                            if (i == -1) {
                                i = newPlaylist.indexOfUri(audioitem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // From here the service holds the new playlist, with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Colors the transport controls. A value of -1 means no explicit color: the text color is
     * taken from the theme named by the toolbar_theme attribute, and if that attribute is absent
     * textColor keeps its previous value. The play, pause and stop icons are tinted with SRC_IN,
     * which keeps their shape and replaces their color; the title and time texts get the same
     * color.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            int j = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (j != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, j));
                textColor = i;
            }
        } else {
            textColor = i;
        }

        // The secondary color defaults to the text color and is refined from the theme when one
        // resolves.
        secondaryColor = textColor;

        int k = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (k != 0) {
            Context l = ThemeUtils.obtainTheme(this, k);
            secondaryColor = ThemeUtils.getSecondaryColor(l, textColor);
        }

        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageview1 = (ImageView) findViewById(R.id.pause);
        if (imageview1 != null) {
            imageview1.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(textColor);
        }
        TextView textview1 = (TextView) findViewById(R.id.time_current);
        if (textview1 != null) {
            textview1.setTextColor(textColor);
        }
        ImageView imageview2 = (ImageView) findViewById(R.id.stop);
        if (imageview2 != null) {
            imageview2.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of the ringtone flow. The type must be 1, 2 or 4, the codes ringtoneTypeName
     * accepts. Each failed precondition shows a long toast and returns: no mounted external
     * storage, no playlist, an index outside it, a live stream, or a ringtone request on a device
     * without telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setRingtoneFromItem(int i, int j) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{
                    ringtoneTypeName(j)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioitem;
            if (playlist.isValidIndex(i)) {
                audioitem = playlist.getItem(i);
            } else {
                audioitem = null;
            }
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{
                            ringtoneTypeName(j)
                    }), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a phone; notification and alarm sounds still go
                // through on Wi-Fi-only devices.
                if (!isPhoneAvailable() && j == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", audioitem);
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", j);
                startService(intent);
                return;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text survives into the saved
     * instance state.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Plays a row. It moves the playlist cursor; then, if the adapter yields an item and the
     * service is known, it gives the service this playlist and sends the play action with the row
     * index. With no service, nothing is sent and the click has no effect.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // recyclerView is set in onCreate, before refreshRecycler or any click can reach this
        // method.
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (playlistadapter != null) {
            audioitem = (AudioItem) playlistadapter.getItem(i);
        }
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", i);
            startService(intent);
            // Dropping the cached title view makes updateNowPlayingUi look it up again and reload
            // the now-playing text, which it does only when this reference is null.
            trackTitleView = null;
            // If the service is not yet bound, binding with flag 1 (create the service if needed)
            // is started, and onServiceConnected refreshes the UI instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Localized name of a sound type, used in error toasts. Only 1, 2 and 4 are accepted. Any
     * other value, including the request code 3, throws IllegalArgumentException, which is why
     * request 3 is converted to type 4 before reaching here.
     */
    private String ringtoneTypeName(int i) {
        switch (i) {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Always yields radio_event.
     */
    private static String getEventName() {
        return (new StringBuilder()).append("Radio".toLowerCase()).append("_event").toString();
    }

    /**
     * Starts a rebuild of the playlist from resource arrays. An empty playlist with this
     * activity's path, id and modes is published as the manager's current playlist. The EXPAND
     * intent then names the arrays of files, titles, descriptions and types, gives the JSON file
     * name and asks for a save afterwards. The refresh indicator stays up until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173879_PlaylistManager.class);
        com.ixlevan.lisbonradios.Playlist.PlaylistExpander playlistexpander = new com.ixlevan.lisbonradios.Playlist.PlaylistExpander(this);
        playlistexpander.path = "Radio173879/radio_playlist_9";
        playlistexpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistexpander.shuffleMode = getPlaybackOrder();
        // Repeat is built as OFF; the receiver also forces OFF on every loaded or expanded
        // playlist.
        playlistexpander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id here and in onCreate, so both builds carry the
        // same id.
        playlistexpander.id = getClass().getName();
        Playlist playlist1 = playlistexpander.build();
        Radio173879_PlaylistManager.setCurrentPlaylist(playlist1);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173879_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173879_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173879_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173879_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173879_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist. The adapter is created once, with this activity
     * passed in three roles; later calls only swap its playlist. The saved scroll row is then
     * restored.
     */
    private void refreshRecycler() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173879));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Repeats the auto-play decision from onServiceConnected for the case where the playlist
        // arrives after binding. Whichever path first runs with both a playlist and a service
        // consumes the request. The condition is the same in both: start only if the service is
        // stopped, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean flag = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !flag)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
                return;
            }
            if (autoPlayPending) {
                boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !flag1)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
                return;
            }
        }
    }

    /**
     * Settings file with a fixed name and mode 0 (private to the app); it holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", 0);
    }

    /**
     * Order of preference: the saved PLAYLIST_MODE, then the activity's playlist, then the
     * service, then SEQUENTIAL. A saved name that matches no ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row that savePlaybackState stored under listIndex in this activity's own
     * preferences, or to 0 when nothing was saved.
     */
    void restoreScrollPosition() {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (reported as -1),
     * plus the playlist's playback state name and current index. It runs in onPause and before a
     * manual refresh, so the list reopens where the user left it.
     */
    void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The time view may have been left invisible mid-blink, so it is forced visible after the
     * blinker stops.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(0);
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist matches with the
     * activity's. Playback commands and broadcasts use this test to ignore another station.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Before API 23 there is no runtime check for this setting, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Used on Stopped: zeroes the seek bar and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True when no TelephonyManager is available, or when the phone type is anything but 0 (none).
     * A Wi-Fi-only device returns false, which hides the ringtone menu entry and blocks type 1 in
     * setRingtoneFromItem.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        if (telephonymanager == null || telephonymanager.getPhoneType() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the storage state with Environment's mounted state string.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists, it only
     * records the request in startProgressWhenReady.
     */
    private void showRefreshAction() {
        boolean flag;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Collapses the indicator and cancels any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Syncs the transport bar with the service, but only while the service holds this playlist. An
     * active service sets the title (only when no title view is cached), sets the elapsed time
     * and, if playing, starts the one-second progress loop. An inactive one shows 0:00. The play
     * and pause buttons follow isPlaying either way.
     */
    void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                String s;
                if (i != -1) {
                    s = TimeFormatter.format(i);
                } else {
                    s = "0:00";
                }
                setTimeText(s);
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
     * The manager reads the playlist from its static current-playlist slot, so the playlist is
     * published there before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.action.SAVE", null, this, Radio173879_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173879_playlist.json");
        Radio173879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        } else {
            playTrackAt(i);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Builds a row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row index, which
     * onContextItemSelected reads back. Nothing is added for an invalid row, and the ringtone
     * entry also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
                return;
            }
        }
    }

    /**
     * Activity title string, used as the analytics label.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173879_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names, read from a resource array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission now holds and both pending values are set, the flow continues with the
     * storage step; otherwise the pending request is dropped. Every result is still passed to
     * super.
     */
    public void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    setRingtoneWithStoragePermission(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            // Play sends the service this playlist and its current row (0 without a playlist) with
            // player type 3. Without a service the click does nothing.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int j = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", j);
                    intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // they move the local cursor and redraw the list so the new selection shows; without a
            // playlist they show an error toast.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            // Toggles shuffle based on the order getPlaybackOrder reports, saves the new mode and
            // shows it in a toast.
            case R.id.indicator_shuffle:
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
            // playlist it counts as OFF, so the first tap selects ONE_TRACK.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatmode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches context menu actions by group id, with the item id as the playlist row. An item
     * id of -1 has no row and goes to super, as do unknown groups; handled groups return true.
     */
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Info: remembers the item and opens the progress dialog; onPrepareDialog for id 3 then
        // starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null) {
                    pendingTrackItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // The sound entries run a permission chain: write settings first (system screen, with
            // the result in onActivityResult), then external storage, then setRingtoneFromItem. A
            // step is skipped when its permission is already held, and the group id is passed
            // along as the request code.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(1, i);
                    } else {
                        requestWriteSettingsPermission(1, i);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(2, i);
                    } else {
                        requestWriteSettingsPermission(2, i);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithStoragePermission(3, i);
                    } else {
                        requestWriteSettingsPermission(3, i);
                    }
                }
                break;
            // Share builds its text with buildNowPlayingText and falls back to the station name.
            // When there is no playlist or item, it shows an error toast instead of sharing.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            String s = buildNowPlayingText(audioitem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, new Object[]{
                                        StationNames.getName(this, stationId)
                                });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and then play, for downloadable non-live items only. It builds a play
            // intent for AudioService carrying the row, player type, playlist id, the manager's
            // action prefix, the title and a pending intent that reloads the playlist file. The
            // cache download is then given the wrapping pending intent as its auto-play action.
            case 11:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes keep these PendingIntents
                        // distinct. The system reuses a PendingIntent whose request code and
                        // intent match an existing one, even if the extras differ.
                        int requestCode = RequestCodes.next();
                        Playlist playlist3 = playlist;
                        String s1 = audioitem.title;
                        Intent intent1 = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);
                        intent1.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", i);
                        intent1.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                        if (playlist3 != null) {
                            intent1.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", playlist3.id);
                        }
                        intent1.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173879_PlaylistManager.getActionPrefix());
                        if (s1 != null && !s1.isEmpty()) {
                            intent1.putExtra("com.ixlevan.lisbonradios.extra.TITLE", s1);
                        }
                        Intent intent2 = Radio173879_PlaylistManager.createLoadIntent(this, "Radio173879_playlist.json");
                        intent1.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent2, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, intent1, 0);
                        if (pendingintent != null) {
                            // With no bound cache service, the same request travels as a DOWNLOAD
                            // intent with AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem.uri, false, true, pendingintent);
                            } else {
                                Intent intent3 = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioitem.uri);
                                intent3.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                intent3.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(intent3);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same path with AUTOPLAY false, or requestDownload on the bound
            // service.
            case 12:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent3 = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioitem.uri);
                            intent3.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                            startService(intent3);
                        } else {
                            audioCacheService.requestDownload(audioitem.uri);
                        }
                    }
                }
                break;
            // Cancel works only through the bound cache service; with none, nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        audioCacheService.cancelDownload(audioitem.uri);
                    }
                }
                break;
            // Both groups just play the row.
            case 14:
            case 15:
                playTrackAt(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently playing from this
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Reset progress. For the current row, the service is reset as well. For other rows
            // only the cached progress goes to 0, and only when a cache service is bound. The list
            // redraws when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(i), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(i), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, either directly or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        if (audioCacheService == null) {
                            Intent intent3 = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioitem.uri);
                            startService(intent3);
                        } else {
                            audioCacheService.deleteCached(audioitem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up the views, restores saved state, decides auto-play and starts obtaining the
     * playlist; the receivers are registered later, in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173879_activity_title);
        // The stub is replaced by the radio controls layout. setInflatedId(-1) gives the inflated
        // view no id, and if inflation yields nothing the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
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
        // The list has a fixed size and a vertical linear layout.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean bool;
        // bool ends up true when the info dialog was showing or a lookup was pending; that later
        // makes loadPlaylist use a maximum age of 0.
        if (savedInstanceState != null) {
            bool = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = bool;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = ((AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingTrackItem != null) {
                bool = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            bool = false;
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh launch, so recreating the activity
            // does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        boolean autoPlay = false;
        // Auto-play of row 0 is requested only for a fresh launch that was not opened from a
        // notification.
        if (savedInstanceState == null) {
            if (!fromNotification) {
                autoPlay = true;
            }
        } else {
            autoPlay = false;
        }
        autoPlayPending = autoPlay;
        // If the manager is idle, an expandable playlist is loaded from the JSON file, with a
        // maximum age of one day, or 0 when track info state was restored. A playlist that is not
        // expandable is built at once from the resource arrays. If the manager is busy, the
        // playlist is left to its broadcast, and the refresh indicator is shown while it expands.
        if (!Radio173879_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173879_track_types, R.array.Radio173879_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !bool ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173879/radio_playlist_9";
                expander = expander.addTracks(this, R.array.Radio173879_track_files, R.array.Radio173879_track_titles, R.array.Radio173879_track_descriptions, R.array.Radio173879_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshRecycler();
            }
        } else {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio173879_track_types, R.array.Radio173879_track_files);
            }
            if (Radio173879_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take its colors from the theme.
        applyThemeColors(-1);
    }


    /**
     * Managed dialogs: id 3 is the indeterminate progress shown during a track info lookup, and id
     * 2 is the info dialog. The system keeps a dialog once created, so onPrepareDialog fills in
     * its content each time it is shown.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the progress dialog cancels the lookup. removeDialog discards the
                    // dialog, so the next showDialog creates a new one.
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {

                    // Either way of closing marks the info dialog as no longer shown, so it is not
                    // restored after recreation.
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;

            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Share is forced into the action bar with setShowAsAction(2) (always) and given its icon. The
     * refresh item is kept only when refreshNeeded is set, and a busy indicator requested earlier
     * starts now that the item exists.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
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

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup, allowing interruption, and clears the pending item and the service
     * reference before the activity goes away.
     */
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; any item left false goes on to super. That includes the two
     * shuffle items, which are applied here and still passed along. The repeat items need a
     * playlist.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bool = true;
        switch (item.getItemId()) {
            default:
                bool = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    bool = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    bool = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    bool = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                bool = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                bool = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the list position and state, then expands the playlist from the
            // resource arrays again.
            case R.id.refresh:
                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            // The share text prefers the service's now-playing text, ignoring the no_track
            // placeholder, followed by the current item's URI. With an inactive service it is
            // built from the playlist's current row. If it is still empty, the station name is
            // used.
            case R.id.share:
                String shareText = "";
                if ((this.audioService != null) && (this.audioService.isActive())) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
                        shareText = getString(R.string.listening_to, new Object[]{
                                nowPlaying
                        });
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasUrl())) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                } else {
                    AudioItem currentItem;
                    if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                        currentItem = this.playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, new Object[]{
                            StationNames.getName(this, this.stationId)
                    });
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
        }
        return bool || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the list position and playback state on every pause.
     */
    public void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills a managed dialog just before it shows. For the info dialog, each section (artist,
     * album, year, stream, description) shows its heading, divider and text when its value is
     * non-empty, and hides all three with 8 otherwise. An empty title shows the track_has_no_title
     * text.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; before layout there is no content height to scroll through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here ends the method.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // For the progress dialog, the lookup is chosen by item kind. Live streams query
            // stream info, unless the URI equals lastFailedUrl, in which case empty info is shown
            // at once. Assets are read through an AssetFileDescriptor, and everything else goes to
            // FileInfoTask by URI. The task is kept in currentTask so cancelling the dialog can
            // stop it.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio173879StreamInfoListener(this, item));
                        currentTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;
                InfoCallback listener = new Radio173879TagInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder.
                        // Example: folder radio and uri a.mp3 give radio/a.mp3; with no folder the
                        // path is a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        this.pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Radio173879AssetInfoFailedRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask remoteTask = new FileInfoTask(listener);
                currentTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, a runnable reporting no track info is posted instead.
            if (uiHandler != null) {
                uiHandler.post(new Radio173879NoTrackInfoRunnable(this));
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step. Codes 1, 2 and 3 match the requests from
     * setRingtoneWithStoragePermission and map to types 1, 2 and 4. Only a first result of 0
     * (granted) sets the sound; an empty result array means the request was interrupted, and
     * nothing is set. The pending state is cleared in every case, including codes passed to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromItem(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, resyncs with the manager on return. After an expansion it expands
     * again; after a save it reloads the file with the one-day age limit.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio173879_PlaylistManager.getStatus(this);
            if (PlaylistStatus.EXPANDED == status)
                requestPlaylistExpand();
            else if (PlaylistStatus.SAVED == status)
                loadPlaylist(86400000L);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the same keys onCreate restores. The info dialog's scroll offset is read from the live
     * view only while the dialog is shown; otherwise no offset is written and onCreate reads 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service once per start; serviceBinding prevents a second bind while the
     * first is pending. The three receivers are registered with the local broadcast manager, so
     * they hear only this app's broadcasts. Each is created only if its field is null, and onStop
     * nulls them, so every start registers a fresh set.
     */
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        IntentFilter filter;
        if (!this.serviceBound)
            if (!this.serviceBinding) {
                this.serviceBinding = true;
                Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                bindService(intent, this.audioServiceConnection, 1);
            }
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
        // Refreshes the bar right away from whatever audioService currently holds, before the new
        // binding completes.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart and saves. An expandable playlist is saved unless the manager is already
     * saving or expanding. Then the cache task is cancelled, the service unbound and the receivers
     * unregistered, and the cached views are dropped so the next start looks them up again.
     * Finally the refresh indicator is hidden.
     */
    public void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!Radio173879_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * bgColor -1 means there is no toolbar color, and the controls background is left untouched.
     * fgColor is passed on, where -1 again means take it from the theme.
     */
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout, which holds the controls stub, the recycler and the ad
     * container.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache record of every playlist item with the files on
     * disk and with playback. It returns whether any record changed, so onPostExecute can redraw
     * the list. The activity field must be set before execute. Each loop tests isCancelled, so a
     * cancel from onStop ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio173879 activity;

        protected final Object doInBackground(Object params[]) {
            Playlist playlist = activity.playlist;
            boolean flag2 = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage readiness and download permission are read once for the whole pass.
                boolean flag = NetworkUtils.isStorageReady();
                boolean flag1 = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean flag3 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item counts only if the service holds this playlist;
                    // otherwise an empty item that matches nothing is used.
                    AudioItem audioitem = flag3 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = activity.playlist.size();
                    for (int j = 0; j < i && !isCancelled(); j++) {
                        AudioItem audioitem1 = activity.playlist.getItem(j);
                        if (audioitem1 == null) {
                            continue;
                        }
                        String s1 = audioitem1.uri;
                        boolean flag8 = audioitem1.isSameAs(audioitem);
                        if (activity.audioCacheService.isTracked(s1)) {
                            CacheItem cacheitem1 = activity.audioCacheService.getCacheItem(s1);
                            // A record marked cached whose file does not exist, or whose storage
                            // is not ready, loses the cached flag.
                            if (cacheitem1.cached) {
                                if (!(flag && activity.cachedFileExists(cacheitem1.fileName))) {
                                    activity.audioCacheService.setItemFlag(s1, false);
                                    flag2 = true;
                                }
                            } else if (cacheitem1.state == CacheItem.CacheState.DOWNLOADED) {
                                if (flag && activity.cachedFileExists(cacheitem1.fileName)) {
                                    activity.audioCacheService.setItemFlag(s1, true);
                                } else {
                                    activity.audioCacheService.setItemState(s1, CacheItem.CacheState.NONE);
                                }
                                flag2 = true;
                            }
                            CacheItem.CacheState cachestate = cacheitem1.state;
                            // Queued items are requested only when downloads are allowed and the
                            // item is a downloadable, non-live file.
                            if (flag1 && cachestate == CacheItem.CacheState.QUEUED) {
                                if (audioitem1.isDownloadable() && !audioitem1.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(audioitem1.uri);
                                }
                            } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag3 || !flag8)) {
                                activity.audioCacheService.setItemState(s1, CacheItem.CacheState.STOPPED);
                                flag2 = true;
                            }
                        }
                        // The current item takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused. A service that is neither playing nor
                        // paused leaves the record unchanged.
                        if (flag3 && flag8) {
                            CacheItem.CacheState cachestate2;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cachestate2 = CacheItem.CacheState.STREAMING;
                                } else {
                                    cachestate2 = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cachestate2 = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemState(s1, cachestate2);
                            flag2 = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are not touched.
                    int k = activity.playlist.size();
                    for (int l = 0; l < k && !isCancelled(); l++) {
                        AudioItem audioitem2 = activity.playlist.getItem(l);
                        if (audioitem2 == null) {
                            continue;
                        }
                        String s2 = audioitem2.uri;
                        if (!activity.audioCacheService.isTracked(s2)) {
                            continue;
                        }
                        CacheItem cacheitem2 = activity.audioCacheService.getCacheItem(s2);
                        if (cacheitem2.cached) {
                            if (flag && activity.cachedFileExists(cacheitem2.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(s2, false);
                        } else {
                            if (cacheitem2.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (flag && activity.cachedFileExists(cacheitem2.fileName)) {
                                activity.audioCacheService.setItemFlag(s2, true);
                            } else {
                                activity.audioCacheService.setItemState(s2, CacheItem.CacheState.NONE);
                            }
                        }
                        flag2 = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audiocacheservice = activity.audioCacheService;
            }
            return Boolean.valueOf(flag2);
        }

        protected final void onCancelled() {
        }

        /**
         * The list redraws only after a pass that was not cancelled and changed something.
         */
        protected final void onPostExecute(Object result) {
            Boolean boolean1 = (Boolean) result;
            if (!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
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
     * Applies playlist manager results to the activity and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean flag = false;
            // Loaded: first decide, against the old playlist, whether the service should take the
            // new one; it should if it has none or holds the same station. The new playlist gets
            // repeat OFF and the saved shuffle order, and is then synced with the service, shown
            // and saved.
            if ("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    flag = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaybackOrder();
                Playlist playlist2 = Radio173879_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshRecycler();
                    savePlaylist();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded from disk, so the playlist is rebuilt from the
                // resource arrays.
                requestPlaylistExpand();

            } else if ("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: handled like a load, except no save is sent, since the expand request
                // asked the manager to save afterwards. The refresh indicator is hidden.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    flag = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaybackOrder();
                Playlist playlist2 = Radio173879_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshRecycler();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.lisbonradios.Radio173879.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name; only ERROR_EXPANDING needs handling, by
                // hiding the indicator. A name outside the enum makes valueOf throw.
                String status = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Follows the service's broadcasts, but only while the service plays this playlist, so another
     * station's playback leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                // A state name not in PlaybackState, or an absent extra, makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing shows the new title, the pause button and 0:00. Stopped resets
                    // progress, shows play and clears the title unless it is the no_track text.
                    // Playing refreshes the whole bar, and Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the per-row indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                String trackTimeStr;
                // The position defaults to 0; the seek bar follows only when one has been found.
                int seekPos = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPos);
                    trackTimeStr = TimeFormatter.format(seekPos);
                    setTimeText(trackTimeStr);
                    return;
                }
                trackTimeStr = TimeFormatter.format(seekPos);
                setTimeText(trackTimeStr);
            } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Text that arrives while the service is
                // stopped, with a real title on screen, blanks the title instead.
                String trackTitle = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            } else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place.
                String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
