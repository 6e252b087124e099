/*
 * Runs a screen that lists a radio playlist and drives playback through a bound AudioService,
 * while an optional AudioCacheService tracks per-item cache and download state. The playlist is
 * either built straight from resource arrays or obtained from Radio173875_PlaylistManager, which
 * loads, expands and saves it in the background and replies with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a list refresh and a hand-over to the
 * service. Playback broadcasts reach AudioServiceReceiver, which updates the title, the time text,
 * the play and pause buttons and the pause blink, while progressUpdater polls the position once a
 * second during playback. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters. The list's context menu leads to track info dialogs, to
 * setting a track as a phone sound after a two-step permission flow, to sharing, and to cache
 * actions.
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

/**
 * The activity is its own click handler for the control buttons, and refreshList passes it as both
 * the item click listener and the context menu listener of the PlaylistAdapter.
 */
public class Radio173875 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //////////////////////////////////////////////////////////////////////////
    // private types
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist, services and views the task reads; it must be assigned
         * before execute, because doInBackground dereferences it on its first line.
         */
        Radio173875 radio;
        //////////////////////////////////////////////////////////////////////////
        // AsyncTask methods
        @Override
        protected final Boolean doInBackground(Void... params) {
            final Playlist playlist = radio.playlist;
            // With no playlist or no bound cache service there is nothing to reconcile, so the
            // task reports no change.
            if ((playlist == null) || (radio.audioCacheService == null)) {
                if (radio.playlist != null) {
                    final AudioCacheService acs = radio.audioCacheService;
                }
                return false;
            }
            // Both settings are read once, so every item in this pass is judged against the same
            // storage and download conditions.
            final boolean cacheIsEnabled = NetworkUtils.isStorageReady();
            final boolean queueRequestsAreEnabled = NetworkUtils.isDownloadAllowed();
            boolean updated = false;
            if (radio.audioService != null) {
                // The current item is taken from the service only when the service is on this same
                // playlist; otherwise AudioItem.empty() is the item every row is compared against.
                // The later checks also test playlistIsCurrent, so rows of a foreign playlist
                // never count as current.
                final boolean playlistIsCurrent = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                final AudioItem currentItem = (playlistIsCurrent) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                final int count = radio.playlist.size();
                // The loop stops as soon as the task is cancelled. A partial result is then
                // returned, but onPostExecute ignores it because of the cancelled check.
                for (int i = 0; (i < count) && !isCancelled(); ++i) {
                    final AudioItem item = radio.playlist.getItem(i);
                    if (item == null) { continue; }
                    final String url = item.uri;
                    final boolean isCurrent = item.isSameAs(currentItem);
                    // Only URLs the cache service tracks have a CacheItem; untracked items skip
                    // the file checks but still reach the playback state step below when they are
                    // current.
                    if (radio.audioCacheService.isTracked(url)) { // ref item, check file
                        final CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                        // An item flagged as cached loses the flag when caching is off or its file
                        // is gone. For example, cacheIsEnabled true but no file at
                        // getItemPath(fileName) clears the flag and marks the pass as updated.
                        if (cacheItem.cached) {
                            if (!cacheIsEnabled || !radio.isCachedFile(cacheItem.fileName)) {
                                radio.audioCacheService.setItemFlag(url, false);
                                updated = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheIsEnabled && radio.isCachedFile(cacheItem.fileName)) {
                                radio.audioCacheService.setItemFlag(url, true);
                            }
                            else {
                                // no cached file, need requeue
                                radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                        // check for change in request
                        final CacheItem.CacheState state = cacheItem.state;
                        // A QUEUED item is re-requested only while downloads are allowed, and
                        // never for a live stream or an item that cannot be downloaded.
                        if (queueRequestsAreEnabled && (state == CacheItem.CacheState.QUEUED)) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                radio.audioCacheService.requestDownload(item.uri);
                            }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                            // A PLAYING or STREAMING record on any item other than the service's
                            // current item of this playlist is set to STOPPED, so at most the
                            // current row can show an active state.
                            if (!playlistIsCurrent || !isCurrent) {
                                radio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }
                    // The steps below run only for the item the service is on, and only when the
                    // service is on this playlist.
                    if (!playlistIsCurrent || !isCurrent) { continue; }
                    // audio service is active on current item
                    final CacheItem.CacheState state;
                    // The stored state mirrors the service: playing becomes STREAMING or PLAYING
                    // depending on isStreaming, and paused becomes PAUSED. Any other service state
                    // leaves the record as it is and skips the update.
                    if (radio.audioService.isPlaying()) {
                        state = (radio.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                    }
                    else if (radio.audioService.isPaused()) {
                        state = CacheItem.CacheState.PAUSED;
                    }
                    else { continue; }
                    radio.audioCacheService.setItemState(url, state);
                    updated = true;
                }
            }
            else {
                // Without a bound audio service only the file reconciliation runs, with the same
                // rules as above, and no playback states are touched.
                final int count = radio.playlist.size();
                for (int i = 0; (i < count) && !isCancelled(); ++i) {
                    final AudioItem item = radio.playlist.getItem(i);
                    if (item == null) { continue; }
                    final String url = item.uri;
                    if (radio.audioCacheService.isTracked(url)) { // ref item, check file
                        final CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            if (!cacheIsEnabled || !radio.isCachedFile(cacheItem.fileName)) {
                                radio.audioCacheService.setItemFlag(url, false);
                                updated = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheIsEnabled && radio.isCachedFile(cacheItem.fileName)) {
                                radio.audioCacheService.setItemFlag(url, true);
                            }
                            else {
                                // no cached file, need requeue
                                radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            }
            return updated;
        }

        /**
         * Runs on the UI thread. The whole list is redrawn only when the pass was not cancelled
         * and reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if (isCancelled() || !updated) { return; }
            // update views
            if (radio.recyclerView != null) {
                final RecyclerView.Adapter rva = radio.recyclerView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Receives the local playback broadcasts that onStart registers it for and maps them onto the
     * control bar, the time text and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // This guard comes before the action check, so every action, errors included, is
            // dropped while the service is unbound or playing a different playlist.
            if (!isPlayingCurrentPlaylist()) { return; }
            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                // A broadcast letting us know about state
                final String stateString = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold an exact PlaybackState name; a missing or
                // unknown name throws.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button, ends any pause blink and resets the time
                    // to zero before playback reports positions.
                    case Preparing:
                        if (audioService != null) {
                            // set track title
                            Radio173875.this.setTrackTitle(Radio173875.this.audioService.getNowPlayingText());
                        }
                        // set the Play Pause buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // clear out any current playtime
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and shows the play button. The title is blanked
                    // unless it is the no-track text, so that message stays visible.
                    case Stopped:
                        // clear out any current playtime
                        resetProgress();
                        // set the Play Pause buttons
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            Radio173875.this.setTrackTitle("");
                        }
                        break;
                    // syncPlaybackUi also restarts the once-a-second progressUpdater when the
                    // service reports it is playing.
                    case Playing:
                        syncPlaybackUi();
                        // set the Play Pause buttons
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the frozen time.
                    case Paused:
                        // set the Play Pause buttons
                        updatePlayPauseButtons(false);
                        // set the time blink
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After every state change the rows are redrawn so that their play state matches
                // the service. This relies on recyclerView having been set in onCreate.
                final RecyclerView.Adapter rva = recyclerView.getAdapter();
                if (rva != null) {
                    rva.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is found lazily by resetProgress and cleared in onStop, so it can
                // be null here; the time text is updated in both cases. A missing extra reads as
                // position 0.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    Radio173875.this.seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track text. If the service has already stopped and
                // the bar shows a real title, the bar is blanked instead: a stopped service with
                // status "Song A" gets "", while a status equal to the no-track text keeps the
                // incoming title.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    // Have track info but playing has stopped.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            }
            else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                // An error broadcast
                final String errorMessage = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                // Error broadcasts replace the title with their message; a broadcast without a
                // message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // the ringtone was set
            }
            else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action)) {
                // An error broadcast
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the replies of Radio173875_PlaylistManager. A loaded or expanded playlist is read
     * from the manager's shared current playlist rather than from the intent; a
     * PLAYLIST_NOT_LOADED reply falls back to expandPlaylist, whose outcome arrives later as
     * PLAYLIST_EXPANDED or ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // autoplay is computed before this.playlist is replaced, so it compares against the
            // previous playlist: it is true when the service has no playlist or is playing the
            // same one.
            if ("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A broadcast letting us know that a playlist has been loaded
                final boolean autoplay = ((audioService != null)
                    && ((audioService.getPlaylist() == null)
                    || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is reset to OFF on every load. Shuffle comes from getPlaylistMode, which
                // still sees the previous playlist at this point, so the user's shuffle choice
                // carries over.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null playlist from the manager leaves the screen untouched.
                final Playlist loadedPlaylist = Radio173875_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist == null) {
                    return;
                }
                // The new playlist replaces the field first, because adjustServicePlaylist,
                // refreshList and savePlaylist all read it.
                Radio173875.this.playlist = loadedPlaylist;
                Radio173875.this.playlist.repeatMode = repeatMode;
                Radio173875.this.playlist.shuffleMode = shuffleMode;
                // adjust current track if necessary
                adjustServicePlaylist(Radio173875.this.playlist);
                // refreshList may consume a pending autoplay; savePlaylist then writes the loaded
                // playlist straight back through the manager.
                refreshList();
                savePlaylist();
                // When the service was free or on this playlist it is given the new instance
                // again, together with the same player type value the activity sends in its
                // PLAYER_TYPE extras.
                if (autoplay) {
                    audioService.setPlaylist(Radio173875.this.playlist);
                    audioService.playerType = 3;
                }
                // Brings the controls in line with the service and resumes the blink if playback
                // is paused on this playlist.
                syncPlaybackUi();
                if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    startBlinking();
                }
            }
            else if ("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A broadcast letting us know that the playlist could not be loaded
                expandPlaylist();
            }
            else if ("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded works like loaded, except that it does not save, because expandPlaylist
                // already asked the manager to save after expanding. The refresh progress is
                // hidden even when no playlist came back.
                final boolean autoplay = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist expandedPlaylist = Radio173875_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio173875.this.playlist = expandedPlaylist;
                    Radio173875.this.playlist.repeatMode = repeatMode;
                    Radio173875.this.playlist.shuffleMode = shuffleMode;
                    // adjust current track if necessary
                    adjustServicePlaylist(Radio173875.this.playlist);
                    refreshList();
                    if (autoplay) {
                        audioService.setPlaylist(Radio173875.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh progress started by expandPlaylist.
                hideRefreshAction();
            }
            else if ("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // A broadcast letting us know that a playlist has been saved
            }
            else if ("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error broadcast
                final String statusString = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                // Only the ERROR_EXPANDING status changes the screen, by hiding the refresh
                // progress. valueOf throws on a status name the enum does not contain.
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
    //////////////////////////////////////////////////////////////////////////
    // private static data
    private static AndromoActivity.AndromoHelper sharedHelper = new AndromoActivity.AndromoHelper();
    //////////////////////////////////////////////////////////////////////////
    // private data
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved across recreation and reapplied when the
     * description section is shown.
     */
    int trackInfoScrollY;
    /**
     * These text fields are filled by setTrackInfo, rendered by onPrepareDialog for dialog 2 and
     * saved in the instance state so that a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), consumed by
     * onPrepareDialog, cleared by showTrackInfo or a cancel, and saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL of a stream whose metadata fetch is to be skipped; isNewHtml compares against it and it
     * survives recreation. Being volatile, a write to it is visible to other threads without
     * locking.
     */
    volatile String lastBadHtml;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle. It is kept even when the view is missing, is saved in
     * the instance state and is compared with the no-track text to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Control bar background colour taken from the toolbar swatch.
     */
    private int toolbarColor;
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Set from the binder on connect and cleared in onDestroy; nearly every playback path checks
     * it for null first.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. Cache actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheConnectionRef;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshItem;
    /**
     * serviceBinding stops onStart from binding twice while a bind is in flight; serviceBound is
     * set on connect. onStop resets both only when the service is bound.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * None of these flags is reassigned in this class, so with these values the context menu
     * offers track info and share but none of the three sound entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * True when the track resources describe a playlist that must be expanded through the manager;
     * it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * permissionRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * permissionRequestType the playlist index. -1 in both means no request is pending, and every
     * outcome resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    private boolean resumed;
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One-time autoplay requests from the launch intent. Whichever of refreshList or
     * onServiceConnected first has both a playlist and a service consumes them; autoPlayTrack is a
     * track index, with -1 meaning none.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog should be filled; set just before showDialog(2) and cleared
     * by its OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Created during field initialisation of the activity, so posted runnables run on the main
     * thread; showTrackInfo relies on this to touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility the next blink tick applies to the time text.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Cache reconciliation task; it is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int displayRotation = -1;
    /**
     * -1 means unset. onCreate fills it from StationNames.getDefaultId, and the share fallback
     * text passes it to StationNames.getName.
     */
    int accentColor = -1;
    /**
     * Records that the refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is known.
     */
    private boolean progressWhenReady;

    /**
     * Connection to AudioService, bound in onStart and, when needed, in playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's reference; the checks below allow it to
            // be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is synced first, so the buttons and time reflect the service before the
            // playlist is reconciled.
            syncPlaybackUi();
            if ((audioService != null) && isPlayingCurrentPlaylist()
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            // Reconciles playlists. If the service already holds a non-empty copy of the same
            // playlist, the activity adopts the service's instance so both share one object and
            // its current index, and the adapter is switched to it. If the service's playlist is
            // empty or missing, the activity's playlist is handed over. A non-empty different
            // playlist is left with the service.
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // the service is already using this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                }
                // Autoplay may only start playback when the service is stopped, or paused on
                // another playlist. A service paused on this same playlist gives false, so
                // reopening the screen does not restart it.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A specific track from the launch intent wins over the generic start from track
                // 0; both requests are cleared so refreshList will not replay them.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On every connect the service is first switched to
     * audio_cache.dat and then given Radio173875_cache.dat to merge, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio173875_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the connection state is dropped here; audioCacheService itself keeps its last
            // value.
            cacheBound = false;
            cacheConnectionRef = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each tick applies timeBlinkVisible and then flips it. Starting from false, the
                // first tick hides the time and the second shows it again.
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 is shown as 0:00, and the seek bar is given the same -1.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The updater reschedules itself only while the service is playing, so the
                    // chain ends on its own at pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted
                // through timeCurrentView.
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////
    // superclass overrides

    @Override
    protected void setContentView() {
        // The base layout; the control bar is inflated into its stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173875_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is decided by the shared static helper, using
        // the "material" setting.
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load places the banner in the same content layout that onCreate fills.
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary colour of -1 means the swatch has none, and the control bar keeps its
        // background. The secondary colour goes to applyToolbarColor, where -1 selects the theme
        // colour instead.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout music_panel = (LinearLayout) findViewById(R.id.music_controls);
            if (music_panel != null) {
                music_panel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(secondaryColor);
    }
    ////////////////////////////////////////////////////////////
    // superclass methods
    ////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in order: it inflates the controls, wires the buttons and the list,
        // restores saved state, reads the launch extras, then gets the playlist directly or
        // through the manager. It finally loads the ad, records the display rotation and tints the
        // controls.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173875_activity_title);
        // set up the audio controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated root keeps the id from radio_controls. If
        // inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // set up buttons
        if (playButton == null) {
            // Buttons are looked up after the stub is inflated, so views from the controls layout
            // can be found.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Listener for button to start playback
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Listener for button <pause> playback
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            // Listener for button to <stop> playback
            stopButton.setOnClickListener(this);
        }

        // set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set Requirements
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the accent as not yet chosen.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultId(this);
        }

        boolean gettingInfo = false;
        // These keys must match the ones onSaveInstanceState writes.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info fetch was under way when the activity was
            // destroyed.
            gettingInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent launchIntent = getIntent();
        boolean fromNotification = false;
        if (launchIntent != null) {
            // The autoplay track is honoured only on a fresh launch; after recreation it is -1, so
            // a rotation never restarts playback.
            autoPlayTrack = (savedInstanceState == null) ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Starting from the first track is armed only on a fresh launch that did not come from the
        // notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
        // load the playlist
        if (!Radio173875_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle here. An expandable playlist is loaded from its JSON with a
            // maximum age of 86400000 ms, which is 24 × 60 × 60 × 1000, one day; 0 is passed
            // instead while the track info dialog is showing or being fetched. The result arrives
            // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173875_track_types, R.array.Radio173875_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((!showingTrackInfo && !gettingInfo) ? 86400000L : 0L);
            }
            else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173875/radio_playlist_5";
                final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio173875_track_files, R.array.Radio173875_track_titles, R.array.Radio173875_track_descriptions, R.array.Radio173875_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy no new request is sent, and its reply arrives through the
            // receiver that onStart registers. The expandable flag is recomputed only on a fresh
            // launch; after recreation the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173875_track_types, R.array.Radio173875_track_files);
                needRefresh = playlistExpandable;
            }
            // Only expansion shows the refresh progress; loading does not.
            if (Radio173875_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume Keys Should Control the Media Volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show the ad if we should
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Banner ad in the content layout.
        AdManager.loadBanner(this, adLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        // The rotation is stored only when a default display is available.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the icon colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the sound kinds that requestWriteAndSave used as permission request
        // codes, and the stored index names the track. An empty result array, as when the prompt
        // is dismissed, counts as a denial.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // allowed
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // allowed
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // allowed
                    setAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every outcome, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 returns from the system write-settings screen. If access is now granted, the
        // stored request continues into the storage permission step; otherwise it is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionRequestType != -1)) {
                        requestWriteAndSave(permissionRequestCode, permissionRequestType);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. If the manager's status is EXPANDED
        // the playlist is expanded again; if it is SAVED, the saved file is loaded with the
        // one-day maximum age. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            final PlaylistStatus status = Radio173875_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position and the playback position are stored each time the activity
        // leaves the foreground.
        savePosition();
        resumed = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when it exists; onCreate treats its absence as no fetch
        // in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // stored value from the last time is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View tracInfoContainer = trackInfoView.findViewById(R.id.scrollview);
            if (tracInfoContainer != null) {
                trackInfoScrollY = tracInfoContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the pending item and the service reference before
        // the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        // The player type is read from preferences on each start.
        super.onStart();
        // establish the current play mode
        playMode = PodcastPreferences.getPlayerType(this);
        // reconnect to the AudioService
        if (!serviceBound && !serviceBinding) {
            // The START action and the player type extra go with the bind; BIND_AUTO_CREATE
            // creates the service if it is not running yet. onServiceConnected completes the
            // setup.
            serviceBinding = true;
            Intent playerIntent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null,
                Radio173875.this, AudioService.class);
            playerIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered at most once per start, because onStop
        // unregisters it and sets it to null.
        if (audioReceiver == null) {
            // create the service indicator broadcast receiver
            final IntentFilter serviceFilter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // create the ringtone indicator broadcast receiver
            final IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // create the PlaylistManager broadcast receiver
            IntentFilter playlistFilter = new IntentFilter("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // This does nothing until the service is connected; onServiceConnected syncs again.
        syncPlaybackUi();
    }


    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when expandable and when the manager is not already saving or
        // expanding it.
        if (playlistExpandable && !Radio173875_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the cache task keeps it from touching the views once the activity is stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens only after a completed bind, and both flags are reset so onStart binds
        // again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Dropping these views forces fresh lookups; syncPlaybackUi reloads the title only while
        // trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog can fill it;
        // both of its exits clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
        // whose cancel aborts the fetch.
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                // Cancelling removes dialog 3 entirely, so the next showDialog(3) creates a fresh
                // one. The cleanup runs only while a fetch task exists.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if ((infoTask != null)) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is refilled from the trackInfo fields every time it is shown. For dialog 3,
        // preparing is what starts the info fetch for pendingItem.
        switch (dialogId) {
            case 2:
                // Filling happens only while showingTrackInfo is set, which showTrackInfo ensures
                // before calling showDialog(2).
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title shows the no-title text instead.
                        text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, rule and text when its value is non-empty and hides all three
                    // otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Only the description section restores the saved scroll offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted, so it runs after the dialog has been laid
                                // out and the content height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Without a pending item, for example when the dialog is recreated with nothing to
                // fetch, a handler runnable takes over instead.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // For a live stream, metadata is fetched unless its URL matches lastBadHtml;
                    // in that case the dialog opens at once with empty info.
                    if (item.type.isLiveStream()) {
                        // try to get metadata info
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            // The listener gets both the activity and the item, so the result can
                            // be shown through showTrackInfo.
                            final StreamInfoTask.TrackListener listener = new Radio173875StreamInfoListener(this, item);

                            final StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Other items have their tags read either from a bundled asset or from a
                        // file at the item URI.
                        pendingItem = item;
                        final InfoCallback listener = new Radio173875TagInfoCallback(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String assetPath = item.uri;
                                // Assets live under the playlist folder when one is set: folder
                                // "radio" with URI "a.mp3" opens "radio/a.mp3".
                                final String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                final AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException e) {
                                // Clearing the task and the item means the progress dialog's
                                // cancel handler finds nothing left to cancel.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                // Posted so the info dialog opens after onPrepareDialog returns
                                // and the progress dialog has been shown.
                                if (handler != null) {
                                    handler.post(new Radio173875AssetInfoFailedRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset items are read by file path from the item URI.
                            final FileInfoTask fileTask = new FileInfoTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler == null) {
                        return;
                    }
                    handler.post(new Radio173875NoTrackInfoRunnable(this));
                }
                // Dialog ids other than 2 and 3 need no preparation here.
                return;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // implement interface PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) { return; }
        playTrack(position);
        final String theEvent = getEventName();
        final String theTitle = getActivityTitleForAnalytics();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // implement interface PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added by group id: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share. The item id carries the playlist position, which onContextItemSelected
        // reads back.
        if ((playlist == null) || !playlist.isValidIndex(position)) { return; }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone is offered only on devices with telephony.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // View.OnClickListener
    @Override
    public void onClick(View view) {
        // Each control is matched by view id; ids that match none of them are ignored.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play needs a bound service, so a tap before binding has no effect. The playlist is
            // handed over first, then the service is started with the playlist's current index, or
            // 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go through the service only when it is playing this playlist.
            // Otherwise only the local current index moves and the rows are redrawn, with no
            // playback started.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new
            // mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Item id -1 carries no playlist position and is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Group 6 stores the item before calling showDialog(3), because onPrepareDialog starts the
        // fetch from pendingItem.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                final AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set a sound. With write-settings access the flow goes straight to the
        // storage permission step; otherwise a dialog offers the system screen, whose result comes
        // back to onActivityResult with code 50.
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestWriteAndSave(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestWriteAndSave(2, itemId);
                    }
                    else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestWriteAndSave(3, itemId);
                    }
                    else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    // Share sends the item's now-playing text, or the station-name text when that
                    // text is empty; a missing item or playlist shows an error instead.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            final String shareText = nowPlayingText(selected);
                            final String theText = (shareText.length() == 0) ? getString(R.string.listening_to,
                                StationNames.getName(this, accentColor)) : shareText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, theText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // download and play
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Both pending intents get their own request code from RequestCodes.next,
                        // so they do not resolve to one shared pending intent.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = selected.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix, an optional title and a pending intent that reloads the playlist
                        // file, so playback can start once the download finishes.
                        final Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio173875_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio173875_PlaylistManager.createLoadIntent(this,
                            "Radio173875_playlist.json");
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent that carries
                            // the same autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    // Download only: live streams and items that cannot be downloaded are skipped;
                    // the request goes directly to a bound cache service or through a DOWNLOAD
                    // intent with autoplay off.
                    if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.requestDownload(selected.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    // Cancelling a download needs the cache service to be bound.
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the selected track.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pause and stop act only when the selected row is the current item of the
                    // playlist the service is playing.
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Group 18 resets progress. On the service's current item the player is reset and
                // its stored progress set to 0; on another item only the stored progress is
                // zeroed, and only when the cache service is bound. The rows are redrawn if either
                // happened.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete cached file
                if (playlist != null) {
                    final AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Deleting a cached file goes to the bound cache service or through a
                        // DELETE intent.
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCached(selected.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; each handled group reports the item as
                // consumed.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    // Activity overrides
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Playlist.ShuffleMode shuffleMode;
        final Playlist.RepeatMode repeatMode;
        boolean processed = false;
        // The share, repeat, current-track, refresh and stop items report themselves as handled;
        // the shuffle items do not.
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                final String theText;
                // While the service is active, the text is the listening-to line for its title,
                // unless the title is empty or the no-track text, followed by the item URI. A
                // title "Jazz" with URI U gives the listening-to line for "Jazz" plus " U".
                if ((audioService != null) && audioService.isActive()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else {
                    // Without an active service, the playlist's current item is described instead,
                    // if one is selected.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        shareText = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                // When nothing could be described, the text names the station for the accent
                // colour.
                theText = (shareText.length() == 0) ? getString(R.string.listening_to,
                    StationNames.getName(this, accentColor)) : shareText;
                Intent broadcastIntent = new Intent(Intent.ACTION_SEND);
                broadcastIntent.setType("text/plain");
                broadcastIntent.putExtra(Intent.EXTRA_TEXT, theText);
                startActivity(broadcastIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // Refresh stores the scroll position before expanding again, so the list can
                // return to it when the new playlist arrives.
                savePosition();
                expandPlaylist();
                final String event = getEventName();
                final String action = getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop item is consumed even when the service is not bound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            default:
                break;
        }
        return ((processed) || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareMenuShown is set, the share action is always shown in the toolbar with its
        // icon; otherwise it is removed.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // material design icon
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefresh is set; a progress requested before the
        // menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument variant finishes building the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    //////////////////////////////////////////////////////////////////////////
    // private methods

    private String nowPlayingText(AudioItem item) {
        // Builds the title, then any details in parentheses, then the URI. Title "Song", artist
        // "A" and year "1999" give "Song (A, 1999)"; only album "B" gives "Song (B)"; only a year
        // gives "Song (1999)". With a URL, " " and the URI follow. An empty title falls back to
        // the URI alone.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only when at least one detail is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.hasUrl() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else {
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // Every result, even an empty one, is wrapped in the listening-to string.
        return getString(R.string.listening_to, text);
    }

    private void requestWriteAndSave(int requestCode, int requestType) {
        // The pair is stored first, because the rationale dialog and the permission result both
        // complete the request from these fields.
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;
        // Without storage permission the flow either shows the rationale dialog or asks directly,
        // using the sound kind as request code; onRequestPermissionsResult then finishes the job.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio173875.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestType = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                        }
                    });
                return;
            }
            // The result arrives later in onRequestPermissionsResult, so the pending pair is kept.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With permission already granted, the track is set at once as the sound matching the
        // request code and the pending pair is cleared.
        switch (requestCode) {
            case 1:
                setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the playlist JSON if it is not older than the given age; the
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.action.LOAD", null, this,
            Radio173875_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173875_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch state is cleared at once, while the dialog work is posted to the main-thread
        // handler.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Order matters: the progress dialog is removed, the fields are filled, the scroll is
            // reset, and showingTrackInfo is set before showDialog(2) because onPrepareDialog only
            // fills the view while it is true.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is set on both the activity's and the service's playlist objects, which can
        // differ, and then stored under PLAYLIST_MODE with a synchronous commit.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // A message is toasted only when one is given; the options menu calls this with null.
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat goes to the service, the activity playlist and the REPEAT_MODE preference, in
        // that order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        final String shoutcastText;
        // Stream info fills the title and the status text; an empty or missing info leaves only
        // the item title and empty status text.
        if ((info != null) && (info != TrackInfo2.empty())) {
            final String lineSeparator = System.getProperty("line.separator");
            // A known song is appended two line separators below the item title, so "Station" and
            // "Tune" show as "Station", a blank line, then "Tune".
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // The status text has five lines: online or offline, current and unique listeners,
            // peak, maximum, and bitrate.
            shoutcastText = new StringBuilder()
                .append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so those sections stay hidden and only
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause only while playing this playlist, play
        // in every other case.
        final boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCachedFile(String path) {
        // The file name is resolved to a full path by the cache service. With the service unbound,
        // or an empty or null name, the result is false.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(audioCacheService.getItemPath(path)).exists();
    }

    private boolean isNewHtml(String url) {
        // A null URL is never new, so no fetch is started for it.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private void requestWriteSettings(int requestCode, int requestType) {
        // The pair is kept while the user visits the system screen and is resumed in
        // onActivityResult with code 50.
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens the system write-settings screen for this package.
                            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
            });
    }

    // keeps the service's current track when the loaded playlist replaces the one it plays
    private void adjustServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until both the service and a new playlist exist.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service is on a playlist other than the activity's current one, the new
                // playlist is handed over only if it is the same playlist; otherwise the method
                // returns without touching the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item. Otherwise that item is looked up in the new playlist, first as an item
                    // and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // track index unknown
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is not found leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before being handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored; a non-empty one replaces the text of the single reused
        // toast.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int color) {
        // With -1 the icon colour comes from the toolbar theme's text colour; if the theme
        // attribute does not resolve, the previous icon colour is kept.
        if (color == -1) {
            final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                toolbarIconColor = color;
            }
        }
        else {
            toolbarIconColor = color;
        }
        // The text colour starts equal to the icon colour and is replaced by the theme's secondary
        // colour when the theme resolves.
        toolbarTextColor = toolbarIconColor;
        final int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), toolbarIconColor);
        }
        // The play, pause and stop icons, the title and the time are all tinted with the icon
        // colour.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarIconColor);
        }
        final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarIconColor);
        }
        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsSound(int index, int soundType) {
        // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
        // telephony for ringtones. Each failure shows a toast naming the sound type and stops
        // there.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An invalid index is treated like a missing item.
        final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds work without telephony; ringtones do not.
        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service receives the item, the playlist folder and the RingtoneManager type; its
        // replies reach SetRingtoneReceiver.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and reused; a layout without it silently skips updates.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The index is set even when playback cannot start, so the list still moves its selection.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the index and the service reference
        // exists.
        if ((((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view reference makes syncPlaybackUi reload the title for the new track.
            trackTitleView = null;
            // If the connection had dropped, the play intent is also used to bind again, and
            // onServiceConnected performs the sync.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so saved state and the stop logic
        // still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getSoundTypeName(int soundType) {
        final int resId;
        // Only alarm, ringtone and notification have names; any other type throws
        // IllegalArgumentException.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The manager's current playlist is seeded with the path, modes and id from an expander
        // without resource tracks, and the intent passes the four resource array ids and the file
        // name. The answer arrives as PLAYLIST_EXPANDED or an ERROR with a status.
        final Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio173875_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173875/radio_playlist_5";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio173875_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173875_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173875_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173875_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173875_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173875_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
        // save again.
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshList() {
        // Before onCreate has found the list view there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with the activity as context and as both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173875));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The list scrolls back to the stored position on every refresh.
        restorePosition();
        if ((playlist != null) && (audioService != null)) {
            // Autoplay is consumed here once both playlist and service exist, with the same rule
            // as onServiceConnected: play only when the service is stopped, or paused on another
            // playlist.
            if (autoPlayTrack >= 0) {
                final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay the flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                final boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A shared preference file holds the shuffle and repeat choices.
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the activity playlist first, then from the service, and is
        // SEQUENTIAL when neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    void restorePosition() {
        // getPreferences is private to this activity. With no saved value the list scrolls to 0.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, as with an empty list or only partly
            // visible rows, becomes 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking() {
        // The time is forced visible, so a blink stopped mid-cycle cannot leave it hidden.
        if ((blinkTask != null) && (timeCurrentView != null)) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The gate for every playback update: the service is bound and playing this playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs explicit user access; earlier versions always
        // allow it.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        // The seek bar is found lazily here and reused by the receiver and the updater.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony being present.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        final boolean startWhenReady;
        // With the menu built, the refresh item's action view is expanded now; otherwise the
        // request is recorded for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    private void hideRefreshAction() {
        // Also clears any deferred request, so a later menu build does not show the progress.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        // Blinking stops again through stopBlinking when playback resumes or stops.
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    void syncPlaybackUi() {
        // Only a service playing this playlist updates the UI.
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                // The title comes from the service only while the view is not yet cached, after
                // onStop or playTrack cleared it, so broadcast titles are not overwritten on every
                // sync.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                // The once-a-second progress chain starts only while playing and when the time
                // view is known.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is published as the manager's current playlist before the SAVE intent is
        // sent, because the manager saves from that shared value.
        final Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173875.PlaylistManager.action.SAVE", null, this,
            Radio173875_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173875_playlist.json");
        Radio173875_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
