/*
 * Shows a radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a control bar holding play, pause and stop buttons, a track title and a
 * current-time display. The playlist is either built at once from string-array resources or, when
 * those resources mark it as expandable, loaded and expanded in the background by
 * Radio173877_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state, position, now-playing text and errors arrive through
 * AudioServiceReceiver, and the bound service and an optional AudioCacheService are also called
 * directly. onStart binds the service and registers the receivers; onStop saves the playlist,
 * unbinds and unregisters them, so service-driven UI updates only happen while the activity is
 * started. Context-menu actions cover track info dialogs, sharing, downloads, and setting a track
 * as ringtone, notification or alarm sound once the needed permissions are granted.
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
 * Radio173877 displays a list of radio stations from a playlist.
 */
public class Radio173877 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {
    //---------------------------------------------------------------------------------------------
    // Member variables
    //---------------------------------------------------------------------------------------------

    private static boolean enabled = true;

    /**
     * Shared by every instance of this screen; its only use here is isParentReachable.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    /**
     * -1 means not yet resolved; onCreate fills it from StationNames.getDefaultId, and the share
     * paths use it to get the station name when no other text is available.
     */
    int storedTheme = -1;

    /**
     * Set only in onServiceConnected and cleared in onStop and onServiceDisconnected; onStop
     * unbinds only while this is true.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop clears it; onStart binds only when both this and
     * serviceBound are false, so a bind that is still pending is not issued a second time.
     */
    private boolean serviceBinding = false;
    /**
     * Assigned in playerConnection.onServiceConnected and cleared in onDestroy; nearly every path
     * checks it for null because the connection arrives asynchronously after onStart.
     */
    private AudioService audioService;

    /**
     * The playlist shown in the list; replaced by the PlaylistManager broadcasts and, on service
     * connection, by the service's playlist when the two are the same playlist.
     */
    private Playlist playlist;
    /**
     * Assigned only by cacheConnection; while it is null, downloads and deletions fall back to
     * intents sent to AudioCacheService, and cancel and item-progress actions do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheApi unusedLoader;

    /**
     * Cancelled and dropped in onStop so no reconciliation pass outlives the started state.
     */
    private PlaylistArtLoadTask loadTask;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playlistMode = PlayerType.STREAM;

    /**
     * Control-bar views are looked up lazily with findViewById and null-checked, because the
     * control layout comes from a ViewStub and may lack some of them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists so it can be saved in
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Inflated content of dialog 2, kept so onPrepareDialog can fill it on each show and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown by the track info dialog; showTrackInfo fills these, onSaveInstanceState saves
     * them and onCreate restores them so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, restored by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being fetched; onPrepareDialog for dialog 3 reads it to start the fetch,
     * so it must be set before showDialog(3), and it is saved as "GettingTrackInfo" so a fetch in
     * progress counts as showing track info after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Background info task for pendingTrackItem; cancelled from the progress dialog's cancel
     * listener and from onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewBadHtml compares a stream uri with this value and a stream info fetch starts only when
     * they differ; it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is meant to be showing; set by showTrackInfo and cleared by the dialog's
     * OK button or cancel, and onCreate uses it to choose the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * The list view and its vertical layout manager, created in onCreate; saveListState and
     * restoreListScroll keep the first visible row across visits.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the resources describe a playlist that must be expanded by the background manager;
     * chooses the load path in onCreate, onRestart and onStop and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that did not come from a notification; consumed once, by
     * refreshPlaylistList or onServiceConnected, to start the first track.
     */
    private boolean autoPlayTrackOnStart;

    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu applies it once the item is found.
     */
    private boolean progressActionReady;

    /**
     * Found in onCreateOptionsMenu and set to null when the refresh action is not needed;
     * showRefreshItem and hideRefreshItem expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Background colour of the control bar, taken from the toolbar's muted swatch in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Colour used for the control icons and texts; starts as COLOR_WHITE_TRANS and is replaced by
     * applyToolbarColors from the theme or the vibrant swatch.
     */
    private int toolbarTextColor = COLOR_WHITE_TRANS;
    private int toolbarIconColor = COLOR_WHITE_TRANS;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    /**
     * Governs the share entry in the item context menu; showShareInBar below decides whether the
     * options-menu share item is pinned to the toolbar or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareInBar = true;

    /**
     * With these false, onCreateItemContextMenu adds no ringtone, notification or alarm entries
     * and onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Holds the request type (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
     * system screen is open; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, holds the playlist position chosen in the context menu while permissions
     * are requested; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Obtained in onCreate and used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Visibility of the current-time text for the next blink tick; each tick applies it and then
     * flips it, so the time alternates between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Makes the time text blink while paused; started on a Paused state, and stopped on Preparing,
     * Playing and Stopped, each of which then forces the text visible again.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view can be null before the controls are looked up, so a tick then changes
            // nothing, not even blinkState.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted by the info callbacks run
     * on the UI thread where dialogs may be shown and removed.
     */
    private final Handler uiHandler = new Handler();

    //---------------------------------------------------------------------------------------------
    // Overridden Methods
    //---------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     * @see AndromoActivity#isToolbarEnabled()
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Indicate that toolbar functionality, if any, must be handled by the subclass.
     * @see AndromoActivity#getHandleCustomWindowColor()
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     * @see AndromoActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps below need the content view, and localBroadcastManager must exist before
        // onStart registers the receivers.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Radio173877.this);

