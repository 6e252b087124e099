/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through AudioService
 * and downloads through AudioCacheService, mostly by starting those services with action intents.
 * The playlist is either built directly from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Radio173896_PlaylistManager, which reports back through local broadcasts
 * to PlaylistManagerReceiver. AudioServiceReceiver turns player broadcasts into title,
 * elapsed-time, play/pause and blinking updates, but only while the service plays this activity's
 * playlist. Context-menu actions lead to ringtone setting (through storage and write-settings
 * permission round trips that keep their state in the pending type and index fields), sharing, a
 * track-info dialog filled by background info tasks, and cache operations. onStart binds the
 * player and registers the receivers, and onStop undoes both.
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

public class Radio173896 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Keys for state that onSaveInstanceState writes and onCreate reads back. GETTING_TRACK_INFO
     * holds the parcelable track whose info lookup was still running, so that lookup can start
     * again after recreation. LAST_BAD_HTML holds the live-stream uri that onPrepareDialog
     * compares against before it starts a network lookup.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Keys for the track-info dialog's text and scroll position. They let an open dialog reappear
     * with the same content and scroll offset after recreation without a new lookup.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Every PlaylistManager request from this activity names this file: load, expand (with save
     * after expanding), save, and the load intent embedded in download-and-play. All of them
     * therefore read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio173896_playlist" + ".json";
    /**
     * When cacheConnection connects, it switches the cache service to CACHE_FILENAME and passes
     * the older per-activity file name to mergeAndDelete.
     */
    private static final String CACHE_FILENAME = "audio_cache" + ".dat";
    private static final String CACHE_OLD_LIST_OF_TUPLES_FILENAME = "Radio173896" + "_cache" + ".dat";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. onCreate passes it as the maximum age for a playlist
     * load when no track-info dialog is showing or being restored, and passes 0 otherwise.
     * onRestart passes it whenever the manager reports SAVED.
     */
    private static final long PLAYLIST_EXPIRATION_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

    /**
     * Keys for the refresh-action flags. They let a running expansion keep its progress indicator
     * visible across recreation.
     */
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Key for statusText. onCreate puts the restored value straight back into the title view.
     */
    private static final String STATUS_TEXT = "StatusText";

    /** Context dialog ids. */
    private static final int TRACK_INFO_INFO_DIALOG = 2;
    /**
     * Managed dialog ids that go to showDialog, onCreateDialog and onPrepareDialog. The progress
     * dialog comes first: preparing it starts the info lookup. showTrackInfo then removes it and
     * shows the track-info dialog.
     */
    private static final int PROGRESS_INFO_DIALOG = 3;

    /**
     * Sentinel for "not set" in indices, ringtone types, rotation and the auto-play track. It is
     * also the value compared against AudioService.getPosition() for an unknown position. onCreate
     * passes it to setInflatedId, where -1 equals View.NO_ID, and applyThemeColor reads it as
     * "take the color from the theme".
     */
    private static final int NO_INT = -1;

    private static boolean loggingEnabled = true;
    /**
     * A single static helper shared by all instances. It is used only for the parent-reachability
     * check.
     */
    private static AndromoActivity.AndromoHelper andromoHelper = new AndromoActivity.AndromoHelper();

    /**
     * toolbarColor holds the last non-NO_INT background from onToolbarSwatchReady. It is applied
     * to the controls bar.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * audioService stays null until playerConnection connects, and onDestroy sets it back to null.
     * Almost every use below checks it for null first for that reason.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * cacheService and cacheBound are set by cacheConnection. Cache actions use cacheService
     * directly when it is present and otherwise send AudioCacheService an intent.
     */
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart only when the field is null.
     * onStop unregisters them and nulls the field, so each one is registered at most once between
     * a start and a stop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track-info dialog's content, written by setTrackInfo or restored from the bundle, and
     * read by onPrepareDialog. setTrackInfo always sets artist, album and year to empty strings,
     * so those sections show only when restored values are non-empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrack is the track whose info lookup is running and pendingTask is that lookup.
     * showTrackInfo, the progress dialog's cancel listener and onDestroy clear them, and the
     * cancel paths also cancel the task.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Saved and restored with instance state. A live stream whose uri equals this value gets empty
     * info straight away instead of a stream lookup.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable picks the PlaylistManager path over the direct build from resource
     * arrays. It controls whether onRestart reloads or re-expands and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending is true only on a fresh launch that did not come from a notification. The
     * first place that has both a playlist and a bound service (refreshPlaylistView or
     * onServiceConnected) uses it to try track 0, then clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a showRefreshAction call made before the refresh menu item
     * existed. onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. It is set only
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist this activity shows. onServiceConnected can replace it with the service's own
     * instance when both describe the same playlist, so code that holds an older reference may see
     * a different object.
     */
    private Playlist playlist;
    private AudioCacheApi pendingCacheOperation;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resolved to StationNames' default id in onCreate. It names the station in share text when no
     * track description is available.
     */
    int stationNameId = NO_INT;
    private int pendingRingtoneType = NO_INT;
    private int pendingTrackIndex = NO_INT;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * One Toast created lazily by showToast and reused, so each new message replaces the text of
     * that one toast.
     */
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only between onServiceConnected and unbind or disconnect.
     * serviceStarted is set as soon as a bind is requested, so onStart and playTrack do not bind
     * twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread the activity was built on.
     * showTrackInfo and the info-lookup error paths post dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = NO_INT;
    private int autoPlayTrack = NO_INT;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Gets the service out of the ServiceBinder's reference. The result can be null, which
            // is why each later step checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes title, elapsed time and play/pause first. updateNowPlayingUi does nothing
            // unless the service is already playing this activity's playlist.
            updateNowPlayingUi();

            // After a reconnect to a player that is paused on this playlist, the elapsed time
            // starts blinking again, just as a Paused broadcast would make it do.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {

                Playlist oldPlaylist = audioService.getPlaylist();

                // If the service already has a non-empty playlist, the activity adopts the
                // service's instance when it describes the same playlist and otherwise leaves the
                // service alone. If the service has none, or an empty one, it receives the
                // activity's playlist.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {

                    if (playlist.isSamePlaylist(oldPlaylist)) {

                        // Use the playlist the service is already playing
                        playlist = oldPlaylist;

                        // Player type 3 is the same value this activity sends as the PLAYER_TYPE
                        // extra in its play and start intents. setPaused(false) comes before any
                        // auto-play decision below.
                        audioService.playerType = 3;
                        audioService.setPaused(false);

                        // Points the adapter at the service's instance so the rows reflect that
                        // instance's current index and state.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                }

                // Auto-play runs only if it cannot interrupt anything. A stopped service gives
                // true, and so does a service paused on a different playlist. A service that is
                // playing, or paused on this playlist, gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An AutoPlayTrack index from the launch intent takes precedence over playing
                // track 0. Both flags are cleared even when canAutoPlay is false, so auto-play is
                // tried at most once per creation.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = NO_INT;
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here. audioService keeps its old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Switches the cache to CACHE_FILENAME and then passes the older per-activity file
            // name to mergeAndDelete.
            cacheService.switchTo(CACHE_FILENAME);
            cacheService.mergeAndDelete(CACHE_OLD_LIST_OF_TUPLES_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any queued cache operation is dropped along with the connection.
            pendingCacheOperation = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        // Each tick sets the visibility from blinkVisible and then flips it. Starting from false,
        // the first tick hides the elapsed time and the next shows it. stopBlinking forces the
        // view visible again whatever state the flag is in.
        @Override
        public final void run() {

            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        // Reschedules itself every 1000 ms for as long as the service reports playing, so the
        // ticks stop on their own after a pause or stop. An unknown position (NO_INT) shows as
        // 0:00.
        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    // With a seek bar, the bar and the time move together and the next tick is
                    // posted on the seek bar. Without one, the tick is posted on timeCurrentView,
                    // which setTimeCurrentText has just looked up.
                    int pos = audioService.getPosition();

                    if (pos != NO_INT) {
                        seekBar.setProgress(pos);
                        setTimeCurrentText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrentText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                int pos = audioService.getPosition();

                if (pos != NO_INT) {
                    setTimeCurrentText(TimeFormatter.format(pos));
                } else {
                    setTimeCurrentText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one track and wraps it in the listening_to string. For example,
     * title "Song", artist "A", no album, year "1999" and a uri for which hasUrl() is true give
     * "Song (A, 1999) " followed by the uri. With no title, the message is the uri alone, or empty
     * when there is no uri either.
     */
    private String describeTrack(AudioItem track) {

        String message = "";

        if (track != null) {

            String title = track.title;

            if (title != null && title.length() > 0) {

                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only if at least one of artist, album and year is
                // non-empty. Inside, the parts present are joined with ", " in the order artist,
                // album, year.
                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (track.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                message = title;
            } else {

                String streamUrl = track.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    message = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    /**
     * Stores the type and index first, because the permission dialog, the permission result and
     * onActivityResult all read them later. The type (1 ringtone, 2 notification, 3 alarm,
     * matching the context-menu groups) also serves as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setAsSound(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android asks for a rationale, a confirm dialog explains first. OK requests the
            // permission with pendingRingtoneType as the request code. Cancel, the back button or
            // any other button clears both pending values so that no stale request remains.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio173896.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = NO_INT;
                                pendingTrackIndex = NO_INT;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = NO_INT;
                        pendingTrackIndex = NO_INT;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Permission is already granted, so the request goes straight to SetRingtoneService with
        // the matching RingtoneManager type. Unknown type values do nothing. Either way the
        // pending values are cleared.
        switch (ringtoneType) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRingtoneType = NO_INT;
        pendingTrackIndex = NO_INT;
    }

    /**
     * Asks the playlist manager service to load the stored playlist, with maxAgeMillis passed
     * along as the age limit. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.action.LOAD", null, this,
                Radio173896_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Clears the lookup state at once and posts the dialog work to uiHandler, so the dialogs
     * change on the handler's thread whichever thread calls this. The scroll offset resets to 0
     * for a new track, and showingTrackInfo is set before showDialog because onPrepareDialog fills
     * the view only when it is true.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {

        pendingTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {

                    removeDialog(PROGRESS_INFO_DIALOG);
                    setTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_INFO_DIALOG);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem track, TrackInfo2 trackInfo) {

        String shoutcast;

        // Compares with the TrackInfo2.empty() instance by reference, so an empty result gets only
        // the track title and no server section.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {

            String lineSeparator = System.getProperty("line.separator");

            // Example: track title "Radio" with a song title of "Song" gives "Radio", two line
            // separators, then "Song". An empty song title leaves the track title alone.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? track.title
                    + lineSeparator + lineSeparator + trackInfo.getSongTitle() : track.title;

            // Builds five lines joined by the platform line separator: online or offline depending
            // on whether status is non-zero, current and unique listeners, peak listeners, maximum
            // listeners and bitrate.
            StringBuilder builder = new StringBuilder();
            builder.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)));
            shoutcast = builder.toString();
        } else {

            trackInfoTitle = track.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, and stores the mode's name under PLAYLIST_MODE. getPlayMode reads that key
     * before anything else, so the choice also governs later expansions and loads. commit writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist oldPlaylist;
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        } else {
            oldPlaylist = null;
        }
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sends the mode to the service, applies it to the activity's playlist and stores its name
     * under REPEAT_MODE. The load and expand handlers in PlaylistManagerReceiver apply
     * getRepeatMode() instead, and that returns OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers the back button and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and the service plays this playlist; in every
     * other case the play button shows. The views are looked up lazily, so this works before
     * onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean show = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives false when the cache service is unbound or the name is null or empty, and otherwise
     * checks that the file exists at the path the cache service reports.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, including every non-null uri while
     * lastBadHtml is null. A null uri gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request, then offers the system screen for managing the write-settings
     * permission. Request code 50 ties that screen to onActivityResult, which retries setAsSound
     * once canWriteSettings reports true.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = NO_INT;
                        pendingTrackIndex = NO_INT;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = NO_INT;
                pendingTrackIndex = NO_INT;
            }
        });
    }

    // Keeps the service's copy of the playlist when it is the loaded one and moves
    // the current track of the loaded playlist to the track the service plays
    private void syncWithServicePlaylist(Playlist newPlaylist) {

        // If the service has no playlist, newPlaylist is handed over directly. Otherwise a
        // different instance is handed over only when it describes the same playlist as the
        // service's, and then its current index and playback state are first aligned with the
        // service.
        if (audioService != null && newPlaylist != null) {

            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {

                Playlist.prepare();
                // The branch runs only when the service's instance differs from the activity's. If
                // it also describes another playlist, the method returns and the service keeps
                // playing that playlist.
                if (!oldPlaylist.equals(playlist)) {

                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Trusts the service playlist's current index only if its item is the
                    // service's current item. Otherwise the new playlist is searched for that
                    // item, first as an AudioItem and then by uri. Example: if the current item's
                    // uri sits at index 4 of the new list, index 4 becomes current. An index that
                    // is not found stays -1 and is not applied.
                    int newCurrentTrackIndex = oldPlaylist.getCurrentIndex();
                    if (newCurrentTrackIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(newCurrentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newCurrentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (newCurrentTrackIndex == -1) {
                                newCurrentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newCurrentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newCurrentTrackIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {

        if (toastText != null && toastText.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void applyThemeColor(int newColor) {

        // NO_INT means "use the toolbar theme's text color". If the theme attribute does not
        // resolve, primaryColor keeps its previous value.
        if (newColor == NO_INT) {

            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
            }
        } else {

            primaryColor = newColor;
        }

        // The secondary color starts equal to the primary one and is then derived from the theme
        // when the attribute resolves. Only primaryColor tints the play, pause and stop icons and
        // the title and time text below.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, and, for the ringtone type only, a telephony device. Each failure shows its own
     * toast and starts nothing. type must be a RingtoneManager constant, because
     * getRingtoneTypeName throws on anything else.
     */
    private void startSetRingtoneService(int index, int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem trackItem;
                if (playlist.isValidIndex(index)) {
                    trackItem = playlist.getItem(index);
                } else {
                    trackItem = null;
                }

                if (trackItem != null) {

                    if (trackItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view lazily and skips quietly if the layout has none.
     */
    private void setTimeCurrentText(String time) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index before reading the item through the adapter. Nothing is
     * sent to the service if the adapter has no item there or the service is not bound yet.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (currentTrack != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes updateNowPlayingUi write the now-playing text
            // again, since it sets the title only when that view is null.
            trackTitleView = null;

            // If the connection is not up yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI once it connects.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setTrackTitle(String title) {

        // statusText is saved with instance state. The Stopped and now-playing handlers compare it
        // with the no_track string.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Always returns OFF. Both playlist load handlers apply it, so a freshly loaded or expanded
     * playlist starts with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws
     * IllegalArgumentException for anything else, such as the context-menu values 1 to 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The expander
     * uses the shuffle mode from getPlayMode and repeat OFF, and is stored with setCurrentPlaylist
     * before startService. SAVE_AFTER_EXPANDING asks the service to write the result to
     * PLAYLIST_FILENAME. The progress action stays visible until a PLAYLIST_EXPANDED broadcast, or
     * an ERROR broadcast with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio173896_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173896/radio_playlist_26";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio173896_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio173896_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio173896_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173896_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio173896_track_types);

        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, passing this as the click and context-menu listener,
     * and on later calls swaps only its playlist. It then restores the saved scroll position.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio173896));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Uses the same auto-play rule as onServiceConnected: play only if the service is stopped,
        // or paused on another playlist. Whichever of the two first has both a playlist and a
        // service consumes the request, and autoPlayTrack clears autoPlayPending as well.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = NO_INT;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // A private preferences file that holds the PLAYLIST_MODE and REPEAT_MODE names written by
        // the mode setters.
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The order of precedence is the stored preference, then the activity's playlist, then the
     * service, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the stored name
     * matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlayMode() {

        Playlist.ShuffleMode playMode = null;
        String storedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            playMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    /**
     * Reads the listIndex written by saveListState from the activity's own preferences, defaulting
     * to 0, and scrolls there.
     */
    void restoreListScroll() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible (-1). It also
     * stores the playlist's playback state name and current index. It runs on pause and before a
     * refresh expansion.
     */
    void saveListState() {

        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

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
     * Stops the timer and forces the time visible, since blinking may have left it hidden. Nothing
     * happens while the time view has not been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both objects exist and the service's playlist describes the same playlist
        // as the activity's. The play/pause, now-playing and service-broadcast logic all depend on
        // this.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 the permission is granted at install time, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrentText("0:00");
    }

    private boolean hasTelephony() {
        // Also returns true when no TelephonyManager is available. It returns false only for a
        // device that reports PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets a flag that
     * onCreateOptionsMenu acts on once the menu is built.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag as well, so a menu built later does not restart the progress.
     */
    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Works only while the service plays this playlist. When the player is active, the title is
     * written only if the title view has not been cached yet, and while playing a progress tick is
     * scheduled one second out. When it is not active, the time shows 0:00. The buttons are
     * updated in both cases.
     */
    void updateNowPlayingUi() {

        if (audioService != null && isPlayingPlaylist()) {

            if (audioService.isActive()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeCurrentText(pos != NO_INT ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {

                setTimeCurrentText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist to the manager service, setting it with setCurrentPlaylist before
     * startService, to be written to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.action.SAVE", null, this,
                Radio173896_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio173896_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every item added carries the row index as its item id and the action as its group id, which
     * onContextItemSelected decodes. Group 6 is track info, groups 1 to 3 are ringtone,
     * notification and alarm (shown only when their flag is set, with telephony required for
     * ringtone), and group 4 is share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {

        if (playlist != null && playlist.isValidIndex(i)) {

            AudioItem selectedItem = playlist.getItem(i);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173896_activity_title);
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
        // Decided by the shared helper for the "material" style.
        return andromoHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If writing settings is now allowed and both
     * pending values are set, setAsSound runs again and goes on to the storage permission check.
     * Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != NO_INT && pendingTrackIndex != NO_INT) {
                    setAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = NO_INT;
                pendingTrackIndex = NO_INT;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:

                    // Play hands the activity's playlist to the service and starts it at the
                    // playlist's current index, or at 0 when there is no playlist.
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:

                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:

                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn, so the
                // next Play starts from the new track.
                case R.id.prev:

                    if (isPlayingPlaylist()) {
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
                    break;

                case R.id.next:

                    if (isPlayingPlaylist()) {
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
                    break;

                case R.id.indicator_shuffle:

                    // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button only
                    // toggles between the two modes.
                    if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                    // a null mode counts as OFF, so the first press turns on single-track repeat.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode
                            : Playlist.RepeatMode.OFF) {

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

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id is the playlist index set in onCreateItemContextMenu. Items without an id
        // (NO_INT) belong to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == NO_INT) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Track info shows the progress dialog, and preparing it starts the lookup for
        // pendingTrack.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    pendingTrack = selectedItem;
                    showDialog(PROGRESS_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {

            // Groups 1 to 3 go through the write-settings check first. setAsSound then deals with
            // the storage permission and finally with SetRingtoneService.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {

                    Intent sendIntent = null;

                    if (playlist != null) {

                        AudioItem currentTrack = playlist.getItem(trackIndex);

                        if (currentTrack != null) {

                            // A track that yields no text falls back to naming the station.
                            String message = describeTrack(currentTrack);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, stationNameId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11: // Download and play

                if (playlist != null) {

                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                        // Separate request codes from RequestCodes keep the two PendingIntents
                        // apart. PendingIntents that differ only in extras count as the same one,
                        // and with flags 0 a match keeps the first one's extras.
                        int requestCode = RequestCodes.next();
                        // The playlist and title are copied into locals before the play intent is
                        // built. The intent starts the track on AudioService once the download
                        // finishes and carries the playlist id and the manager's action prefix.
                        Playlist playlistForIntent = playlist;
                        String titleForIntent = item.title;

                        Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                        if (playlistForIntent != null) {
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", playlistForIntent.id);
                        }
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio173896_PlaylistManager.getActionPrefix());

                        if (titleForIntent != null && !titleForIntent.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", titleForIntent);
                        }

                        // A load intent for the stored playlist travels inside the play intent as
                        // a PendingIntent with its own request code.
                        Intent loadIntent = Radio173896_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playerIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playerIntent != null) {

                            // A bound cache service receives the play PendingIntent directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                            // starts AudioCacheService.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playerIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", playerIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // Download now

                if (playlist != null) {

                    AudioItem item = playlist.getItem(trackIndex);
                    // Only downloadable items that are not live streams are fetched. As with
                    // download-and-play, a bound service is called directly and an unbound one
                    // gets a DOWNLOAD intent, here with AUTOPLAY false.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.requestDownload(item.uri);
                        }
                    }
                }
                break;

            case 13: // Cancel download

                // Cancelling needs a bound cache service and has no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:

                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Resume player

                // Acts only when the service plays this playlist and the chosen row is its current
                // track. It then sends the service's pause action.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop player

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:

                // On the current track of the playing playlist, the player is reset and the saved
                // position cleared. On any other track only the saved position is cleared, which
                // needs the cache service. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {

                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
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

            case 19: // Delete from cache

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Uses the bound cache service when there is one, and otherwise a DELETE
                        // intent carrying the item's uri.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCached(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173896_activity_title);

        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            // Layout resource must be set before inflating
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_INT is -1, the same as View.NO_ID, so the inflated controls keep the id from
            // their own layout. If inflation returns null, the stub is hidden.
            audioControlsStub.setInflatedId(NO_INT);
            if (audioControlsStub.inflate() == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // The controls have to be inflated before these lookups, since the buttons live in the
        // stub's layout.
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

        if (stationNameId == NO_INT) {
            stationNameId = StationNames.getDefaultId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {

            // restoringTrackInfo is true when the info dialog was showing or a lookup was pending.
            // Either case makes the playlist load below pass a maximum age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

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

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack is read only on a fresh creation, so recreation never replays it. Track 0
        // auto-play is also skipped when the activity was opened from a notification.
        Intent launchIntent = getIntent();

        boolean fromNotification;
        if (launchIntent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", NO_INT);
            }
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded through it and arrives by
        // broadcast, and a fixed one is built directly from the resource arrays and shown at once.
        // When it is already busy, the result comes through the receiver registered in onStart,
        // and a running expansion gets the progress action again.
        if (!Radio173896_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173896_track_types,
                    R.array.Radio173896_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_EXPIRATION_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173896/radio_playlist_26";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this, R.array.Radio173896_track_files,
                        R.array.Radio173896_track_titles, R.array.Radio173896_track_descriptions,
                        R.array.Radio173896_track_types);
                filledExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                filledExpander.shuffleMode = getPlayMode();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.id = getClass().getName();
                playlist = filledExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio173896_track_types, R.array.Radio173896_track_files);
            }
            if (Radio173896_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing NO_INT colors the controls from the toolbar theme until onToolbarSwatchReady
        // supplies a color.
        applyThemeColor(NO_INT);
    }

    /**
     * Managed dialogs are created once and then cached. onPrepareDialog fills them on each
     * showing, which is why both dialogs are only built here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case TRACK_INFO_INFO_DIALOG:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                // Clearing showingTrackInfo on OK or cancel stops
                                // onSaveInstanceState from recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case PROGRESS_INFO_DIALOG: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {

                        // Cancelling a running lookup also removes the dialog, so the next
                        // showDialog builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_INFO_DIALOG);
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
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {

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

        // The refresh item stays only for expandable playlists. Keeping a reference lets
        // showRefreshAction expand it, and a progress request made before the menu existed is
        // applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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
     * Cancels a running info lookup and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                consumed = false;
                break;

            // With an active player, the message is listening_to with the now-playing text (unless
            // that text equals the no_track string), followed by the uri when the item has one.
            // Otherwise it describes the playlist's current track. If the message is still empty,
            // it names the station.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isActive()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, stationNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                consumed = true;
                break;
            }

            // The shuffle items return false, so the superclass also receives them after the mode
            // has changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;

            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position is saved on each pause, and restoreListScroll reads it back.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_INFO_DIALOG:

                // Fills five sections in turn: title, artist, album, year and server info. A
                // section and its heading and divider show only when the field is non-empty, and a
                // missing title shows the track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // The restored scroll offset is applied in a posted runnable, so it
                            // takes effect after the description has been laid out.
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

            case PROGRESS_INFO_DIALOG: {

                // When the progress dialog is prepared again after recreation, the pendingTrack
                // restored in onCreate starts the lookup again.
                final AudioItem track = pendingTrack;

                if (track != null) {

                    if (track.type.isLiveStream()) {

                        // A live stream gets a stream-info lookup unless its uri equals
                        // lastBadHtml. In that case empty info is shown at once.
                        if (isNewBadHtml(track.uri)) {

                            pendingTrack = track;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoListener(this, track));
                            pendingTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingTrack = track;
                    InfoCallback fileCallback = new ShowTrackInfoCallback(this, track);

                    if (track.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(fileCallback);
                        pendingTask = task;
                        try {
                            String filename = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty. Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the lookup state is cleared and a
                            // reset runnable is posted instead of leaving the progress dialog
                            // waiting.
                            pendingTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ResetTrackInfoRunnable(this, track));
                            }
                        }
                    } else {

                        FileInfoTask task = new FileInfoTask(fileCallback);
                        pendingTask = task;
                        task.execute(track.uri);
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request codes are the ringtone types 1 to 3 set by setAsSound. A grant starts
        // SetRingtoneService for pendingTrackIndex with the matching RingtoneManager type. The
        // pending values are cleared on every path, including the codes passed to the superclass.
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = NO_INT;
        pendingTrackIndex = NO_INT;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists refresh on restart. An EXPANDED status triggers a fresh
        // expansion, and SAVED triggers a load with the one-day maximum age.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio173896_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instate) {
        super.onRestoreInstanceState(instate);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change, and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // pendingTrack is stored only while a lookup runs. Its presence on restore marks the info
        // dialog as being restored.
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if (contentView != null) {
                trackInfoScrollY = contentView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        // serviceStarted blocks a second bind while one is pending. onStop resets both flags, so
        // every start after a stop binds again with the START action and player type 3.
        if (!serviceBound && !serviceStarted) {

            serviceStarted = true;

            Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            // All three receivers listen through LocalBroadcastManager, so they see only
            // broadcasts sent inside this app.
            IntentFilter audioFilter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter playlistFilter = new IntentFilter(
                    "com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the title, time and buttons up to date with a player that may have moved on while
        // the activity was stopped.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Saves only expandable playlists, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Radio173896_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds and resets both flags, so onStart binds again and the receivers are not left
        // registered while stopped.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops the cached views so they are looked up again after the next start. A null title
        // view also lets updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // A NO_INT background leaves the controls bar unchanged. The text color always goes to
        // applyThemeColor, where NO_INT means "take it from the theme".
        if (backgroundColor != NO_INT) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, so it compares the service's
                // playlist with the old one. True when the service has no playlist or the same
                // one.
                boolean playOnLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist newPlaylist = Radio173896_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // The loaded playlist takes the stored shuffle mode and repeat OFF, is aligned
                    // with the service, shown and saved again, and goes to the service when
                    // playOnLoaded is true. If the service is paused on it, the time starts
                    // blinking.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (playOnLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist loaded, the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();

            } else if ("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Follows the same steps as the load case apart from the save, since
                // expandPlaylist already asks the service to save after expanding. The progress
                // action is hidden even when no playlist came back.
                boolean playOnLoaded = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist newPlaylist = Radio173896_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playOnLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if ("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.ixlevan.lisbonradios.Radio173896.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING stops the progress. PlaylistStatus.valueOf throws
                // IllegalArgumentException for an unknown status name.
                String statusName = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist, so
            // another playlist's playback cannot change this screen.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);

                // Preparing resets the time to 0:00 and shows the pause button. Stopped resets
                // progress and clears the title unless it is the no_track text. Playing refreshes
                // and starts progress ticks. Paused starts the blinking. The rows are redrawn
                // after any state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes the no_track string. Non-empty text is blanked if the player
                // is stopped and the title is not the no_track text, so a stopped player does not
                // show a stale track name.
                String text = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Errors replace the title, and statusText records the message for saving.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground dereferences activity, so this field has to be set before execute. The
         * task reads the activity's playlist and services from the background thread.
         */
        Radio173896 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean synced = false;

            // Nothing happens without a playlist and a cache service. With a player bound, both
            // file state and play state are reconciled. Without one, only the cached flag and the
            // file on disk are.
            if (currentPlaylist != null && activity.cacheService != null) {

                boolean cacheAvailable = NetworkUtils.isStorageReady();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {

                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);

                        if (activity.cacheService.isTracked(uri)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A cached flag is cleared if storage is not ready or the file is
                            // gone. A DOWNLOADED item without the flag gets the flag when the file
                            // exists and otherwise drops to NONE. Example: DOWNLOADED, unflagged,
                            // file present gives setItemFlag true and synced true.
                            if (cacheItem.cached) {
                                if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    synced = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With downloads allowed, a QUEUED downloadable non-stream item is
                            // requested again. A PLAYING or STREAMING state left on anything but
                            // the current track of the playing playlist becomes STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                synced = true;
                            }
                        }

                        // The current track's cache state follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (playingPlaylist && isCurrentTrack) {

                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemState(uri, activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                synced = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                synced = true;
                            }
                        }
                    }
                } else {

                    int count = activity.playlist.size();

                    // Without a player, only the cached flag and the presence of the file on disk
                    // are reconciled. Items that already agree are skipped with continue.
                    for (int index = 0; index < count && !isCancelled(); index++) {

                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.cacheService.isTracked(uri)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            synced = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return synced;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // The rows are redrawn only when something changed and the task was not cancelled.
            Boolean synced = (Boolean) result;
            if (!isCancelled() && synced && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
