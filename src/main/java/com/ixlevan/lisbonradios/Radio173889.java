/*
 * Runs the station list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService, using both direct calls and started-service
 * intents. Loading, expanding and saving the playlist go to Radio173889_PlaylistManager as
 * intents. The results come back as local broadcasts that replace the playlist field and hand it
 * to the service. Service state changes arrive through AudioServiceReceiver and update the title,
 * time text, play and pause buttons and blinking. Binding and receivers are set up in onStart and
 * torn down in onStop.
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
 * The activity implements the adapter's click and context-menu callbacks itself. Row taps arrive
 * in onItemClick with the row index, and long-press menus are built in onCreateItemContextMenu.
 * That same index becomes the menu item id that onContextItemSelected reads back.
 */
public class Radio173889 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Path given to every Playlist.PlaylistExpander built here: the resource playlist in onCreate
     * and the bare playlist published before an expand.
     */
    private static final String PLAYLIST_ID = "Radio173889/radio_playlist_19";
    private static boolean enabled = true;
    /**
     * Shared by all instances of this activity; here only isParentReachable consults it.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();
    private int toolbarColor;
    /**
     * Last text put in the title view by setTrackTitle. It is saved in onSaveInstanceState so the
     * title survives recreation. The Stopped and now-playing handlers compare it with the no-track
     * string to decide whether to blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Follows cacheServiceConnection's callbacks; audioCacheService itself stays set after a
     * disconnect.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; its results only redraw the list if it was not cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is captured on save and reapplied after layout
     * in onPrepareDialog, and set to 0 whenever a new result is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info fields hold the dialog's contents. fillTrackInfo writes them, onPrepareDialog
     * copies them into views, and onSaveInstanceState and onCreate carry them across recreation so
     * the dialog can be refilled without another lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set from the context menu and cleared by
     * showTrackInfo, a failed asset open, a cancel or onDestroy. A saved non-null value marks
     * track info as pending in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream item's uri in isNewTrackInfoHtml; on a match the stream is not
     * queried and empty info is shown. Carried across recreation under the LastBad7Html key.
     */
    volatile String lastTrackInfoHtml;
    /**
     * True when the resource arrays describe a playlist that goes through the manager service. It
     * decides whether onCreate loads a saved file, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. The first place that
     * finds both the playlist and the service plays track 0 and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when the playlist cannot be refreshed;
     * its action view serves as the busy indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it; it is also saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be open. Its OK and cancel handlers
     * clear it, and it is saved so recreation knows the dialog was up.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi trackInfoConnection;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from StationNames.getDefaultId. The station name it points at
     * becomes the share text when no track text is available.
     */
    int fallbackNameRes = -1;
    /**
     * Both fields hold -1 when no ringtone request is pending. Between the menu choice and the
     * permission result they remember the request code (1 ringtone, 2 notification, 3 alarm), and
     * pendingRingtoneType holds the playlist index of the chosen track.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * serviceBound follows the connection callbacks. bindRequested marks a bindService call
     * already made, so onStart does not bind again while a connection is pending. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gate the share entries in the context menu and toolbar.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink tick applies to the time text: true makes it VISIBLE, false
     * INVISIBLE.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 when no display was found.
     */
    private int screenRotation = -1;
    /**
     * Playlist index from the AutoPlayTrack intent extra on a fresh launch, otherwise -1. It takes
     * precedence over autoPlayOnStart and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is stored first because updateNowPlayingUi and isPlayingThisPlaylist
            // below read this field.
            Radio173889.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio173889.this.serviceBound = true;
            Radio173889.this.updateNowPlayingUi();
            // A service already paused on this playlist starts the time text blinking, so the
            // paused state shows right after binding.
            if (Radio173889.this.audioService != null && Radio173889.this.isPlayingThisPlaylist()
                    && Radio173889.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio173889.this.startBlinking();
            }
            // Reconciles the two playlists. When the service holds a non-empty copy of the same
            // playlist, the activity adopts the service's instance, which carries the service's
            // current track, and points the adapter at it. When the service has none or an empty
            // one, it receives the activity's playlist instead.
            if (Radio173889.this.playlist != null && Radio173889.this.audioService != null) {
                Playlist servicePlaylist = Radio173889.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio173889.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio173889.this.playlist = servicePlaylist;
                        Radio173889.this.audioService.playerType = 3;
                        Radio173889.this.audioService.setPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio173889.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio173889.this.audioService.setPlaylist(Radio173889.this.playlist);
                    Radio173889.this.audioService.playerType = 3;
                    Radio173889.this.audioService.setPaused(false);
                }
                // Auto-play is allowed only if the service is stopped, or paused on a different
                // playlist. refreshPlaylistAdapter guards its own auto-play with the same test.
                boolean canAutoPlay = Radio173889.this.audioService.isStopped()
                        || (Radio173889.this.audioService.isPaused() && !Radio173889.this.playlist.isSamePlaylist(Radio173889.this.audioService.getPlaylist()));
                // autoPlayTrack wins over autoPlayOnStart. Both flags are cleared whether or not
                // playback starts, so neither a reconnect nor a later refreshPlaylistAdapter call
                // starts it again. Whichever of the two paths first sees both the playlist and the
                // service makes the only attempt.
                if (Radio173889.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio173889.this.playTrack(Radio173889.this.autoPlayTrack);
                    }
                    Radio173889.this.autoPlayTrack = -1;
                    Radio173889.this.autoPlayOnStart = false;
                    return;
                }
                if (Radio173889.this.autoPlayOnStart) {
                    if (canAutoPlay) {
                        Radio173889.this.playTrack(0);
                    }
                    Radio173889.this.autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; the audioService reference stays set, and playTrack sees
            // the false flag and binds again.
            Radio173889.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Each connect calls switchTo with the shared cache file name and then mergeAndDelete
            // with this activity's own cache file name, in that order.
            Radio173889.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio173889.this.cacheServiceBound = true;
            Radio173889.this.audioCacheService.switchTo("audio_cache.dat");
            Radio173889.this.audioCacheService.mergeAndDelete("Radio173889_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio173889.this.cacheServiceBound = false;
            Radio173889.this.trackInfoConnection = null;
        }
    };
    // Makes the elapsed time blink while playback is paused.
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been looked up do nothing. Each tick applies
            // titleBlinkVisible (0 is View.VISIBLE, 4 is View.INVISIBLE) and flips it, so the text
            // alternates every tick. INVISIBLE keeps the view's space, so the layout does not
            // shift.
            if (Radio173889.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                if (Radio173889.this.titleBlinkVisible) {
                    view = Radio173889.this.timeCurrentView;
                    visibility = 0;
                } else {
                    view = Radio173889.this.timeCurrentView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Radio173889.this.titleBlinkVisible = !Radio173889.this.titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays; a position of -1 is shown as 0:00.
     * It reschedules itself only while isPlaying is true, so pausing or stopping ends the loop,
     * and updateNowPlayingUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio173889.this.audioService != null) {
                int position;
                // With a seek bar the bar and the time text are both updated and the next tick is
                // posted through the bar; without one, only the text is set and the tick is posted
                // through the time view.
                if (Radio173889.this.seekBar != null) {
                    position = Radio173889.this.audioService.getPosition();
                    if (position != -1) {
                        Radio173889.this.seekBar.setProgress(position);
                        Radio173889.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio173889.this.seekBar.setProgress(position);
                        Radio173889.this.setTimeText("0:00");
                    }
                    if (Radio173889.this.audioService.isPlaying()) {
                        Radio173889.this.seekBar.postDelayed(Radio173889.this.progressRunnable, 1000L);
                    }
                    return;
                }
                position = Radio173889.this.audioService.getPosition();
                if (position != -1) {
                    Radio173889.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio173889.this.setTimeText("0:00");
                }
                if (Radio173889.this.audioService.isPlaying()) {
                    Radio173889.this.timeCurrentView.postDelayed(Radio173889.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item and wraps it in the listening_to string. A titled item
     * gives its title, then the non-empty artist, album and year in parentheses joined by ", ",
     * then the uri after a space when hasUrl() is true. For title "Jazz", no artist, album "Live",
     * year "1999" and no URL the inner text is "Jazz (Live, 1999)". An untitled item gives only
     * its uri, and a null item gives an empty inner text.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    // Artist leads when present; without it the album leads, and a lone year
                    // stands alone, as in "Jazz (1999)".
                    if (!hasArtist) {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + year;
                        }
                    } else {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + ", " + year;
                        }
                    }

                    title = title + ")";
                }

                text = title;
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        text = title + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the ringtone chain: WRITE_EXTERNAL_STORAGE is needed before
     * SetRingtoneService runs. The request code and track index are stored first, because
     * onRequestPermissionsResult receives only the code. If the permission is already held, codes
     * 1, 2 and 3 map to ringtone types 1, 2 and 4 and setRingtone runs at once. Otherwise a
     * rationale dialog or the system prompt follows.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        // checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. Only OK goes on to the
                        // system prompt; any other answer, or cancelling the dialog, drops the
                        // pending request.
                        switch (which) {
                            case -2:
                                Radio173889.this.permissionRequestCode = -1;
                                Radio173889.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio173889.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio173889.this.permissionRequestCode);
                                return;
                            default:
                                Radio173889.this.permissionRequestCode = -1;
                                Radio173889.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio173889.this.permissionRequestCode = -1;
                        Radio173889.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already held, so this path finishes inline and clears the pending pair
        // itself.
        switch (requestCode) {
            case 1:
                this.setRingtone(trackIndex, 1);
                break;
            case 2:
                this.setRingtone(trackIndex, 2);
                break;
            case 3:
                this.setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis through.
     * onCreate and onRestart pass 86400000, which is 24 hours; onCreate passes 0 when a track info
     * dialog was showing or pending. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter starts an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.action.LOAD", null, this,
                Radio173889_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173889_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Takes the result of a track info lookup. The task and pending item are cleared at once, so a
     * later cancel of the progress dialog finds nothing to cancel. The dialog work is posted to
     * the UI handler, so callers need not be on the UI thread. It drops the progress dialog (3),
     * fills the fields, resets the scroll, sets showingTrackInfo and shows the info dialog (2),
     * whose onPrepareDialog copies the fields into views.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio173889.this.removeDialog(3);
                    Radio173889.this.fillTrackInfo(item, info);
                    Radio173889.this.trackInfoScrollY = 0;
                    Radio173889.this.showingTrackInfo = true;
                    Radio173889.this.showDialog(2);
                    Radio173889.this.isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist object, which may be a
     * different instance. It then persists the enum name under PLAYLIST_MODE, which
     * getPlaylistMode reads back for later playlist builds and loads. commit writes synchronously.
     * A null or empty message skips the toast, as in the options-menu callers.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = order;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The repeat mode reaches the service through setRepeatMode and the local playlist through its
     * field, then is persisted under REPEAT_MODE. The OFF, ONE_TRACK, ALL_TRACKS cycle is driven
     * by onClick, and the options menu sets a mode directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog fields from a lookup. A real TrackInfo2 (neither null nor the
     * TrackInfo2.empty() instance) puts a non-empty song title two line breaks under the item
     * title. It also builds a five-line block: online or offline from status (non-zero means
     * online), current and unique listeners, peak, maximum and bitrate. Otherwise only the item
     * title is used. Artist, album and year are always blanked, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons, so it must switch on the which argument; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist, so playback of another playlist shows play here. The buttons
     * are looked up on first use and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a bound cache service and a non-empty name. It resolves the name to a path through the
     * service and checks the file on disk; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True when location is non-null and differs from lastTrackInfoHtml; a null location never
     * counts as new.
     */
    private boolean isNewTrackInfoHtml(String location) {
        return location != null && !location.equals(this.lastTrackInfoHtml);
    }

    /**
     * First step of the ringtone chain when Settings.System.canWrite is false. After an
     * explanation dialog, OK opens the system write-settings page for this package with request
     * code 50. onActivityResult then checks canWrite again and, if it is now true, continues with
     * requestRingtonePermission using the stored pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio173889.this.permissionRequestCode = -1;
                        Radio173889.this.pendingRingtoneType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        Radio173889.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio173889.this.permissionRequestCode = -1;
                        Radio173889.this.pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio173889.this.permissionRequestCode = -1;
                Radio173889.this.pendingRingtoneType = -1;
            }
        });
    }

    // Moves the current position of the given playlist to the track the service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs whenever a new playlist instance arrives from the manager. If the service holds
        // some other playlist, the service is left alone. If it holds a separate copy of the same
        // playlist, the new list takes over its current track. Example: the copy's index no longer
        // matches the service's current item X, and X sits at index 6 of the new list, so index 6
        // is set.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The callers have already set the playlist field to newPlaylist, so equality
                // means the service already holds this instance and no index transfer is needed.
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The copy's own index is trusted only while it still points at the service's
                    // current item. Otherwise the item is looked up with indexOf and then by uri;
                    // -1 from both leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list even when no index
                // transfer happened.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service has no playlist, so the new list becomes the
            // service's. playerType 3 matches what every other hand-over in this class sets.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of a visible one instead of queuing
     * another; null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means no explicit color: the text color then comes from the theme referenced
     * by toolbar_theme, and keeps its previous value if that attribute does not resolve. The color
     * tints the play, pause and stop icons with SRC_IN, which keeps each icon's shape but replaces
     * its color, and colors the title and time text. onCreate passes -1; onToolbarSwatchReady
     * passes the swatch text color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            this.toolbarTextColor = color;
        }
        // Starts equal to the text color and is replaced by the theme's secondary color when a
        // toolbar theme resolves; the views below take only the text color.
        this.toolbarTintColor = this.toolbarTextColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), this.toolbarTextColor);
        }
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarTextColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarTextColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of the ringtone chain. It checks in order that external storage is mounted, that
     * there is a playlist and a valid index with an item, that the item is not a live stream, and,
     * for type 1, that the device has a phone radio. Each failure shows a long toast naming the
     * cause. On success SetRingtoneService gets the item, the playlist folder and the type, and
     * answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone and needs a phone radio as judged by hasPhoneService;
                    // notification and alarm sounds skip this check.
                    if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up on first use; calls before it exists in the layout are ignored.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist to index, then goes on only if the adapter has an item there and a
     * service instance is known. The whole playlist is handed to the service, and the index
     * travels in TRACK_INDEX of a started-service play intent. trackTitleView is nulled so the
     * next updateNowPlayingUi reads the now-playing text again. After a disconnect the same intent
     * binds again (flag 1 is BIND_AUTO_CREATE) and the connection callback refreshes the UI;
     * otherwise the UI is refreshed here.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPaused(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    /**
     * Records the text in statusText before the view is touched, so it is saved even when the
     * title view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps the ringtone types used here (1, 2 and 4) to display names for toasts. Any other value
     * throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch (ringtoneType) {
            case 1:
                nameRes = R.string.ringtone;
                break;
            case 2:
                nameRes = R.string.notification_sound;
                break;
            case 4:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return this.getString(nameRes);
    }

    /**
     * Yields radio_event, the lowercased activity type plus _event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays. A bare playlist with this
     * activity's path, id, stored shuffle order and repeat OFF is published as the manager's
     * current playlist before the EXPAND intent is sent. The intent names the four arrays and the
     * JSON file and asks for a save afterwards. The refresh spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio173889_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio173889_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173889_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173889_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173889_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173889_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173889_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and scrolls to
     * the saved position. It is the second place auto-play can fire, for when the playlist arrives
     * after the service connected. Without a known service it stops after the scroll, and the
     * connection callback handles auto-play instead.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio173889));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // autoPlayTrack wins over autoPlayOnStart. autoPlayTrack is cleared after its one
            // attempt, and autoPlayOnStart is cleared on both paths that reach the end of this
            // block.
            if (this.autoPlayTrack >= 0) {
                boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: service stopped, or service paused on a
                // different playlist. A paused service that is already on this playlist is left to
                // resume by hand.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayOnStart) {
                    return;
                }
                boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Player settings file named after AudioActivity rather than this class; mode 0 is
     * MODE_PRIVATE.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", 0);
    }

    /**
     * The stored PLAYLIST_MODE preference wins, then the local playlist's order, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored string
     * names no ShuffleMode constant, and the local or service value taken in its place may itself
     * be null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode order = null;
        SharedPreferences preferences = this.getPlayerPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            order = Playlist.ShuffleMode.valueOf(storedMode);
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

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0 so a first launch
     * starts at the top.
     */
    void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (-1, meaning an empty list or no fully visible row, is
     * stored as 0) together with the playlist's playback state name and current index. Called from
     * onPause and before a refresh rebuilds the list.
     */
    void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Leaves the time text VISIBLE (0) after stopping, since the last tick may have made it
     * INVISIBLE; nothing happens before the time view is looked up.
     */
    private void stopBlinking() {
        if (this.blinkHandler != null && this.timeCurrentView != null) {
            this.blinkHandler.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * True when a service instance is known and its playlist matches the local one by
     * isSamePlaylist. Most UI updates and every AudioServiceReceiver broadcast depend on it, so
     * playback of another playlist leaves this screen alone.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the answer is always true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Zeroes the seek bar, looking it up on first use, and sets the time text to 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, a device without a voice radio; a missing TelephonyManager
     * is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the MEDIA_MOUNTED state string, so read-only, shared or absent storage fails.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a busy indicator. Before the options menu exists,
     * progressWhenReady records the request and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    /**
     * Collapses the indicator if the item exists, and always drops any request waiting for the
     * menu.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * Refreshes the title, time and buttons only when the service is on this playlist. The title
     * is read only when trackTitleView is null, which playTrack and onStop arrange; later title
     * changes come from NOW_PLAYING_TEXT_CHANGED broadcasts. A playing service restarts the
     * one-second progress loop.
     */
    void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes the current playlist to the manager, then asks it to write
     * Radio173889_playlist.json; the PLAYLIST_SAVED broadcast that follows is not acted on here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.action.SAVE", null, this,
                Radio173889_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173889_playlist.json");
        Radio173889_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Row taps play that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio173889_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the write-settings page opened by requestWriteSettingsPermission.
     * Its result code is not read; canWrite is checked again instead. When it is now true and a
     * request is pending, the chain goes on to the storage permission; otherwise the pending pair
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestRingtonePermission(this.permissionRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and starts the
     * playlist's current index, or 0 without a playlist. Pause and stop are plain service intents.
     * Prev and next go to the service only when it is on this playlist; otherwise they only move
     * the local selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
                return;
            }
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                return;
            }
            if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    // Nothing plays here; only the highlighted current row moves, and a later play
                    // starts from it.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (id == R.id.indicator_shuffle) {
                // Any stored order other than SEQUENTIAL counts as on, so the tap turns shuffle
                // off.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode starts the cycle from OFF, so the first tap
                // selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the playlist index set in onCreateItemContextMenu. An id of -1 means a
     * menu item without an index and goes to the base class, as do unknown groups. Groups 1 to 3
     * start the ringtone chain: the write-settings step first when canWrite is false, otherwise
     * straight to the storage permission, with request codes 1, 2 and 3 for ringtone, notification
     * and alarm.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is parked in pendingTrackItem and the progress dialog (3) is shown.
        // onPrepareDialog for that dialog starts the lookup, and showTrackInfo later swaps in the
        // info dialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem trackItem = this.playlist.getItem(itemId);
                if (trackItem != null) {
                    this.pendingTrackItem = trackItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = this.buildListeningText(trackItem);
                            // When the built text is empty, the station name from fallbackNameRes
                            // fills the listening_to string instead.
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to,
                                    StationNames.getName(this, this.fallbackNameRes)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            // Download, then play: a play intent for this track is wrapped in a PendingIntent and
            // given to the cache service with the uri and the autoplay flag. Each PendingIntent
            // gets a fresh request code from RequestCodes.next(), because intents that differ only
            // in extras are equal for PendingIntent matching and would otherwise share one token
            // and its extras. A second PendingIntent for loading the playlist file rides inside
            // the play intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio173889_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio173889_PlaylistManager.createLoadIntent(this, "Radio173889_playlist.json");
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows the could-not-start error. Otherwise the
                        // bound cache service is called directly, or, when it is not bound, an
                        // AudioCache DOWNLOAD intent with the same data starts it.
                        if (autoplayIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a plain download with autoplay off, through the bound cache service or a
            // started DOWNLOAD intent; live streams and items that are not downloadable are
            // skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.audioCacheService.requestDownload(trackItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the choice does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        this.audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Both groups simply play the chosen row.
            case 14:
            case 15:
                this.playTrack(itemId);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of this playlist in
            // the service; playerType and the paused flag are set first, as in the other
            // hand-overs.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setPaused(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setPaused(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                break;
            // Restarts a track from zero. For the current track the player is also reset; in both
            // cases the cache service's saved progress for the item's key becomes 0. The list is
            // redrawn only if something changed, which for a non-current row needs the bound cache
            // service.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setPaused(false);
                        this.audioService.reset();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound cache service or through a
            // started DELETE intent when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", trackItem.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteCached(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio173889_activity_title);
        // The control bar is inflated from radio_controls into the music_controls stub.
        // setInflatedId(-1), which is View.NO_ID, leaves the inflated view with the id from its
        // own layout.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            // 8 is View.GONE, so a stub that yields no view takes no space.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The list is set up before any playlist exists; refreshPlaylistAdapter attaches the
        // adapter later. setHasFixedSize tells RecyclerView that content changes do not change the
        // list's own size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.fallbackNameRes == -1) {
            this.fallbackNameRes = StationNames.getDefaultId(this);
        }
        boolean trackInfoPending;
        // Restores the dialog, title and refresh-action state written by onSaveInstanceState under
        // the same keys. A saved pendingTrackItem also counts as track info in progress.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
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
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra applies only to a fresh launch, so recreating the screen
            // does not replay it; a launch from a notification never auto-plays track 0.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its JSON file and keeps
        // the refresh action, while a plain one is built synchronously from the four resource
        // arrays and shown at once. While the manager is busy nothing new is started and the
        // running job's broadcast delivers the playlist. In that case only a fresh start
        // recomputes expandability, and an expand in progress brings up the spinner.
        if (!Radio173889_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173889_track_types,
                    R.array.Radio173889_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 86400000 ms (24 hours) normally, and 0 when a track info dialog was
                // showing or its lookup was pending.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio173889_track_files,
                        R.array.Radio173889_track_titles, R.array.Radio173889_track_descriptions,
                        R.array.Radio173889_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio173889_track_types, R.array.Radio173889_track_files);
            }
            if (Radio173889_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change playback
        // volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.screenRotation = defaultDisplay.getRotation();
        }
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs. Id 2 is the track info view, whose OK and cancel both clear
     * showingTrackInfo so a later save does not restore it. Id 3 is an indeterminate progress
     * dialog shown while info is fetched. onPrepareDialog, which runs on every showDialog, fills
     * the views or starts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio173889.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio173889.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running task and removes the dialog, so the next request
                // builds a fresh one. Once showTrackInfo has cleared trackInfoTask, a cancel does
                // nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio173889.this.trackInfoTask != null) {
                            Radio173889.this.trackInfoTask.cancel(true);
                            Radio173889.this.trackInfoTask = null;
                            Radio173889.this.pendingTrackItem = null;
                            Radio173889.this.removeDialog(3);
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
     * Share is forced into the toolbar (2 is SHOW_AS_ACTION_ALWAYS), or removed when disabled. The
     * refresh item is kept only when needRefreshAction is set, and its reference lets
     * showRefreshAction expand it. A spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped so no callback reaches a
        // destroyed activity's state.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always answers with the no-current-track toast. Refresh saves the list
     * position before rebuilding the playlist. The repeat items need a playlist, and the shuffle
     * items update the mode but report false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.startPlaylistExpand();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // The share text prefers what the service reports: its now-playing text unless
                // empty or the no-track string, then the current item's URL after a space. With no
                // active service, the playlist's current item is formatted by buildListeningText.
                // If all of that is empty, the station name is used.
                String text = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getName(this, this.fallbackNameRes))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the scroll row, playback state and current index each time the screen leaves
        // the foreground.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For each of artist, album, year, stream stats and description, the heading, divider and
        // text are shown together when the field is non-empty and hidden with GONE (8) otherwise,
        // so empty sections take no space. A missing title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the content height it has at the time.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio173889.this.trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (id == 3) {
            // Starts the lookup that suits the item. A live stream is queried directly unless its
            // uri equals lastTrackInfoHtml, in which case empty info is shown at once. A bundled
            // asset is opened as a file descriptor, and anything else is read by uri. Each task
            // gets a listener built for this activity and item. With no pending item, a no-info
            // runnable is posted instead.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewTrackInfoHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio173889StreamInfoListener(this, item));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = item;
                InfoCallback listener = new Radio173889TagInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String location = item.uri;
                        // Asset paths are relative to the playlist
                        // folder, so folder "a" and location "b.mp3" open "a/b.mp3". An empty or
                        // null folder uses the location as is.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset paths are joined to the playlist folder with a slash unless that
                        // folder is empty or absent.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio173889AssetInfoFailedRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(listener);
                this.trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Radio173889NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step. Request codes 1, 2 and 3 set a ringtone, notification
     * or alarm sound (types 1, 2 and 4) for the stored track index when the first result is 0,
     * PERMISSION_GRANTED. An empty result array, which the system delivers when the request is
     * interrupted, counts as denied. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Returning from the background re-syncs an expandable playlist: a manager status of EXPANDED
     * starts another expand, and SAVED reloads the file with a 24-hour max age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio173889_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The scroll offset is written only while the info dialog
     * is showing and its scroll view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binding happens once per start: bindRequested stops a second bindService while the first is
     * pending, and onStop resets both flags. Bind flag 1 is BIND_AUTO_CREATE, so the service is
     * created if needed. All three receivers are registered with LocalBroadcastManager, so only
     * broadcasts sent inside this app process reach them, and the null checks keep each one
     * registered once.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on every stop unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio173889_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Undoes onStart's binding and registrations. The title and seek bar views are dropped so
        // the next start looks them up again, which also makes updateNowPlayingUi re-read the
        // title.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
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
        this.hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color and leaves the control bar's background unchanged.
     * The text color is passed on even then, and applyToolbarColors treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Receives the manager's results. LOADED and EXPANDED both install the manager's current
     * playlist with repeat OFF and the stored shuffle order, carry over the service's position,
     * and refresh the list. LOADED also saves the list back and refreshes the player UI.
     * NOT_LOADED falls back to an expand, and an ERROR whose status is ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. Since && binds tighter than ||,
                // the service gets the new list only when it is bound and holds either no playlist
                // or the same playlist as the old local one; a service playing another playlist
                // keeps it.
                boolean updateService = true;
                if (Radio173889.this.audioService == null || Radio173889.this.audioService.getPlaylist() != null
                        && !Radio173889.this.audioService.getPlaylist().isSamePlaylist(Radio173889.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = Radio173889.this.getPlaylistMode();
                // A null current playlist leaves the old playlist, the list and the service
                // untouched.
                Playlist loaded = Radio173889_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio173889.this.playlist = loaded;
                    Radio173889.this.playlist.repeatMode = repeatMode;
                    Radio173889.this.playlist.shuffleMode = playbackOrder;
                    Radio173889.this.syncServicePlaylist(Radio173889.this.playlist);
                    Radio173889.this.refreshPlaylistAdapter();
                    Radio173889.this.savePlaylist();
                    if (updateService) {
                        Radio173889.this.audioService.setPlaylist(Radio173889.this.playlist);
                        Radio173889.this.audioService.playerType = 3;
                    }
                    Radio173889.this.updateNowPlayingUi();
                    if (Radio173889.this.audioService != null && Radio173889.this.isPlayingThisPlaylist()
                            && Radio173889.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio173889.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio173889.this.startPlaylistExpand();
                return;
            }
            if ("com.ixlevan.lisbonradios.Radio173889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Radio173889.this.audioService == null || Radio173889.this.audioService.getPlaylist() != null
                        && !Radio173889.this.audioService.getPlaylist().isSamePlaylist(Radio173889.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playbackOrder = Radio173889.this.getPlaylistMode();
                Playlist loaded = Radio173889_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio173889.this.playlist = loaded;
                    Radio173889.this.playlist.repeatMode = repeatMode;
                    Radio173889.this.playlist.shuffleMode = playbackOrder;
                    Radio173889.this.syncServicePlaylist(Radio173889.this.playlist);
                    Radio173889.this.refreshPlaylistAdapter();
                    if (updateService) {
                        Radio173889.this.audioService.setPlaylist(Radio173889.this.playlist);
                        Radio173889.this.audioService.playerType = 3;
                    }
                }
                Radio173889.this.hideRefreshAction();
                return;
            }
            // The condition reduces to the action being ERROR; PLAYLIST_SAVED needs nothing here.
            // valueOf throws IllegalArgumentException when the STATUS extra names no
            // PlaylistStatus constant.
            if (!"com.ixlevan.lisbonradios.Radio173889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.lisbonradios.Radio173889.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio173889.this.hideRefreshAction();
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
     * Turns service broadcasts into control-bar updates. Every broadcast is dropped unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio173889.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on a missing
                // or unknown name.
                String state = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows pause, stops blinking and zeroes progress, so the
                    // new track starts from 0:00.
                    case Preparing:
                        if (Radio173889.this.audioService != null) {
                            Radio173889.this.setTrackTitle(Radio173889.this.audioService.getNowPlayingText());
                        }
                        Radio173889.this.updatePlayPauseButtons(true);
                        Radio173889.this.stopBlinking();
                        if (Radio173889.this.seekBar != null) {
                            Radio173889.this.seekBar.setProgress(0);
                        }
                        Radio173889.this.setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it shows the no-track text.
                    case Stopped:
                        Radio173889.this.resetProgress();
                        Radio173889.this.updatePlayPauseButtons(false);
                        Radio173889.this.stopBlinking();
                        if (Radio173889.this.statusText != null
                                && !Radio173889.this.statusText.equals(Radio173889.this.getString(R.string.no_track))) {
                            Radio173889.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio173889.this.updateNowPlayingUi();
                        Radio173889.this.updatePlayPauseButtons(true);
                        Radio173889.this.stopBlinking();
                        break;
                    // Paused shows play and blinks the frozen time; the progress loop has stopped
                    // because isPlaying is false.
                    case Paused:
                        Radio173889.this.updatePlayPauseButtons(false);
                        Radio173889.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each can show its new state.
                RecyclerView.Adapter adapter = Radio173889.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // SEEK_POSITION defaults to 0 when missing; the seek bar is updated only if it has
            // been looked up.
            if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio173889.this.seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    Radio173889.this.seekBar.setProgress(position);
                    Radio173889.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                Radio173889.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty text becomes the no-track string. A non-empty text arriving while the
            // service is stopped, with a title other than the no-track text, blanks the title
            // instead, so it stays empty after a stop.
            if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio173889.this.audioService != null
                            && Radio173889.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio173889.this.statusText != null
                            && !Radio173889.this.statusText.equals(Radio173889.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio173889.this.getString(R.string.no_track);
                }
                Radio173889.this.setTrackTitle(nowPlaying);
                return;
            }
            // The condition reduces to the action being ERROR; TRACK_CHANGED is registered but
            // changes nothing here. A non-null error message replaces the title.
            if (!"com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio173889.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute: doInBackground reads the activity's playlist, services
         * and helper methods from the background thread.
         */
        Radio173889 activity;

        /**
         * Returns Boolean true when any cache entry changed. With a service, each tracked item's
         * cached flag is checked against the file on disk, queued downloads are requested again,
         * and stale playing marks are cleared. Without a service, only the file checks run. The
         * loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkUtils.isStorageReady();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String location = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            // Example: an item flagged cached whose file is gone, or whose storage
                            // is not ready, is unflagged. A DOWNLOADED item that is not flagged
                            // gets the flag if its file exists, and falls back to NONE if not.
                            if (activity.audioCacheService.isTracked(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(location, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are requested again only when downloads are allowed
                                // and the item is downloadable and not live. A PLAYING or
                                // STREAMING mark on any item other than the service's current
                                // track becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemState(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is written even when the cache service
                            // does not track it: STREAMING or PLAYING while the service plays,
                            // PAUSED while paused. A stopped service leaves it unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(location, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String location = trackItem.uri;
                            if (activity.audioCacheService.isTracked(location)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(location);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(location, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished without being cancelled and changed
         * something; the Boolean comes from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
