/*
 * Drives a station-list screen. It shows a Playlist in a RecyclerView, sends play, pause, stop,
 * previous and next requests to AudioService as intents, and mirrors the service's state back into
 * the control bar. The playlist is either built at once from resource arrays or loaded, expanded
 * and saved by Radio173887_PlaylistManager; results come back as local broadcasts and are handed
 * over through that manager's static current-playlist slot. AudioService is bound in onStart and
 * unbound in onStop, and auto-play waits until both the service connection and the playlist exist.
 * Context-menu actions cover track info dialogs, sound setting behind a two-step permission flow,
 * sharing, and cache downloads.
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
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for PlaylistAdapter. User actions therefore land in onClick, onItemClick,
 * onCreateItemContextMenu, onContextItemSelected or onOptionsItemSelected in this class.
 */
public class Radio173887 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean featureEnabled = true;
    /**
     * A single helper instance is shared by every instance of this activity; it is consulted only
     * by isParentReachable.
     */
    private static AndromoActivity.AndromoHelper parentNavigator = new AndromoActivity.AndromoHelper();

    /**
     * Set from onToolbarSwatchReady when a swatch colour arrives, and painted onto the inflated
     * control bar's background there.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved as StatusText and compared against the no_track string by the broadcast receivers.
     */
    private String statusText;
    /**
     * Filled in by audioServiceConnection once the bind completes and cleared in onDestroy. It
     * stays null before the first connection, so every user checks for null first; a disconnect
     * does not clear it.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are non-null only between their registration in onStart and their
     * removal in onStop; the null checks in onStart are what prevent a second registration.
     */
    private Radio173887.AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Only set by audioCacheConnection. While it is null, the cache actions in
     * onContextItemSelected start AudioCacheService with an intent instead, or do nothing for a
     * cancel.
     */
    private AudioCacheService audioCacheService;
    private Radio173887.SetRingtoneReceiver setRingtoneReceiver;
    private Radio173887.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate and used for all three receivers, so these broadcasts are delivered
     * only inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so no reconciliation pass outlives the visible activity.
     */
    private Radio173887.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is read from the live ScrollView in
     * onSaveInstanceState and reapplied in onPrepareDialog after a recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 renders. showTrackInfo fills them, onPrepareDialog
     * hides each section whose string is null or empty, and all of them survive recreation through
     * the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind the progress dialog (id 3). onPrepareDialog
     * reads it to choose the fetch task, and it is saved as GettingTrackInfo so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Background fetch behind dialog 3. It is cancelled with interruption when that dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Declared volatile so a write on one thread is seen by reads on another. isNewUrl compares
     * against it, and it is saved and restored under the LastBad7Html key.
     */
    volatile String lastRequestedUrl;
    /**
     * True when the track resources need expanding by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. Whichever of the
     * service callback or refreshPlaylistAdapter first sees both a playlist and a service consumes
     * it and clears it.
     */
    private boolean autoPlayPending;
    private boolean configChangePending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It is null until onCreateOptionsMenu runs, or when
     * refreshNeeded is false, which is why startRefreshAnimation may only record a pending
     * request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu item existed. onCreateOptionsMenu
     * replays it and stopRefreshAnimation clears it; it is also carried across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is set only for playlists that need
     * expanding.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. It gates
     * onPrepareDialog's rendering and the scroll capture in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheTask;
    /**
     * Only looked up by the Stopped broadcast handler and cleared in onStop, so every position
     * update must also work while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means no station yet. onCreate replaces it with StationNames.getDefaultId, and the share
     * fallbacks print the name for this id.
     */
    int stationId;
    /**
     * Carries a sound-setting request across the permission prompts. Request codes 1, 2 and 3
     * stand for ringtone, notification and alarm, and are mapped to ringtone types 1, 2 and 4 when
     * the work runs. Both fields are -1 when nothing is pending.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Control-bar tint. applyToolbarColors overwrites the constructor default with a theme colour
     * or a swatch colour.
     */
    private int textColor;
    private int accentColor;
    /**
     * Bound is true between onServiceConnected and the unbind in onStop. BindRequested stops
     * onStart and playTrack from issuing a second bindService while a bind is still in flight.
     */
    private boolean audioServiceBound;
    private boolean audioServiceBindRequested;
    /**
     * The sound and share switches gate both the entries added in onCreateItemContextMenu and
     * their handling in onContextItemSelected. With these defaults only the share entry is
     * offered.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    private boolean timeVisible;
    /**
     * A Handler built without a Looper argument posts to the looper of the thread that constructs
     * the activity. Track-info results and failure runnables are posted through it so their dialog
     * work runs there.
     */
    private final Handler uiHandler;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh launch; -1
     * means none. It takes priority over autoPlayPending and is reset after one attempt.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;
    /**
     * Toggles the elapsed-time view on each tick. It is started when the service reports Paused
     * for this playlist, and stopped on Preparing, Playing and Stopped, which also make the view
     * visible again.
     */
    private BlinkController blinker;
    /**
     * Redraws the position once and re-posts itself one second later only while the service is
     * playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater;

    /**
     * The lifecycle relies on these defaults: the -1 values mark no station, no pending request
     * and no auto-play track. The connections, blinker and progress updater are built once, so the
     * same objects are passed to bind, unbind and postDelayed.
     */
    public Radio173887()
    {
        this.stationId = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.textColor = -536870913;
        this.accentColor = -536870913;
        this.audioServiceBound = false;
        this.audioServiceBindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.timeVisible = false;
        this.uiHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.audioServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the running service. The service must be read
                // out before syncPlaybackUi and the playlist reconciliation below, because both
                // use it.
                Radio173887.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Radio173887.this.audioServiceBound = true;
                Radio173887.this.syncPlaybackUi();
                // A service already paused on this playlist gets the blinking time display at
                // once, as a Paused broadcast would have done.
                if(Radio173887.this.audioService != null && Radio173887.this.isPlayingPlaylist() && Radio173887.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(Radio173887.this.blinker != null) {
                        Radio173887.this.blinker.start();
                    }
                }
            
                // Reconciles the two playlists. When the service already holds a non-empty copy of
                // this playlist, that instance replaces ours and is pushed to the adapter, keeping
                // the service's index and state. An empty or missing service playlist is replaced
                // by ours, and a non-empty, different one is left alone.
                if(Radio173887.this.playlist != null && Radio173887.this.audioService != null) {
                    Playlist servicePlaylist = Radio173887.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Radio173887.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio173887.this.playlist = servicePlaylist;
                            Radio173887.this.audioService.playerType = 3;
                            Radio173887.this.audioService.setPaused(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio173887.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio173887.this.audioService.setPlaylist(Radio173887.this.playlist);
                        Radio173887.this.audioService.playerType = 3;
                        Radio173887.this.audioService.setPaused(false);
                    }
            
                    // Auto-play never interrupts other audio: it fires only when the service is
                    // stopped, or paused on some other playlist. Example: a service paused on this
                    // same playlist gives false, so nothing restarts.
                    boolean canAutoPlay = Radio173887.this.audioService.isStopped()
                            || (Radio173887.this.audioService.isPaused() && !Radio173887.this.playlist.isSamePlaylist(Radio173887.this.audioService.getPlaylist()));
                    // An explicit AutoPlayTrack index beats the generic first-track auto-play.
                    // Either flag is cleared whether or not playback started, so a later reconnect
                    // does not retry it.
                    if(Radio173887.this.autoPlayTrack >= 0) {
                        if(canAutoPlay) {
                            Radio173887.this.playTrack(Radio173887.this.autoPlayTrack);
                        }
                        Radio173887.this.autoPlayTrack = -1;
                        Radio173887.this.autoPlayPending = false;
                    } else if(Radio173887.this.autoPlayPending) {
                        if(canAutoPlay) {
                            Radio173887.this.playTrack(0);
                        }
                        Radio173887.this.autoPlayPending = false;
                    }
                }
            }
        
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            public final void onServiceDisconnected(ComponentName name) {
                Radio173887.this.audioServiceBound = false;
            }
        };
        this.audioCacheConnection = new ServiceConnection() {
            // Switches the cache service to the shared audio_cache.dat file first, then passes it
            // the per-activity Radio173887_cache.dat name for mergeAndDelete.
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Radio173887.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Radio173887.this.audioCacheBound = true;
                Radio173887.this.audioCacheService.switchTo("audio_cache.dat");
                Radio173887.this.audioCacheService.mergeAndDelete("Radio173887_cache.dat");
            }
        
            public final void onServiceDisconnected(ComponentName name) {
                Radio173887.this.audioCacheBound = false;
                Radio173887.this.cacheTask = null;
            }
        };

        this.blinker = new BlinkController(new Runnable() {
            // Flips between visible and invisible rather than gone, so the time view keeps its
            // space in the control bar while it blinks.
            public final void run() {
                if(Radio173887.this.timeCurrentView != null) {
                    TextView view;
                    int visibility;
                    if(Radio173887.this.timeVisible) {
                        view = Radio173887.this.timeCurrentView;
                        visibility = 0;
                    } else {
                        view = Radio173887.this.timeCurrentView;
                        visibility = 4;
                    }
                    view.setVisibility(visibility);
                    Radio173887.this.timeVisible = !Radio173887.this.timeVisible;
                }
            }
        });

        this.progressUpdater = new Runnable() {
            public final void run() {
                // Position -1 means the service has no position yet. The display then reads 0:00,
                // while the seek bar is still set to -1.
                if(Radio173887.this.audioService != null) {
                    if(Radio173887.this.seekBar != null) {
                        int position = Radio173887.this.audioService.getPosition();
                        if(position != -1) {
                            Radio173887.this.seekBar.setProgress(position);
                            Radio173887.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio173887.this.seekBar.setProgress(position);
                            Radio173887.this.setTimeText("0:00");
                        }
            
                        // The next tick is posted on whichever view exists, seek bar first. The
                        // seek bar is only looked up by the Stopped handler, so it is often null
                        // and the time view carries the loop.
                        if(Radio173887.this.audioService.isPlaying()) {
                            Radio173887.this.seekBar.postDelayed(Radio173887.this.progressUpdater, 1000L);
                        }
                    } else {
                        int position = Radio173887.this.audioService.getPosition();
                        if(position != -1) {
                            Radio173887.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio173887.this.setTimeText("0:00");
                        }
            
                        if(Radio173887.this.audioService.isPlaying()) {
                            Radio173887.this.timeCurrentView.postDelayed(Radio173887.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for one item. The order is: the title, then a bracketed list of track
     * title, artist and album joined by comma-space, then a space and the uri when the item has
     * one. Example: title Station A, trackTitle Song, artist Band, no album and no url give
     * Station A (Song, Band). With only an album the bracket holds no separator: Station A (Blue).
     */
    private String buildNowPlayingText(AudioItem item) {
        String noText = "";
        String nowPlaying;
        if(item != null) {
            String text = item.title;
            if(text != null && text.length() > 0) {
                String trackTitle = item.trackTitle;
                String artist = item.artist;
                String album = item.album;
                boolean hasTrackTitle = trackTitle != null && trackTitle.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if(hasTrackTitle || hasArtist || hasAlbum) {
                    text = text + " (";
                    StringBuilder builder;
                    if(hasTrackTitle) {
                        text += trackTitle;
                        if(hasArtist) {
                            text += ", " + artist;
                        }

                        if(hasAlbum) {
                            builder = new StringBuilder();
                            text = builder.append(text).append(", ").append(album).toString();
                        }
                    } else if(hasArtist) {
                        text += artist;
                        if(hasAlbum) {
                            builder = new StringBuilder();
                            text = builder.append(text).append(", ").append(album).toString();
                        }
                    } else if(hasAlbum) {
                        builder = new StringBuilder();
                        text = builder.append(text).append(album).toString();
                    }

                    text = text + ")";
                }

                if(item.hasUrl()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }

                nowPlaying = text;
            } else {
                // Without a title, the uri stands alone and any track, artist and album values are
                // skipped. With neither title nor uri, the inserted text is empty.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = noText;
                }
            }
        } else {
            nowPlaying = noText;
        }

        // Every outcome, the empty one included, goes through the listening_to format string, so
        // the result is that formatted string even when nothing was found.
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Storage-permission step of the sound-setting flow. The request code given to
     * requestPermissions is the request type itself (1, 2 or 3), which is how
     * onRequestPermissionsResult knows which sound to set. The pending fields are stored before
     * any prompt because the dialog and the result callback read them later.
     */
    private void setSoundWithPermission(final int requestCode, int trackIndex) {
        this.pendingRequestType = requestCode;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The rationale dialog shares one listener between both buttons, so which picks
                // the path. -1 is the positive button and asks for the permission; -2 and any
                // other value forget the request.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Radio173887.this.pendingRequestType = -1;
                                Radio173887.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio173887.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio173887.this.pendingRequestType);
                                break;
                            default:
                                Radio173887.this.pendingRequestType = -1;
                                Radio173887.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Radio173887.this.pendingRequestType = -1;
                        Radio173887.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held, so the work runs now. Request 3 (alarm) is mapped to
            // ringtone type 4, and the pending request is cleared because no callback will follow.
            switch(requestCode) {
                case 1:
                    this.setRingtoneForItem(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneForItem(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtoneForItem(trackIndex, 4);
                    break;
                default:
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * through as MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent i = new Intent("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.action.LOAD", (Uri)null, this, Radio173887_PlaylistManager.class);
        i.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173887_playlist.json");
        i.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(i);
    }

    /**
     * Delivery point for fetch results. The pending task and item are cleared at once, so a later
     * cancel of the progress dialog does nothing. The dialog work is posted to uiHandler: it
     * removes the progress dialog (3), fills the trackInfo fields and opens dialog 2, whose
     * onPrepareDialog renders them.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTrackTask = null;
        this.pendingItem = null;
        if(this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                public final void run() {
                    Radio173887.this.removeDialog(3);
                    String shoutcastText;
                    // The info is compared by reference with TrackInfo2.empty(), so only that very
                    // object counts as no data. With data, the title gains the song title after a
                    // blank line, and a five-line listener summary is built: status, current and
                    // unique listeners, peak, maximum and bitrate.
                    if(info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio173887.this.trackInfoTitle = info.getSongTitle().length() > 0?item.title + lineSeparator + lineSeparator + info.getSongTitle():item.title;
                        shoutcastText = Radio173887.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio173887.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator + Radio173887.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator + Radio173887.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + lineSeparator + Radio173887.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        Radio173887.this.trackInfoShoutcast = shoutcastText;
                    } else {
                        Radio173887.this.trackInfoTitle = item.title;
                        Radio173887.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here. For these results
                    // onPrepareDialog therefore hides those sections and shows only the title, the
                    // listener summary and the description.
                    Radio173887.this.trackInfoArtist = "";
                    Radio173887.this.trackInfoAlbum = "";
                    Radio173887.this.trackInfoYear = "";
                    Radio173887.this.trackInfoDescription = item.description;
                    Radio173887.this.trackInfoScrollY = 0;
                    Radio173887.this.showingTrackInfo = true;
                    Radio173887.this.showDialog(2);
                    Radio173887.this.isNewUrl(item.uri);
                }
            });
        }

    }

    /**
     * Shuffle is written to both our playlist and the service's, which can be separate objects,
     * then stored as the enum name under PLAYLIST_MODE. A null or empty message, as the menu items
     * pass, applies the mode silently; the shuffle indicator passes a toast text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
        }
    
        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
    
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
        }
    
        SharedPreferences preferences = this.getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
    
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except that the service gets the mode through setRepeatMode
     * and the enum name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
    
        if(this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
    
        SharedPreferences preferences = this.getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
    
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener is attached to both buttons, so callers switch on which to tell positive from
     * negative. The cancel listener covers a back press or an outside tap, where neither button
     * fires.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(17039370, positive).setNegativeButton(17039360, positive).setOnCancelListener(cancel).create().show();
    }

    /**
     * When both buttons exist, exactly one is shown. Pause appears only when the argument is true
     * and the service holds this activity's playlist; otherwise play appears. Buttons are looked
     * up once and cached; visibility 8 removes a button from the layout and 0 shows it.
     */
    private void updatePlayPauseButtons(boolean analysis) {
        int showPause;
        if(analysis && this.isPlayingPlaylist()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
    
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
    
        if(this.playButton != null) {
            if(showPause != 0) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause != 0) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * A null url is never new. Otherwise, new means different from lastRequestedUrl by equals, so
     * while lastRequestedUrl is null every non-null url counts as new.
     */
    private boolean isNewUrl(String url) {
        boolean isNew;
        if(url != null && !url.equals(this.lastRequestedUrl)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Write-settings step, used when the system settings permission is missing. The positive
     * button opens the system screen for this package with request code 50 and returns without
     * clearing the pending fields, because onActivityResult needs them to continue. The negative
     * button, other values and a cancel all forget the request.
     */
    private void requestWriteSettingsPermission(final int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio173887.this.pendingRequestType = -1;
                        Radio173887.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        Radio173887.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        Radio173887.this.pendingRequestType = -1;
                        Radio173887.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Radio173887.this.pendingRequestType = -1;
                Radio173887.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. If the service's
     * playlist is neither equal to ours nor the same playlist as the new one, the service is busy
     * with something else and nothing is handed over. Otherwise the current index is carried over
     * and the playback state copied before the handover.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when its item matches the item the
                    // service reports as current. Otherwise the current item is looked up in the
                    // new list, first as an item and then by uri. Example: index 3 no longer holds
                    // the current track but its uri sits at 5, so the new list is set to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    // An index still at -1, or outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Playback state is copied whenever the service has a playlist, including when it
                // equals ours and no index work was done.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // A service with no playlist simply receives the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * A single Toast is reused, so a rapid second message replaces the first instead of queueing
     * behind it.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
    
            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means derive from the theme: the toolbar_theme attribute's text colour is used, and when
     * that attribute is absent textColor keeps its previous value. The accent colour falls back to
     * the text colour. Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape
     * but replaces its colour.
     */
    private void applyToolbarColors(int toolbarColor) {
        if(toolbarColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                this.textColor = toolbarColor;
            }
        } else {
            this.textColor = toolbarColor;
        }

        this.accentColor = this.textColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), this.textColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.textColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * requestType here is a ringtone type (1, 2 or 4), not a request code. The checks run in order
     * and the first failure shows its own long toast: external storage mounted, a playlist, a
     * valid index with an item, not a live stream, and telephony when setting a ringtone. Only
     * then does SetRingtoneService get the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int trackIndex, int requestType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem audioItem = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if(audioItem != null) {
                    Intent intent;
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(requestType)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && requestType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent((Context)this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", requestType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(requestType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; when the layout has no time view, nothing happens.
     */
    private void setTimeText(String time) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * The playlist index moves first, even when nothing can play. Playback needs both an adapter
     * item at the index and a service. The playlist is handed over, then the play intent goes
     * through startService, so playback is not tied to the binding.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
    
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = (AudioItem)adapter.getItem(index);
        }
    
        if(audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPaused(false);
    
            Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // Clearing the cached title view makes syncPlaybackUi, which sets the title only while
            // that view is null, refresh it from the service's now-playing text. When not yet
            // bound, the bind uses the same play intent and the connection callback does the sync.
            this.trackTitleView = null;
            if(!this.audioServiceBound) {
                this.audioServiceBindRequested = true;
                this.bindService(playIntent, this.audioServiceConnection, 1);
            } else {
                this.syncPlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so a missing view still leaves a value to
     * save and compare.
     */
    private void setTrackTitle(String newTitle) {
        this.statusText = newTitle;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(newTitle);
        }
    }

    /**
     * Maps ringtone types to names: 1 ringtone, 2 notification sound, 4 alarm sound. Type 3 and
     * any other value throw IllegalArgumentException, which is why callers map request code 3 to
     * type 4 before reaching here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch(type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Returns radio_event: the prefix is lowercased before the suffix is appended.
     */
    private static String getEventPrefix() {
        String prefix = "Radio";
        return prefix.toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist skeleton into the manager's static current-playlist slot before
     * starting the EXPAND service. The skeleton has the asset path, AUTOMATIC loading, the current
     * shuffle mode, repeat OFF and the class name as id. The intent names the four track resource
     * arrays and the file name, with SAVE_AFTER_EXPANDING set. The refresh animation runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent row = new Intent("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio173887_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173887/radio_playlist_17";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio173887_PlaylistManager.setCurrentPlaylist(expander.build());
        row.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173887_track_files);
        row.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173887_track_titles);
        row.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173887_track_descriptions);
        row.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173887_track_types);
        row.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173887_playlist.json");
        row.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(row);
        this.startRefreshAnimation();
    }

    /**
     * The adapter is created once, with this activity as context, click listener and context-menu
     * listener; after that it only receives the new playlist. The scroll position is then restored
     * from the saved listIndex.
     */
    private void refreshPlaylistAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio173887));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListScroll();
        // Mirrors the auto-play in onServiceConnected, so whichever of service connection and
        // playlist arrival happens second runs it. The explicit track wins, and both flags end
        // cleared; with neither set, the method returns early.
        if(this.playlist != null && this.audioService != null) {
            boolean same;
            if(this.autoPlayTrack >= 0) {
                same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if(this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if(!this.autoPlayPending) {
                    return;
                }

                same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                if(this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    /**
     * Named preferences file opened in private mode. It is distinct from the per-activity file
     * that getPreferences uses for scroll state.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sources in order: our playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = null;
        if(shuffle == null) {
            if(this.playlist != null) {
                shuffle = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffle = this.audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    /**
     * The scroll position defaults to the top (0) when nothing was saved.
     */
    void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, treating -1 (no row fully visible, such as an empty
     * list) as 0, together with the playlist's playback state and index. commit writes
     * synchronously, so the values are stored before the method returns.
     */
    void saveListState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service's playlist is the same playlist as ours, whatever the playback state.
     * The receivers and control updates treat any other playlist as someone else's audio and
     * ignore it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From API 23, writing system settings needs the special permission checked by
     * Settings.System.canWrite; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A phone type of 0 means no phone radio, so the result is false. A missing TelephonyManager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        boolean hasPhone;
        if(telephonyManager != null) {
            if(telephonyManager.getPhoneType() != 0) {
                hasPhone = true;
            } else {
                hasPhone = false;
            }
        } else {
            hasPhone = true;
        }

        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item, the request is only remembered in progressPending for
     * onCreateOptionsMenu to replay. With the item, its action view is expanded and nothing stays
     * pending.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }

        this.progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Acts only when the service holds our playlist. When the service is active, the title is
     * refreshed only if the title view is not cached, and the time is set from the position (-1
     * gives 0:00). The one-second progress loop starts when playing, and the play/pause pair is
     * updated in every case.
     */
    void syncPlaybackUi() {
        if(this.audioService != null && this.isPlayingPlaylist()) {
            if(this.audioService.isActive()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String time = "0:00";
                if(position != -1) {
                    time = TimeFormatter.format(position);
                }

                this.setTimeText(time);
                if(this.audioService.isPlaying()) {
                    if(this.timeCurrentView != null) {
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                    }
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The playlist must be in the manager's static slot before the SAVE intent starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.action.SAVE", (Uri)null, this, Radio173887_PlaylistManager.class);
        i.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173887_playlist.json");
        Radio173887_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(i);
    }

    /**
     * Negative indices are ignored; any other index plays that row.
     */
    @Override
    public final void onItemClick(final int index) {
        if(index >= 0) {
            this.playTrack(index);
            getEventPrefix();
            this.getActivityTitleForAnalytics();
        }
    
    }

    /**
     * Group ids encode the action and item ids carry the track index, which onContextItemSelected
     * decodes. The groups are 6 track info (only when the item exists), 1 ringtone (also needs
     * telephony), 2 notification, 3 alarm and 4 share. Nothing is added for an invalid index or a
     * missing playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
    
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
    
            if(this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
    
            if(this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
    
            if(this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio173887_activity_title);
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
        // Delegates to the shared helper with the style name material.
        return parentNavigator.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the permission is now held,
     * the remembered request continues to the storage-permission step; otherwise it is forgotten.
     * super runs for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop need a service and send it an
     * action intent. Previous and next go to the service only when it holds our playlist;
     * otherwise they move the local index and redraw the list, or show a toast when there is no
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id != R.id.play) {
                if(id != R.id.pause) {
                    if(id != R.id.stop) {
                        if(id == R.id.prev) {
                            if(this.isPlayingPlaylist()) {
                                this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
                            } else if(this.playlist != null) {
                                this.playlist.previous();
                                RecyclerView.Adapter row = this.recyclerView.getAdapter();
                                if(row != null) {
                                    row.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else if(id == R.id.next) {
                            if(this.isPlayingPlaylist()) {
                                this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
                            } else if(this.playlist != null) {
                                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter row = this.recyclerView.getAdapter();
                                if(row != null) {
                                    row.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else if(id == R.id.indicator_shuffle) {
                            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on
                            // getPlaylistMode, and announces the new state.
                            if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                            } else {
                                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                            }
                        } else if(id == R.id.indicator_repeat) {
                            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                            // No playlist or a null mode counts as OFF, so the first press then
                            // selects ONE_TRACK.
                            switch(this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                                case OFF:
                                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                    break;
                                case ONE_TRACK:
                                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                    break;
                                case ALL_TRACKS:
                                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            }
                        }
                    } else if(this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                    }
                } else if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
                }

            } else if(this.audioService != null) {
                // Play hands our playlist over first, then asks the service to play our current
                // index; it uses 0 only when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                int trackIndex = 0;
                if(this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }

                playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                this.startService(playIntent);
                getEventPrefix();
                this.getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * itemId carries the track index and groupId the action; -1 goes to super. Groups 1 to 4 and 6
     * come from onCreateItemContextMenu, and 11 to 19 are download, playback and cache actions on
     * the same index. Every handled group returns true, and an unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId != -1) {
            int groupId = item.getGroupId();
            if(groupId != 6) {
                Intent shareIntent = null;
                boolean isCurrent;
                switch(groupId) {
                    case 1:
                        // Each sound type checks its switch, then runs the two-step permission
                        // flow: write-settings permission first (through the settings screen when
                        // it is missing), then storage permission inside setSoundWithPermission.
                        if(this.ringtoneEnabled) {
                            if(this.canWriteSettings()) {
                                this.setSoundWithPermission(1, itemId);
                            } else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if(this.notificationSoundEnabled) {
                            if(this.canWriteSettings()) {
                                this.setSoundWithPermission(2, itemId);
                            } else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if(this.alarmSoundEnabled) {
                            if(this.canWriteSettings()) {
                                this.setSoundWithPermission(3, itemId);
                            } else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if(this.shareEnabled) {
                            if(this.playlist != null) {
                                AudioItem shareItem = this.playlist.getItem(itemId);
                                if(shareItem != null) {
                                    String nowPlaying = this.buildNowPlayingText(shareItem);
                                    String shareText = nowPlaying;
                                    // An empty share text is replaced by the listening_to text
                                    // with the station's name.
                                    if(nowPlaying.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                                    }
    
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
    
                            if(shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        switch(groupId) {
                            case 11:
                                if(this.playlist != null) {
                                    AudioItem downloadItem = this.playlist.getItem(itemId);
                                    // Download-and-play is only for downloadable items that are
                                    // not live streams; other items are ignored without a message.
                                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes. The platform reuses a PendingIntent whose
                                        // intent and request code are equal, so a shared code
                                        // would let one download's autoplay or reload intent
                                        // overwrite another's.
                                        int requestId = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = downloadItem.title;
                                        // The play intent fired after the download targets
                                        // AudioService directly. It carries the index, player
                                        // type, playlist id, the manager's action prefix and the
                                        // title when that title is non-empty.
                                        Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                                        if(currentPlaylist != null) {
                                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
    
                                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173887_PlaylistManager.getActionPrefix());
                                        if(title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                                        }
    
                                        // A pending load intent for the playlist file travels with
                                        // it as PLAYLIST_LOAD_INTENT, under its own request code.
                                        Intent loadIntent = Radio173887_PlaylistManager.createLoadIntent(this, "Radio173887_playlist.json");
                                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if(autoPlayIntent != null) {
                                            // A bound cache service takes the download by a direct
                                            // call. Otherwise the cache service is started with a
                                            // DOWNLOAD intent carrying the uri, AUTOPLAY true and
                                            // the pending play intent.
                                            if(this.audioCacheService != null) {
                                                this.audioCacheService.download(downloadItem.uri, false, true, autoPlayIntent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", downloadItem.uri);
                                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                                this.startService(downloadIntent);
                                            }

                                            getEventPrefix();
                                            this.getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            case 12:
                                if(this.playlist != null) {
                                    AudioItem downloadItem = this.playlist.getItem(itemId);
                                    // Group 12 queues a download without auto-play, either by a
                                    // direct call or by intent as in group 11.
                                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.requestDownload(downloadItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", downloadItem.uri);
                                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                                            this.startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            case 13:
                                // Cancelling needs a bound cache service; without one, nothing
                                // happens.
                                if(this.playlist != null && this.audioCacheService != null) {
                                    AudioItem cancelItem = this.playlist.getItem(itemId);
                                    if(cancelItem != null) {
                                        this.audioCacheService.cancelDownload(cancelItem.uri);
                                    }
                                }
                                break;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                getEventPrefix();
                                this.getActivityTitleForAnalytics();
                                break;
                            case 16:
                                if(this.audioService != null && this.playlist != null) {
                                    // Pause (16) and stop (17) act only when the chosen row is the
                                    // current track of the playlist the service holds; any other
                                    // row is ignored.
                                    isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                                    if(isCurrent) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setPaused(false);
                                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                                        this.startService(pauseIntent);
                                    }
                                }
                                break;
                            case 17:
                                if(this.audioService != null && this.playlist != null) {
                                    isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                                    if(isCurrent) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setPaused(false);
                                        Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                                        this.startService(stopIntent);
                                    }
                                }
                                break;
                            case 18:
                                if(this.audioService != null && this.playlist != null) {
                                    int changed = 0;
                                    // Reset (18) rewinds the service and zeroes the stored
                                    // progress for the current track, or only zeroes progress for
                                    // another row. The list is redrawn only when something
                                    // changed, which for other rows requires a bound cache
                                    // service.
                                    isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                                    if(isCurrent) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setPaused(false);
                                        this.audioService.reset();
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                                        }

                                        changed = 1;
                                    } else if(this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                                        changed = 1;
                                    }
    
                                    if(changed != 0) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if(adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            case 19:
                                if(this.playlist != null) {
                                    // Delete (19) removes the cached copy by a direct call, or by
                                    // a DELETE intent when no cache service is bound.
                                    AudioItem deleteItem = this.playlist.getItem(itemId);
                                    if(deleteItem != null) {
                                        if(this.audioCacheService != null) {
                                            this.audioCacheService.deleteCached(deleteItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", deleteItem.uri);
                                            this.startService(deleteIntent);
                                        }
                                    }

                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                }
            } else if(this.playlist != null) {
                // Track info (6) stores the item and opens the progress dialog; onPrepareDialog
                // for id 3 then starts the matching fetch.
                AudioItem infoItem = this.playlist.getItem(itemId);
                if(infoItem != null) {
                    this.pendingItem = infoItem;
                    this.showDialog(3);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen, restores saved state, works out auto-play and obtains the playlist. The
     * views and the RecyclerView must exist before refreshPlaylistAdapter can run. The restored
     * showingTrackInfo and pendingItem must be read before the load's max age is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio173887_activity_title);
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            // The stub is replaced by the radio controls layout. Inflated id -1 leaves the
            // layout's own root id in place, which onToolbarSwatchReady later looks up. If
            // inflation returns null, the stub is hidden.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only the -1 value from the constructor is replaced, with the default station id.
        if(this.stationId == -1) {
            this.stationId = StationNames.getDefaultId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the dialog, fetch and refresh state saved in onSaveInstanceState.
        // restoringTrackInfo records whether an info fetch was interrupted by the recreation.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastRequestedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // The AutoPlayTrack extra is used only on a fresh creation, so a recreation does not
            // replay it. A launch from a notification turns off first-track auto-play.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        boolean autoPlay;
        if(savedInstanceState == null && !fromNotification) {
            autoPlay = true;
        } else {
            autoPlay = false;
        }

        this.autoPlayPending = autoPlay;
        // When the manager is idle, an expandable playlist is loaded from its saved file. It
        // accepts a copy up to one day old (86400000 ms), or uses max age 0 when track info was
        // showing or being fetched. A plain playlist is built straight from the resource arrays
        // and shown. When the manager is busy, its broadcast delivers the playlist; only a fresh
        // start recomputes expandability, and the spinner resumes during an expansion.
        if(!Radio173887_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173887_track_types, R.array.Radio173887_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAge;
                if(!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173887/radio_playlist_17";
                expander = expander.addTracks(this, R.array.Radio173887_track_files, R.array.Radio173887_track_titles, R.array.Radio173887_track_descriptions, R.array.Radio173887_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173887_track_types, R.array.Radio173887_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Radio173887_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Stream 3 is the music stream, so the volume keys control playback volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display screen = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(screen != null) {
            this.lastRotation = screen.getRotation();
        }

        // -1 asks applyToolbarColors to take its colours from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 the indeterminate progress shown while info
     * is fetched. Both are filled in onPrepareDialog, which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both ways of closing the dialog clear showingTrackInfo, so a later recreation
                // does not reopen it.
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio173887.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio173887.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch, forgets the item and
                // removes the dialog. With no task running, a cancel leaves the state alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if(Radio173887.this.pendingTrackTask != null) {
                            Radio173887.this.pendingTrackTask.cancel(true);
                            Radio173887.this.pendingTrackTask = null;
                            Radio173887.this.pendingItem = null;
                            Radio173887.this.removeDialog(3);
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
     * With showShareAction, the share item is always shown as an action (2) with a share icon;
     * otherwise it is removed. The refresh item stays only when refreshNeeded is set, and a
     * pending refresh animation is replayed once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is requested again into the same content layout.
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The fetch is cancelled before super, so no result arrives for a destroyed activity. The
     * service reference is dropped here rather than on disconnect.
     */
    @Override
    public void onDestroy() {
        if(this.pendingTrackTask != null) {
            this.pendingTrackTask.cancel(true);
            this.pendingTrackTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items that set handled skip super. The shuffle items do not set it, so super also sees
        // them, and the repeat items count as handled only when there is a playlist.
        switch(item.getItemId()) {
            // The jump-to-current-track item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when the expanded list arrives.
                this.saveListState();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Share text comes from the first source that applies. With an active service: its
                // now-playing text, ignoring the no_track placeholder, plus the current item's uri
                // when it has one. Otherwise: the playlist's current item through
                // buildNowPlayingText. When still empty: the station's name.
                if(this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String text = shareText;
                if(shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, StationNames.getName(this, this.stationId));
                }

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
                break;
            // Stop counts as handled even when no service is connected.
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
                }
                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // List scroll and player state are stored on each pause when the layout manager exists.
        // configChangePending is reset until onRetainCustomNonConfigurationInstance sets it again.
        super.onPause();
        this.saveListState();
        this.configChangePending = false;
    }

    /**
     * Dialog 2 is rendered only while showingTrackInfo holds. For each of artist, album, year,
     * listener summary and description, the heading, divider and text are shown only for a
     * non-empty value; otherwise all three are hidden. Dialog 3 starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String title;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        // An empty title falls back to the track_has_no_title string.
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the layout pass for the new
                            // text, then restores the saved offset.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Radio173887.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(textView != null) {
                        textView.setVisibility(8);
                    }
                }

                return;
            }
        } else if(id == 3) {
            final AudioItem requestedItem = this.pendingItem;
            if(requestedItem != null) {
                // Live streams are queried only when their url differs from lastRequestedUrl.
                // Otherwise the dialog opens at once with empty info, which shows only the title
                // and description.
                if(requestedItem.type.isLiveStream()) {
                    if(this.isNewUrl(requestedItem.uri)) {
                        this.pendingItem = requestedItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio173887StreamInfoListener(this, requestedItem));
                        this.pendingTrackTask = streamTask;
                        streamTask.execute(new String[]{requestedItem.uri});
                    } else {
                        this.showTrackInfo(requestedItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = requestedItem;
                    InfoCallback infoListener = new Radio173887TagInfoCallback(this, requestedItem);
                    // Assets are opened through the AssetManager, prefixed with the playlist
                    // folder when one is set; other items are read by uri with FileInfoTask.
                    // Example: folder f and uri a.mp3 open f/a.mp3.
                    if(requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.pendingTrackTask = assetTask;

                        try {
                            String assetPath = requestedItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTrackTask = null;
                            this.pendingItem = null;
                            if(this.uiHandler != null) {
                                this.uiHandler.post(new Radio173887AssetInfoFailedRunnable(this, requestedItem));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(infoListener);
                        this.pendingTrackTask = fileTask;
                        fileTask.execute(new String[]{requestedItem.uri});
                    }
                }
            } else if(this.uiHandler != null) {
                // With no pending item, a posted runnable handles the empty case.
                this.uiHandler.post(new Radio173887NoTrackInfoRunnable(this));
            }

        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the request types passed by setSoundWithPermission. A grant (0) runs
     * the work with ringtone types 1, 2 and 4; an empty result array does nothing. The pending
     * request is cleared on every path, including the one that goes to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneForItem(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
     * again, a SAVED one reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio173887_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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

    /**
     * Marks a configuration change in progress; the next onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads. The dialog's scroll offset is sampled from the live
     * view only while the dialog is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastRequestedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binding with flag 1 creates the service if needed, using the START action, and the
     * BindRequested flag prevents a second bind while one is pending. Each of the three local
     * receivers is registered only while its field is null, so a repeated onStart cannot register
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.audioServiceBound && !this.audioServiceBindRequested) {
            this.audioServiceBindRequested = true;
            Intent name = new Intent("com.ixlevan.lisbonradios.audio.action.START", (Uri)null, this, AudioService.class);
            name.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            this.bindService(name, this.audioServiceConnection, 1);
        }

        IntentFilter filter;
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio173887.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio173887.SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio173887.PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is connected; the connection callback calls it again
        // then.
        this.syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if(this.playlistExpandable && !Radio173887_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if(this.audioServiceBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next sync looks them up again and refreshes the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int themeBackground) {
        // -1 means no swatch colour, and the control bar keeps its background. themeBackground is
        // passed on as the text colour, where -1 again means take it from the theme.
        if(colorPrimary != -1) {
            this.toolbarColor = colorPrimary;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(themeBackground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives the playlist manager's broadcasts and swaps a loaded or expanded playlist into the
     * screen and, when fitting, into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            if("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: the service should follow the new playlist when it has
                // none, or when it holds the same playlist as the old one.
                isPlaying = Radio173887.this.audioService != null && (Radio173887.this.audioService.getPlaylist() == null || Radio173887.this.audioService.getPlaylist().isSamePlaylist(Radio173887.this.playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio173887.this.getPlaylistMode();
                Playlist loaded = Radio173887_PlaylistManager.getCurrentPlaylist();
                // The manager's static slot holds the result. Repeat is forced to OFF and shuffle
                // is taken from the current mode before applyPlaylist keeps the service's place.
                // refreshPlaylistAdapter may then auto-play, and the loaded list is saved back.
                if(loaded != null) {
                    Radio173887.this.playlist = loaded;
                    Radio173887.this.playlist.repeatMode = repeat;
                    Radio173887.this.playlist.shuffleMode = shuffle;
                    Radio173887.this.applyPlaylist(Radio173887.this.playlist);
                    Radio173887.this.refreshPlaylistAdapter();
                    Radio173887.this.savePlaylist();
                    if(isPlaying) {
                        Radio173887.this.audioService.setPlaylist(Radio173887.this.playlist);
                        Radio173887.this.audioService.playerType = 3;
                    }

                    Radio173887.this.syncPlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blinking time display.
                    if(Radio173887.this.audioService != null && Radio173887.this.isPlayingPlaylist() && Radio173887.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(Radio173887.this.blinker != null) {
                            Radio173887.this.blinker.start();
                        }
                    }
                }
            } else if("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the playlist is expanded from the resources
                // instead.
                Radio173887.this.expandPlaylist();
            } else if("com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaying = Radio173887.this.audioService != null && (Radio173887.this.audioService.getPlaylist() == null || Radio173887.this.audioService.getPlaylist().isSamePlaylist(Radio173887.this.playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio173887.this.getPlaylistMode();
                Playlist loaded = Radio173887_PlaylistManager.getCurrentPlaylist();
                // Same swap as for PLAYLIST_LOADED, without the save, the UI sync and the blink
                // check.
                if(loaded != null) {
                    Radio173887.this.playlist = loaded;
                    Radio173887.this.playlist.repeatMode = repeat;
                    Radio173887.this.playlist.shuffleMode = shuffle;
                    Radio173887.this.applyPlaylist(Radio173887.this.playlist);
                    Radio173887.this.refreshPlaylistAdapter();
                    if(isPlaying) {
                        Radio173887.this.audioService.setPlaylist(Radio173887.this.playlist);
                        Radio173887.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not a playlist was delivered.
                Radio173887.this.stopRefreshAnimation();
            } else if(!"com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixlevan.lisbonradios.Radio173887.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if(statusCode != null) {
                    PlaylistStatus e = PlaylistStatus.valueOf(statusCode);
                    switch(e) {
                        case ERROR_EXPANDING:
                            Radio173887.this.stopRefreshAnimation();
                            break;
                        default:
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service holds this
     * activity's playlist; broadcasts for any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio173887.this.isPlayingPlaylist()) {
                if("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                    intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                    // valueOf turns the state extra into the enum; a missing extra makes it throw.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the position display.
                        case Preparing:
                            if(Radio173887.this.audioService != null) {
                                Radio173887.this.setTrackTitle(Radio173887.this.audioService.getNowPlayingText());
                            }
    
                            Radio173887.this.updatePlayPauseButtons(true);
                            if(Radio173887.this.blinker != null && Radio173887.this.timeCurrentView != null) {
                                Radio173887.this.blinker.stop();
                                Radio173887.this.timeCurrentView.setVisibility(0);
                            }
    
                            if(Radio173887.this.seekBar != null) {
                                Radio173887.this.seekBar.setProgress(0);
                            }
    
                            Radio173887.this.setTimeText("0:00");
                            break;
                        // Stopped resets the position, shows play, stops blinking and clears the
                        // title unless it already reads no_track.
                        case Stopped:
                            if(Radio173887.this.seekBar == null) {
                                Radio173887.this.seekBar = (SeekBar)Radio173887.this.findViewById(R.id.seekbar);
                            }
    
                            if(Radio173887.this.seekBar != null) {
                                Radio173887.this.seekBar.setProgress(0);
                            }
    
                            Radio173887.this.setTimeText("0:00");
                            Radio173887.this.updatePlayPauseButtons(false);
                            if(Radio173887.this.blinker != null && Radio173887.this.timeCurrentView != null) {
                                Radio173887.this.blinker.stop();
                                Radio173887.this.timeCurrentView.setVisibility(0);
                            }
    
                            if(Radio173887.this.statusText != null && !Radio173887.this.statusText.equals(Radio173887.this.getString(R.string.no_track))) {
                                Radio173887.this.setTrackTitle("");
                            }
                            break;
                        // Playing resyncs the title and time, which also starts the progress loop,
                        // then shows pause.
                        case Playing:
                            Radio173887.this.syncPlaybackUi();
                            Radio173887.this.updatePlayPauseButtons(true);
                            if(Radio173887.this.blinker != null && Radio173887.this.timeCurrentView != null) {
                                Radio173887.this.blinker.stop();
                                Radio173887.this.timeCurrentView.setVisibility(0);
                            }
                            break;
                        // Paused shows play and starts the blinking time display.
                        case Paused:
                            Radio173887.this.updatePlayPauseButtons(false);
                            if(Radio173887.this.blinker != null) {
                                Radio173887.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
    
                    // The list is redrawn after every state change, so the row indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = Radio173887.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0; the seek bar moves only when it has been
                    // looked up.
                    if(Radio173887.this.seekBar != null) {
                        int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                        Radio173887.this.seekBar.setProgress(position);
                        Radio173887.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                        Radio173887.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder. A real text is replaced with
                    // an empty one while the service is stopped and the title is not the
                    // placeholder, so a stopped player shows an empty title.
                    String nowPlaying = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                    if(nowPlaying != null && nowPlaying.length() != 0) {
                        if(Radio173887.this.audioService != null && Radio173887.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio173887.this.statusText != null && !Radio173887.this.statusText.equals(Radio173887.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Radio173887.this.getString(R.string.no_track);
                    }
    
                    Radio173887.this.setTrackTitle(nowPlaying);
                } else if(!"com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
                    if("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                        if(errorMessage != null) {
                            Radio173887.this.setTrackTitle(errorMessage);
                        }
                    }
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * the service's playback. It returns whether any record changed, and onPostExecute then
     * redraws the list once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio173887 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            // Needs both a playlist and a cache service. Without an AudioService, only the file
            // checks in the second loop run.
            if(playlist != null && cacheService != null) {
                boolean cacheEnabled = NetworkUtils.isStorageReady();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if(activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrentTrack only counts together with isCurrentPlaylist, so the
                    // placeholder item used for another playlist never marks a row as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // pass early.
                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentTrack = playlistItem.isSameAs(currentItem);

                            if(cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                // A record flagged as cached loses the flag when caching is
                                // unavailable, its file name is empty or the file is gone. A
                                // DOWNLOADED record without the flag gets it when the file exists,
                                // and otherwise falls back to NONE.
                                if(cacheItem.cached) {
                                    if(!cacheEnabled || (cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getItemPath(cacheItem.fileName))).exists()) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are requested again when downloads are allowed.
                                // PLAYING or STREAMING records that are not the service's current
                                // track are marked STOPPED.
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        cacheService.requestDownload(playlistItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it was.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                        cacheService.setItemState(uri, state);
                                        updated = true;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                        cacheService.setItemState(uri, state);
                                        updated = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    cacheService.setItemState(uri, state);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-based checks run, and no playback states are
                    // changed.
                    int count = activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem != null) {
                            String uri = playlistItem.uri;

                            if(cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if(cacheItem.cached) {
                                    if(!cacheEnabled || (cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
                                        cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getItemPath(cacheItem.fileName))).exists()) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws only when the task was not cancelled and something changed, so an unchanged pass
         * causes no redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if(!this.isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