        setToolbarTitle(R.string.Radio173877_activity_title);

        // The control bar is supplied through a ViewStub, inflated here with the radio controls
        // layout; setInflatedId(View.NO_ID) leaves the inflated root with the id from its own
        // layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                // If inflation produced no view the stub is hidden, and the null-checked lookups
                // below simply find no buttons.
                stub.setVisibility(View.GONE);
            }
        }

        // Each button gets this activity as click listener; onClick tells them apart by view id.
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


        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so
        // notifyDataSetChanged calls do not relayout the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio173877.this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; a value already set is kept.
        if (storedTheme == -1) {
            storedTheme = StationNames.getDefaultId(Radio173877.this);
        }

        // True when the track info dialog was showing or a track info fetch was pending before
        // recreation; it only decides the playlist maximum age below.
        boolean showingTrackInfoState = false;
        if (savedInstanceState != null) {
            showingTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoState;
            // Restores the info dialog state, the status text and the menu flags saved by
            // onSaveInstanceState, under the same keys.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfoState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title so the control bar shows it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean autoPlayExtra = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra asks to start a given track, but only on a fresh creation;
            // after recreation the request has already been handled and -1 disables it.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoPlayExtra = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a fresh launch without the fromNotification extra gives true; the same launch
        // from a notification, or any recreation with saved state, gives false.
        autoPlayTrackOnStart = savedInstanceState == null && !autoPlayExtra;

        // When the manager is idle, this screen decides how to obtain the playlist; when it is
        // busy, its broadcasts will deliver the result.
        if (!Radio173877_PlaylistManager.isLoadingOrExpanding(Radio173877.this)) {
            playlistExpandable = Playlist.isExpandable(Radio173877.this, R.array.Radio173877_track_types, R.array.Radio173877_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a saved playlist younger than 86,400,000 ms (24 * 60 * 60 * 1000, one
                // day) is requested; while track info is showing or being fetched after
                // recreation, 0 is passed instead.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !showingTrackInfoState) {
                    maxAgeMillis = (24 * 60 * 60 * 1000);
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio173877.this);
                expander.path = "Radio173877/radio_playlist_7";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(Radio173877.this,
                        R.array.Radio173877_track_files,
                        R.array.Radio173877_track_titles,
                        R.array.Radio173877_track_descriptions,
                        R.array.Radio173877_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                // In onCreate playlist is still null and the service is usually not yet bound, so
                // getPlaylistMode normally yields SEQUENTIAL here.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as playlist id, and isSamePlaylist compares against
                // playlists built by the same path.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistList();
            }
        } else {
            // Only a fresh creation recomputes the flags; a recreated activity keeps the values
            // restored from its saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Radio173877.this, R.array.Radio173877_track_types, R.array.Radio173877_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows refresh progress now; the PLAYLIST_EXPANDED or ERROR
            // broadcast hides it.
            if (Radio173877_PlaylistManager.isExpanding(Radio173877.this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(Radio173877.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Make sure initial toolbar colors are applied
        applyToolbarColors(-1);
    }


    /**
     * {@inheritDoc}
     * @see AndromoActivity#setContentView()
     */
    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler, the contentAdLayout and
        // the track title and time views looked up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173877_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return Radio173877.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style name.
        return helper.isParentReachable(Radio173877.this, "material");
    }

    //---------------------------------------------------------------------------------------------
    // Classes
    //---------------------------------------------------------------------------------------------

    // Brings the cache state of every track in the playlist in line with the files on disk and
    // with the current playback state.
    final class PlaylistArtLoadTask extends AsyncTask<Object, Void, Boolean> {
        //-----------------------------------------------------------------------------------------
        // Member Variables
        //-----------------------------------------------------------------------------------------

        Radio173877 activity;

        //-----------------------------------------------------------------------------------------
        // AsyncTask Methods
        //-----------------------------------------------------------------------------------------

        /**
         * {@inheritDoc}
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            // Becomes true when any cache entry is changed; onPostExecute redraws the list only in
            // that case.
            boolean changed = false;
            // The activity field must be assigned before execute, since every branch dereferences
            // it; without both a playlist and a cache service nothing is reconciled.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // allowed says whether storage can be read, so cached flags are trusted only when
                // it is true; autoDownload decides whether queued items are started.
                boolean allowed = NetworkUtils.isStorageReady();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() stands in for
                    // the current item, so the per-item playback updates below apply only to the
                    // active playlist.
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked once per item, so the cancel(true) issued in onStop ends the
                        // loop at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Untracked uris have no cache entry and skip straight to the
                            // playback-state step below.
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // Example: an entry flagged cached whose file is gone, or whose
                                // storage is not ready, loses the flag; an entry in DOWNLOADED
                                // state without the flag gets it when the file exists and is reset
                                // to NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(allowed && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // state is read from the cacheItem fetched above, before any
                                // setItemState calls made in this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is handed to the cache service only when
                                // downloads are allowed and the item is downloadable and not a
                                // live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other service state
                            // keeps the entry unchanged.
                            if (playlistActive && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(key, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file presence is reconciled; playback states and
                    // queued downloads are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // The continue statements skip entries that need no change, so
                                // changed is set only after a flag or state update.
                                if (cacheItem.cached) {
                                    if (allowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowed && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Internal class that handles response to loading a playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        //-----------------------------------------------------------------------------------------
        // Overridden Methods
        //-----------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's replies to LOAD, EXPAND and SAVE requests and its errors, as
            // registered in onStart.
            final String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service holds no
                // playlist or holds the same playlist as the one shown, so a service playing
                // another playlist keeps it.
                boolean push = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode is called while the field still holds the old playlist, so the
                // user's shuffle choice carries over to the loaded one; repeat is always reset to
                // OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over its result through a static slot; a null result leaves
                // the current playlist in place.
                Playlist newPlaylist = Radio173877_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track onto the new playlist
                    // first, then the list is redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();

                    // The loaded playlist is written back through the manager's SAVE action.
                    savePlaylistToFile();

                    if (push) {
                        audioService.setPlaylist(playlist);
                        // playerType is set to 3, the same value this screen sends as the
                        // PLAYER_TYPE extra.
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service on this playlist restarts the blinking time display, which
                    // the UI refresh does not do by itself.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resources by expansion.
                expandPlaylist();
            } else if ("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for PLAYLIST_LOADED, but without saving here, since
                // expandPlaylist asks the manager to save after expanding.
                boolean push = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio173877_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();

                    if (push) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when no playlist was delivered.
                hideRefreshItem();
            } else if ("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING
                // changes the UI, by hiding refresh progress.
                String extra = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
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
        //-----------------------------------------------------------------------------------------
        // Overridden Methods
        //-----------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Internal class that handles response to playing an audio file
    public class AudioServiceReceiver extends BroadcastReceiver {
        //-----------------------------------------------------------------------------------------
        // Overridden Methods
        //-----------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the playback broadcasts registered in onStart; the service sends them for
            // whatever it plays.
            final String action = intent.getAction();

            // Broadcasts about a playlist other than the one shown are ignored, so playback
            // started from another screen does not change this UI.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must carry a PlaybackState name, because valueOf throws for null
                // or unknown names.
                String extra = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    // Preparing shows the new now-playing text and the pause button, stops
                    // blinking, and resets the seek bar and time to 0:00 before any position
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateNowPlayingUi also schedules progressUpdater, which advances the
                        // time display once per second while playing.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and makes the time text blink.
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up only here, so position updates reach it only
                        // after a Stopped state has been handled.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Example: with "Song A" as status the title is cleared to ""; when the
                        // status is already the no_track text it stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows draw their own playing state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is formatted by TimeFormatter for the time text and also set as
                    // the seek bar's progress.
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. While stopped, new text is blanked unless
                // the title is showing no_track or nothing was set; for example status "Song A"
                // and new text "Song B" give "".
                if (text == null || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title unchanged.
                String extra = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (extra != null) {
                    setTrackTitle(extra);
                }
            }
        }
    }

    // Internal class that receives notification of ringtone set
    public class SetRingtoneReceiver extends BroadcastReceiver {
        //-----------------------------------------------------------------------------------------
        // Overridden Methods
        //-----------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // OnClickListener Methods
    //---------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     * This allows this Activity to handle events on its own {@link android.view.View}s.
     * @param view {@link android.view.View} that was clicked
     */
    @Override
    public void onClick(View view) {
        // Handles the control-bar buttons and, through the same ids, any prev, next, shuffle and
        // repeat views wired to this listener.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // The service receives this playlist before the PLAY intent, so TRACK_INDEX refers to
            // it; the index is the playlist's current one, or 0 without a playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio173877.this, audioService.getClass());
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            // Pause and stop go to the service as intents carrying the action strings the service
            // itself reports.
            startService(new Intent(audioService.getPauseAction(), null, Radio173877.this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            startService(new Intent(audioService.getStopAction(), null, Radio173877.this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When this playlist is active the service moves to the previous track; otherwise only
            // the local current index moves and the list is redrawn, without starting playback.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, Radio173877.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio173877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, Radio173877.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio173877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including SHUFFLE, switches to SEQUENTIAL;
            // SEQUENTIAL switches to SHUFFLE.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
            // the current mode is taken as OFF, so the first tap selects ONE_TRACK.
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

    //---------------------------------------------------------------------------------------------
    // ItemClickListener Methods
    //---------------------------------------------------------------------------------------------

    @Override public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) {
            return;
        }

        playTrackAt(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    //---------------------------------------------------------------------------------------------
    // ContextMenuListener Interface Methods
    //---------------------------------------------------------------------------------------------

    @Override public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Item ids carry the playlist position and group ids the action: 6 track info, 1 ringtone
        // (only on devices with telephony), 2 notification, 3 alarm, 4 share;
        // onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(pos)) {
            return;
        }
        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            // Without an item only the generic header is set and the track info entry is left out.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony())
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Callback Methods
    //---------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     * Handles the result of a request for permission to write to external storage, made before
     * setting a ringtone (1), notification sound (2) or alarm sound (3).
     *
     * @param requestCode Code used to identify this request
     * @param permissions Array of permissions requested
     * @param grantResults Array of permissions results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 map to RingtoneManager types 1, 2 and 4 (TYPE_RINGTONE,
        // TYPE_NOTIFICATION, TYPE_ALARM); pendingRingtoneType supplies the playlist position. An
        // empty grantResults array, as when the request is interrupted, sets nothing.
        switch (requestCode) {
            case 1: // Set ringtone permissions
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 1);
                }
                break;
            case 2: // Set notification sound permissions
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 2);
                }
                break;
            case 3: // Set alarm sound permissions
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared after every result, including request codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     * Called when the write settings screen returns.
     * @param requestCode identifies the request that was sent
     * @param resultCode the result of the request
     * @param data the <code>Intent</code> that came back from the started activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
        // writing is now allowed the saved type and position continue to the storage permission
        // step, otherwise they are discarded.
        switch (requestCode) {
            case 50: // WRITE_SETTINGS_PERMISSION
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                        requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callback for context menu item click.
     *
     * @param item item that was clicked
     *
     * @return true if handled, or the superclass result otherwise
     *
     * @see android.app.Activity#onContextItemSelected(MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position chosen in onCreateItemContextMenu; -1 means the
        // item did not come from that menu.
        int selectedPos = item.getItemId();
        if (selectedPos == -1) {
            return super.onContextItemSelected(item);
        }

        int type = item.getGroupId();
        switch (type) {
            // Groups 1 to 3 first need permission to write system settings, then storage
            // permission; either path stores the type and position until the permission flow
            // finishes.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, selectedPos);
                    } else {
                        requestWriteSettingsPermission(1, selectedPos);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, selectedPos);
                    } else {
                        requestWriteSettingsPermission(2, selectedPos);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, selectedPos);
                    } else {
                        requestWriteSettingsPermission(3, selectedPos);
                    }
                }
                break;
            case 4:
                // The share text describes the selected track, falling back to the station name
                // when the description is empty; the ACTION_SEND intent is started directly.
                if (shareEnabled) {
                    Intent chooserIntent = null;
                    if (playlist != null) {
                        AudioItem file = playlist.getItem(selectedPos);
                        if (file != null) {
                            String text = describeNowPlaying(file);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(Radio173877.this, storedTheme));
                            }

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                            chooserIntent = intent;
                        } else {
                            Toast.makeText(Radio173877.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio173877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (chooserIntent != null) {
                        startActivity(chooserIntent);
                    }
                }
                break;

            // Track info menu
            case 6: {
                if (playlist != null) {
                    AudioItem file = playlist.getItem(selectedPos);
                    if (file != null) {
                        pendingTrackItem = file;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download-and-play: a PLAY intent for AudioService with the track index, playlist id,
            // manager prefix, title and a PendingIntent that reloads the saved playlist is wrapped
            // in a PendingIntent for the cache service to fire once the download completes. Each
            // PendingIntent takes its request code from RequestCodes.next().
            case 11: {
                if (playlist != null) {
                    AudioItem file = playlist.getItem(selectedPos);
                    if (file != null && file.isDownloadable() && !file.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = file.title;
                        Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, Radio173877.this, AudioService.class);
                        intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", selectedPos);
                        intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", current.id);
                        }
                        intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173877_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio173877_PlaylistManager.createLoadIntent(Radio173877.this, "Radio173877_playlist.json");
                        intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio173877.this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent action = PendingIntent.getService(Radio173877.this, requestCode, intent, 0);
                        if (action != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.download(file.uri, false, true, action);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", file.uri);
                                cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", action);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio173877.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download items on context menu
            case 12: {
                if (playlist != null) {
                    AudioItem file = playlist.getItem(selectedPos);
                    if (file != null) {
                        if (file.isDownloadable() && !file.type.isLiveStream()) {
                            Intent cacheIntent = null;
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", file.uri);
                                // Do not start playing when downloaded
                                cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                            } else {
                                audioCacheService.requestDownload(file.uri);
                            }
                            if (cacheIntent != null) {
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem file = playlist.getItem(selectedPos);
                    if (file != null) {
                        audioCacheService.cancelDownload(file.uri);
                    }
                }
                break;
            }

            // Play (track at index) from context menu
            case 14:
            // Groups 14 and 15 both play the selected position, like a list tap.
            case 15:
                playTrackAt(selectedPos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause audio from context menu
            case 16:
                // Pause applies only when the selected position is the service's current item of
                // this same playlist; any other selection is consumed without effect.
                if (audioService != null && playlist != null) {
                    boolean activeObjectFlag = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPos)) {
                        activeObjectFlag = true;
                    }
                    if (!activeObjectFlag) {
                        return true;
                    }
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, Radio173877.this, audioService.getClass()));
                }
                break;

            // Stop audio from context menu
            case 17:
                // Stop follows the same rule as pause: only the service's current item of this
                // playlist is stopped.
                if (audioService != null && playlist != null) {
                    boolean activeObjectFlag = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPos)) {
                        activeObjectFlag = true;
                    }
                    if (!activeObjectFlag) {
                        return true;
                    }
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, Radio173877.this, audioService.getClass()));
                }
                break;

            // Reset playback position to start of track
            case 18:
            {
                // For the active item the service is reset and its saved progress set to 0; for
                // any other item only the cache progress is zeroed, which needs the cache service.
                // The list is redrawn only when one of these happened.
                if (audioService != null && playlist != null) {
                    boolean activeObjectFlag = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedPos)) {
                        activeObjectFlag = true;
                    }
                    boolean handled = false;
                    if (activeObjectFlag) {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        audioService.reset();
                        handled = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(selectedPos), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            handled = true;
                            audioCacheService.setItemProgress(playlist.getItemKey(selectedPos), 0);
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete cached file
            case 19: {
                // The cached copy is deleted by the bound cache service or, without it, by a
                // DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem file = playlist.getItem(selectedPos);
                    if (file != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", file.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(file.uri);
                        }
                    }
                }
                break;
            }

            default:
                // Groups this screen does not use go to the superclass.
                return super.onContextItemSelected(item);
        }
        // Every handled group, including those whose preconditions failed, reports the selection
        // as consumed.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while info is
        // fetched; both are managed dialogs, so onPrepareDialog runs before each show.
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it later.
                trackInfoView = LayoutInflater.from(Radio173877.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio173877.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // reopened and the playlist loads with the normal maximum age
                                // after recreation.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(Radio173877.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // it is not restored; with no task running the dialog just closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is either pinned to the toolbar with the share icon or removed, according
        // to showShareInBar.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show/hide share option
        if (showShareInBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for playlists that can be re-expanded, and progress
        // requested earlier through showRefreshItem is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActionReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad layout, as onCreate does.
        AdManager.loadBanner(Radio173877.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * {@inheritDoc}
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and the pending item and service reference are dropped
        // before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Shuffle items leave handled false, so super.onOptionsItemSelected also runs for them;
        // repeat items count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // With an active service the text is built from its now-playing title, unless that
                // is the no_track string, plus the current item's uri when it has one; for example
                // title T and uri U give the listening_to text for T, a space, then U.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (text.length() > 0) {
                            text += ' ';
                        }
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(Radio173877.this, storedTheme));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(Radio173877.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by a fresh expansion.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                // Stop works only with a bound service but is reported as handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio173877.this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the list scroll position and playlist state each time the screen leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show of a managed dialog; dialog 2 is filled from the trackInfo fields
        // and dialog 3 starts the fetch for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is a heading, a separator line and a text; an empty or null value hides
            // all three, so the dialog shows only the fields present.
            if (showingTrackInfo && trackInfoView != null) {
                ScrollView scrollView;
                TextView textView;
                TextView view1;
                View view2;
                View view3;
                TextView view4;
                View view5;
                View view6;
                TextView view7;
                View view8;
                View view9;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String displayTitle;
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        displayTitle = trackInfoTitle;
                    } else {
                        displayTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(displayTitle);
                }

                view2 = trackInfoView.findViewById(R.id.artist_heading);
                view3 = trackInfoView.findViewById(R.id.artist_line);
                view1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setText(trackInfoArtist);
                        view1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                }

                view5 = trackInfoView.findViewById(R.id.album_heading);
                view6 = trackInfoView.findViewById(R.id.album_line);
                view4 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view5 != null) {
                        view5.setVisibility(View.VISIBLE);
                    }
                    if (view6 != null) {
                        view6.setVisibility(View.VISIBLE);
                    }
                    if (view4 != null) {
                        view4.setText(trackInfoAlbum);
                        view4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view5 != null) {
                        view5.setVisibility(View.GONE);
                    }
                    if (view6 != null) {
                        view6.setVisibility(View.GONE);
                    }
                    if (view4 != null) {
                        view4.setVisibility(View.GONE);
                    }
                }

                view8 = trackInfoView.findViewById(R.id.year_heading);
                view9 = trackInfoView.findViewById(R.id.year_line);
                view7 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view8 != null) {
                        view8.setVisibility(View.VISIBLE);
                    }
                    if (view9 != null) {
                        view9.setVisibility(View.VISIBLE);
                    }
                    if (view7 != null) {
                        view7.setText(trackInfoYear);
                        view7.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view8 != null) {
                        view8.setVisibility(View.GONE);
                    }
                    if (view9 != null) {
                        view9.setVisibility(View.GONE);
                    }
                    if (view7 != null) {
                        view7.setVisibility(View.GONE);
                    }
                }

                // The year variables are reused for the stream statistics section built by
                // showTrackInfo.
                view8 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view9 = trackInfoView.findViewById(R.id.shoutcast_line);
                view7 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view8 != null) {
                        view8.setVisibility(View.VISIBLE);
                    }
                    if (view9 != null) {
                        view9.setVisibility(View.VISIBLE);
                    }
                    if (view7 != null) {
                        view7.setText(trackInfoShoutcast);
                        view7.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view8 != null) {
                        view8.setVisibility(View.GONE);
                    }
                    if (view9 != null) {
                        view9.setVisibility(View.GONE);
                    }
                    if (view7 != null) {
                        view7.setVisibility(View.GONE);
                    }
                }

                view2 = trackInfoView.findViewById(R.id.description_heading);
                view3 = trackInfoView.findViewById(R.id.description_line);
                view1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setText(trackInfoDescription);
                        view1.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // before layout the ScrollView could not reach trackInfoScrollY.
                        scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sc = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    sc.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem file = pendingTrackItem;
            if (file != null) {
                // For live streams a stream info task runs only when the uri differs from
                // lastBadHtml; otherwise the dialog opens at once with TrackInfo2.empty(), showing
                // only the title and description.
                if (file.type.isLiveStream()) {
                    if (isNewBadHtml(file.uri)) {
                        pendingTrackItem = file;
                        StreamInfoTask task = new StreamInfoTask(new Radio173877StreamInfoListener(this, file));
                        pendingTask = task;
                        task.execute(new String[]{file.uri});
                    }
                    else {
                        showTrackInfo(file, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = file;
                    InfoCallback callback = new Radio173877TagInfoCallback(this, file);

                    // Assets are opened through the AssetManager, with the playlist folder as
                    // prefix; for example folder "music" and uri "a.mp3" open "music/a.mp3".
                    if (file.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String path = file.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch is abandoned, the pending
                            // state cleared and a failure runnable posted to the UI thread.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio173877AssetInfoFailedRunnable(this, file));
                            }
                        }
                        // Returning here keeps the asset path from also starting the file task
                        // below.
                        return;
                    }
                    // Any other non-live item is read as a file by its uri.
                    FileInfoTask task = new FileInfoTask(callback);
                    pendingTask = task;
                    task.execute(new String[]{file.uri});
                }
            } else {
                // With no pending item there is nothing to fetch, so a runnable reporting that no
                // info is available is posted.
                if (uiHandler != null) {
                    uiHandler.post(new Radio173877NoTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state an expandable playlist resumes where the manager
        // stopped: EXPANDED leads to a new expansion, SAVED to a load with a one-day maximum age;
        // other statuses need no action.
        super.onRestart();

        // Continue loading or expanding the playlist, depending on how far the manager got
        if (playlistExpandable) {
            AdManager.onRestart();

            final PlaylistStatus status = Radio173877_PlaylistManager.getStatus(Radio173877.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate; a missing value restores as null, false
        // or 0.
        super.onSaveInstanceState(outState);

        // Preserve track info async task parameters and info if showing
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and it restores as 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * {@inheritDoc}
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
        // The player type preference is read on every start, before the service is bound.
        super.onStart();

        playlistMode = PodcastPreferences.getPlayerType(Radio173877.this);

        // The bind intent carries the START action and PLAYER_TYPE 3; BIND_AUTO_CREATE creates the
        // service if needed, and the result arrives in playerConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, Radio173877.this, AudioService.class);
            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start; onStop unregisters it and sets the
        // field to null so the next onStart registers again.
        if (audioServiceReceiver == null) {
            IntentFilter showFilter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            showFilter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            showFilter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            showFilter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            showFilter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            showFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, showFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter trackFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            trackFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            trackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, trackFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // If the service is not connected yet this does nothing; onServiceConnected repeats it
        // once the connection is made.
        updateNowPlayingUi();
    }

    /**
     * {@inheritDoc}
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
        // Before the manager's SAVE starts, an expandable playlist is saved here only when the
        // manager is not already saving or expanding, so two writers never run at once.
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            if (!Radio173877_PlaylistManager.isSavingOrExpanding(Radio173877.this)) {
                savePlaylistToFile();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding happens only for a completed binding; both flags are then reset so onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove references to views that will become stale
        trackTitleView = null;
        // The title view and seek bar are dropped here and looked up again on next use.
        seekBar = null;

        // Refresh progress is collapsed; a later showRefreshItem call will expand it again.
        hideRefreshItem();
    }

    /**
     * {@inheritDoc}
     * Overridden to update the play-pause-stop UI when a new color swatch is applied to the toolbar.
     * @param mutedSwatchColor The color of the muted swatch applied to the toolbar
     * @param vibrantSwatchColor The color of the vibrant swatch
     */
    @Override
    protected void onToolbarSwatchReady(int mutedSwatchColor, int vibrantSwatchColor) {
        // -1 means no muted swatch was found, leaving the control bar background as it was.
        if (mutedSwatchColor != -1) {
            toolbarColor = mutedSwatchColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        // The vibrant swatch, or -1 when there is none, decides the icon and text colours.
        applyToolbarColors(vibrantSwatchColor);
    }

    /**
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
    }

    //---------------------------------------------------------------------------------------------
    // Private Methods
    //---------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // From Android M on, changing system sounds needs the write-settings permission granted in
        // system settings; earlier versions need no such grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio173877.this);
        }
        return true;
    }

    private String describeNowPlaying(AudioItem item) {
        // Builds "title (artist, album, year) uri" with empty parts left out; for example title
        // "Song", artist "A", no album, year "1999" and uri U give "Song (A, 1999) U".
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                String songInfo = title;
                if (haveArtist || haveAlbum || haveYear) {
                    songInfo += " (";
                    if (haveArtist) {
                        songInfo += artist;
                        if (haveAlbum) {
                            songInfo += ", " + album;
                        }
                        if (haveYear) {
                            songInfo += ", " + year;
                        }
                    } else if (haveAlbum) {
                        songInfo += album;
                        if (haveYear) {
                            songInfo += ", " + year;
                        }
                    } else if (haveYear) {
                        songInfo += year;
                    }
                    songInfo += ")";
                }
                if (item.hasUrl()) {
                    description = (songInfo.length() > 0 ? songInfo + " " : songInfo) + item.uri;
                } else {
                    description = songInfo;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the description is
        // empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * type is 1, 2 or 3 as in the context-menu groups and pos the playlist position; both are
     * stored so the asynchronous permission result can complete the request.
     */
    private void requestRingtonePermission(final int type, final int pos) {
        pendingPermissionRequest = type;
        pendingRingtoneType = pos;
        // Without storage permission the flow continues in onRequestPermissionsResult, using the
        // type as request code, either after a rationale dialog or at once.
        if (ContextCompat.checkSelfPermission(Radio173877.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio173877.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionRequest when OK
                                // is pressed, which still holds the type unless another request
                                // replaced it.
                                ActivityCompat.requestPermissions(Radio173877.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio173877.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }
        // With permission already granted the ringtone is set at once, mapping types 1, 2 and 3 to
        // RingtoneManager types 1, 2 and 4, and pending state is cleared.
        switch (type) {
            case 1:
                setRingtoneFromItem(pendingRingtoneType, 1);
                break;
            case 2:
                setRingtoneFromItem(pendingRingtoneType, 2);
                break;
            case 3:
                setRingtoneFromItem(pendingRingtoneType, 4);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks run in order (storage mounted, playlist present, valid position, not a live stream,
     * telephony for the phone ringtone) and each failure shows its own toast; on success
     * SetRingtoneService gets the item, playlist folder and ringtone type.
     */
    private void setRingtoneFromItem(int pos, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem file = null;
                if (playlist.isValidIndex(pos)) {
                    file = playlist.getItem(pos);
                }
                if (file != null) {
                    if (!file.type.isLiveStream()) {
                        // Only the phone ringtone (type 1) needs telephony; notification and alarm
                        // sounds are set on any device.
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(Radio173877.this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", file);
                            intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio173877.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio173877.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio173877.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio173877.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio173877.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String displayTitle) {
        // statusText is updated even when no title view exists, so the text can still be saved and
        // restored.
        statusText = displayTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(displayTitle);
        }
    }

    /**
     * -1 means no requested track; otherwise the index from the AutoPlayTrack extra, consumed by
     * refreshPlaylistList or onServiceConnected, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The current index is set first so the list highlights the track even when no service is
     * bound; the item is taken from the adapter at the same position.
     */
    private void playTrackAt(int pos) {
        if (playlist != null)
            playlist.setCurrentIndex(pos);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem file = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
        if (file != null && audioService != null) {
            // The service gets this playlist before the PLAY intent so TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio173877.this, audioService.getClass());
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", pos);
            startService(intent);
            // The title view is dropped so the next UI update looks it up and refreshes the title.
            trackTitleView = null;

            // Without a completed binding the PLAY intent is also used to bind, and the UI update
            // waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Resolves a ringtone type to its display name.
     * @param type The ringtone type as an integer
     * @return Ringtone type name
     * @throws IllegalArgumentException if the type is not ringtone, notification or alarm
     */
    private String ringtoneTypeName(int type) {
        // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names; any other type throws,
        // so callers must pass one of the three values produced by the permission paths.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Return the name of the event that occurred
     * @return The name of the event that occurred
     */
    private static String getEventName() {
        // Lowercases "Radio" and appends "_event", giving "radio_event".
        String eventName = "Radio";
        eventName = eventName.toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    //---------------------------------------------------------------------------------------------
    // Private Methods
    //---------------------------------------------------------------------------------------------

    private void expandPlaylist() {
        // Restart expanding playlist. This can take a long time, so show progress animation.
        Intent service = new Intent("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.action.EXPAND", null, Radio173877.this.getApplicationContext(), Radio173877_PlaylistManager.class);
        // Publishes a playlist built with the same path, id and modes as the one built in onCreate
        // to the manager's static slot, with no tracks added here, then asks the manager to expand
        // the resource arrays named in the extras and save the result to the playlist file.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173877/radio_playlist_7";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio173877_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173877_track_files);
        service.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173877_track_titles);
        service.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173877_track_descriptions);
        service.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173877_track_types);
        service.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173877_playlist.json");
        service.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and handles any pending autoplay.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_radio173877;
            recyclerView.setAdapter(new PlaylistAdapter(Radio173877.this, Radio173877.this, Radio173877.this, playlist, layoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                boolean pushFlag = false;
                // An explicit index wins over starting track 0. Example: index 2 with a stopped
                // service plays track 2; with the service paused on this same playlist nothing
                // starts. The index is cleared in both cases.
                if (autoPlayTrackIndex >= 0) {
                    pushFlag = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Playback starts only if the service is stopped, or is paused on a
                    // different playlist. Active playback of this playlist is not restarted.
                    if (audioService.isStopped() || (audioService.isPaused() && !pushFlag)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else {
                    // Not trying to autoplay if resuming after screen rotation, etc.
                    if (!autoPlayTrackOnStart) {
                        // Leaves autoPlayTrackOnStart as it is, so nothing starts here and no
                        // later attempt is made.
                        return;
                    }

                    pushFlag = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !pushFlag)) {
                        playTrackAt(0);
                    }
                }

                // Once a service is present the start request is used up, whether or not playback
                // started; without a service both requests wait for onServiceConnected.
                autoPlayTrackOnStart = false;
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED when the saved file is usable, or
     * PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Restore playlist from storage
        Intent service = new Intent("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.action.LOAD", null, Radio173877.this, Radio173877_PlaylistManager.class);
        service.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173877_playlist.json");
        service.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    private SharedPreferences getPlayerPreferences() {
        // Private preferences holding the PLAYLIST_MODE and REPEAT_MODE names written by
        // setShuffleMode and setRepeatMode.
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // mode starts null, so the block below always runs: the playlist's mode first, then the
        // service's, then SEQUENTIAL.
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

    void restoreListScroll() {
        // Reads the index written by saveListState, 0 when none has been saved yet.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    void saveListState() {
        if (layoutManager != null) {
            // Uses the first completely visible row; NO_POSITION, as for an empty list or a row
            // taller than the view, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's playback state name and current index are saved with the
                        // scroll position when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when the bound service is playing or holding the same playlist as the one
        // shown; the receivers and UI updates act only then.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Default display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE makes this
        // false.
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private void showRefreshItem() {
        // When the menu item exists its action view is expanded to show progress; otherwise
        // progressActionReady makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActionReady = false;
        } else {
            // Show progress once the menu item exists
            progressActionReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a deferred show that has not been applied yet.
        progressActionReady = false;
    }

    void updateNowPlayingUi() {
        // Does nothing unless this playlist is the service's; the title is set only when the title
        // view has not been looked up yet or was dropped.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows "0:00".
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // While playing, progressUpdater is scheduled to run 1000 ms later and then
                    // keeps rescheduling itself.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs every 1000 ms while the service is playing and stops rescheduling once it is
            // not; with a seek bar both the bar and the time text move, without one only the text.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while this playlist is playing, and the play button
        // otherwise; the stop button is not changed.
        boolean playingCurrentPlaylist = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // Example: with lastBadHtml null, any non-null uri returns true; a null uri always returns
        // false.
        return (html != null && !html.equals(lastBadHtml));
    }

    // Checks whether a cached file exists on disk for the given cache entry.
    private boolean isCachedFileOnDisk(String path) {
        // Empty or null names count as absent; the cache service resolves the name to a full path
        // before the existence check.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Hands the freshly loaded playlist to the audio service, carrying over the current track
    // and player state when the service is already playing an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service, or when the service holds no playlist, the new playlist is simply
        // handed over; the steps below carry the current track over from an equivalent playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's playlist with the new one; when they are equal no index needs
                // carrying over.
                if (!current.equals(playlist)) {
                    // A different playlist is left with the service untouched, and the method
                    // returns without handing over.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service's old copy is at index 3 and its item matches the
                    // service's current item, so index 3 carries over; if it does not match, the
                    // service's current item is searched in the new playlist, first as an item and
                    // then by uri.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new playlist leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows can show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the outcome of a track info fetch; pending state is cleared at once, while the
     * dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    // TrackInfo2.empty() is a sentinel compared by reference. Either it or null
                    // means no stream statistics were obtained.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = trackInfo.getSongTitle();
                        if (songTitle.length() > 0) {
                            // Stream song text, when present, goes under the station title after a
                            // blank line.
                            songTitle = item.title + lineSeparator + lineSeparator + songTitle;
                        } else {
                            songTitle = item.title;
                        }
                        trackInfoTitle = songTitle;

                        // Builds the stream statistics block: online when status is non-zero,
                        // offline otherwise, then current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        songTitle = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        trackInfoShoutcast = songTitle;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for these results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showingTrackInfo is set first so onPrepareDialog fills the dialog instead of
                    // leaving it empty.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setCurrentTimeText(String time) {
        // The time view is looked up lazily; without one the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * White with alpha 0xDF, the default toolbar text and icon colour until a theme or swatch
     * colour replaces it.
     */
    private static final int COLOR_WHITE_TRANS = 0xDFFFFFFF;

    private void applyToolbarColors(int vibrantSwatchColor) {
        int themedStyle;
        // -1 means no vibrant swatch: the theme's toolbar text colour is used when the attribute
        // resolves, otherwise the previous colour, at first COLOR_WHITE_TRANS, is kept.
        if (vibrantSwatchColor == -1) {
            themedStyle = ThemeUtils.resolveAttribute(Radio173877.this, R.attr.toolbar_theme);
            if (themedStyle != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(Radio173877.this, themedStyle));
            }
        } else {
            toolbarTextColor = vibrantSwatchColor;
        }

        // The icon colour starts as the text colour and becomes the theme's secondary colour when
        // the toolbar theme attribute resolves.
        toolbarIconColor = toolbarTextColor;
        themedStyle = ThemeUtils.resolveAttribute(Radio173877.this, R.attr.toolbar_theme);
        if (themedStyle != 0) {
            toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(Radio173877.this, themedStyle), toolbarTextColor);
        }
        // The play, pause and stop images are tinted with SRC_IN, so the icon shapes keep their
        // alpha but take the text colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the request as requestRingtonePermission does, then asks the user to allow writing
     * settings; OK opens the system screen for this package with request code 50, handled in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(final int type, final int pos) {
        pendingPermissionRequest = type;
        pendingRingtoneType = pos;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling discards the pending request.
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    // Connection to the audio playback service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // The service instance is read from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
            // The service is bound and will remain valid until the activity unbinds from it
            serviceBound = true;

            updateNowPlayingUi();

            // A paused service on this playlist starts the blinking time display right after
            // connecting.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // When the service already holds the same playlist its instance replaces the local
                // one, so the list shows the service's current track and state; a service without
                // a playlist is given the local one.
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                }
                // Computed after any handover. Example: a stopped service allows autoplay, while
                // one paused on this same playlist does not.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index wins and both autoplay requests are then used up.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayTrackOnStart = false;
                    return;
                }
                if (autoPlayTrackOnStart) {
                    if (canAutoPlay) playTrackAt(0);
                    autoPlayTrackOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private void savePlaylistToFile() {
        Intent service = new Intent("com.ixlevan.lisbonradios.Radio173877.PlaylistManager.action.SAVE", null, Radio173877.this, Radio173877_PlaylistManager.class);
        service.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173877_playlist.json");
        // The playlist is published through the manager's static slot before the SAVE intent,
        // because the manager saves that playlist.
        Radio173877_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
            // The service is bound and will remain valid until the activity unbinds from it
            cacheBound = true;

            // Switches the cache service to the shared cache file and merges this screen's own
            // cache file into it.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio173877_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            unusedLoader = null;
        }
    };

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Radio173877.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio173877.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The mode is written to the local playlist, to the service's playlist when one is bound, and
     * to preferences; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Options-menu calls pass null text and show no toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service applies the mode itself, the local playlist records it, and its name is saved
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
}
