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
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio173884 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so it is shared by every instance; in this class it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.AndromoHelper activityHelper = new AndromoActivity.AndromoHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabled = true;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioCacheApi cacheHelper;
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    /**
     * -1 means no station colour has been chosen yet; onCreate replaces it with
     * StationNames.getDefaultId, and the value is later passed to StationNames.getName to build
     * the fallback share text.
     */
    int themeColor = -1;
    /**
     * The type is 1 for ringtone, 2 for notification and 3 for alarm, and the track is a playlist
     * index. Both are -1 while no permission request is in flight, and every path that finishes or
     * abandons a request resets the two together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Replaced on every onStart by the value from PodcastPreferences, so the initial STREAM only
     * lasts until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Stays null until onCreateOptionsMenu runs, and again whenever the refresh action is removed
     * from the menu; showRefreshButton and hideRefreshButton both check it before use.
     */
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Placeholder text colour that applyToolbarColors replaces once a theme or swatch colour is
     * known; the secondary colour starts from the same value.
     */
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    /**
     * True when the track resources call for asynchronous expansion. It decides the loading path
     * in onCreate and whether onRestart and onStop talk to the playlist manager at all, and it is
     * saved with the instance state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or a playTrackAt call does not
     * bind again while the first connection is still pending; serviceBound only turns true inside
     * onServiceConnected.
     */
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once both the playlist and the service are ready.
     */
    private boolean autoPlayPending;
    /**
     * Records a request to show the refresh spinner that arrived before the menu item existed;
     * onCreateOptionsMenu honours it, and it is saved under the key StartProgressWhenActionReady.
     */
    private boolean refreshPending;
    /**
     * Current phase of the blinking time label; the blink runnable flips it after each visibility
     * change.
     */
    private boolean blinkOn = false;
    /**
     * Created together with the activity, so its posts run on the thread that constructed the
     * activity; showTrackInfo relies on this to move results from background tasks back to that
     * thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private BlinkController blinkController;
    /**
     * Index requested through the launch intent's AutoPlayTrack extra, or -1 when none was given;
     * it takes precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is set only when the
     * playlist is expandable, because only such a playlist can be expanded again.
     */
    private boolean needRefreshAction;

    /**
     * The runnable given to BlinkController alternates the current-time label between visible and
     * invisible, which is how the paused state is shown. It does nothing while the label has not
     * yet been looked up.
     */
    public Radio173884() {
        blinkController = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything needed to reopen the track info dialog or its progress step after recreation
        // is saved here, together with the refresh flags and the status line; onCreate reads back
        // the same keys.
        super.onSaveInstanceState(outState);
        // The item whose info is still being fetched is saved only when a fetch is pending, so its
        // absence on restore means no fetch was in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is captured only while the info dialog is on screen, so the
                // saved value reflects what the user was actually reading.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173884_activity_title);

        // The control bar is a ViewStub filled with radio_controls; inflated id -1 keeps the
        // stub's id off the new view, and if inflation yields nothing the stub is hidden so no
        // empty space remains.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not yet cached, then wired to this activity's onClick,
        // which dispatches on the view id.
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

        // Only the sentinel -1 is replaced, so a colour already set on this instance is kept.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultId(this);
        }

        // True while track info is shown or still being fetched
        boolean restoringTrackInfo = false;
        // Restores the track info fields and flags; restoringTrackInfo also becomes true when a
        // fetch was pending, even if the dialog itself was not yet showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back into the title view lets the bar show the last
            // now-playing text before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is honoured only on a fresh start, never on recreation, so
            // rotating the screen does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the notification carries fromNotification=true, so
        // autoPlayPending is false and tapping the notification does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the playlist manager is idle, the playlist is either requested from it (expandable
        // case) or built here; when it is busy, this instance waits for its broadcast instead of
        // starting a second job.
        if (!Radio173884_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173884_track_types, R.array.Radio173884_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age sent with the load request is 0 while track info is shown or being
                // restored, and otherwise 24*60*60*1000 = 86,400,000 ms, one day; the loaded
                // playlist arrives later through PlaylistManagerReceiver.
                loadPlaylistIfStale(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // Non-expandable case: the playlist is assembled synchronously from the four
                // parallel resource arrays, with the same path, modes and id that
                // loadDefaultPlaylist uses, so setupList can run straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173884/radio_playlist_14";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Radio173884_track_files,
                        R.array.Radio173884_track_titles,
                        R.array.Radio173884_track_descriptions,
                        R.array.Radio173884_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistOrder();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();

                setupList();
            }
        }
        else {
            // On a fresh start the flags are recomputed from the resources; on recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173884_track_types, R.array.Radio173884_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion is shown at once; if the menu is not built yet,
            // showRefreshButton only records the request.
            if (Radio173884_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is stored in displayRotation; getDefaultDisplay may return null, in which
        // case the field keeps -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors take its text colour from the toolbar theme, since
        // no swatch colour is known yet.
        applyToolbarColors(-1);
    }

    /**
     * -1 means resolve the text colour from the toolbar theme attribute; any other value is taken
     * as the primary colour. If the attribute resolves to 0, the primary colour keeps its previous
     * value.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (id != 0) {
                Context theme = ThemeUtils.obtainTheme(this, id);
                textColor = ThemeUtils.getTextColor(theme);
                primaryTextColor = textColor;
            }
        }
        else {
            primaryTextColor = textColor;
        }
        // The secondary colour starts equal to the primary one and is refined from the toolbar
        // theme only when that theme can be resolved.
        secondaryTextColor = primaryTextColor;
        int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (id != 0) {
            Context theme = ThemeUtils.obtainTheme(this, id);
            secondaryTextColor = ThemeUtils.getSecondaryColor(theme, primaryTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the colour;
        // the title and time labels get the same colour as text.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means none was found, so the control bar keeps its background, but the
        // text colours are still applied below.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    private static String getAnalyticsEventName() {
        // Yields "radio_event": the literal "Radio" is lower-cased and "_event" is appended.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so a tap on a row without a valid adapter position does
        // nothing.
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173884_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a preference changed elsewhere takes effect when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding here and unbinding in onStop keeps the connection tied to visibility. The START
        // action with player type 3 is the same type this class later writes into
        // audioService.playerType.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register broadcast receiver to get service events
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register broadcast receiver to get ringtone service events
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register broadcast receiver to get playlist manager events
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Returns early while the service is not yet bound; onServiceConnected calls it again once
        // the binder arrives.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and current track whenever the screen leaves the foreground,
        // so restoreListPosition can return to the same row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable playlist, an EXPANDED status triggers a fresh expansion from the
        // resources, while a SAVED status only reloads the file if it is older than 86,400,000 ms
        // (one day).
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus plStatus = Radio173884_PlaylistManager.getStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                loadDefaultPlaylist();
            }
            else if (plStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two jobs never
        // write the playlist file at the same time.
        if (playlistExpandable && !Radio173884_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // A running cache sync is cancelled so it does not keep working on this activity after it
        // is hidden.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Dropping these view references makes setTrackTitle and the STOPPED handler look the
        // views up again; a null trackTitleView also tells updateNowPlaying to refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears refreshPending, so no stale progress indicator is shown
        // when the user returns.
        hideRefreshButton();
    }

    private void savePlaylistToFile() {
        // The playlist is handed over through the manager's static setter before startService,
        // since the intent carries only the file name; the SAVE job then writes
        // Radio173884_playlist.json.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.action.SAVE", null, this, Radio173884_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173884_playlist.json");
        Radio173884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylistIfStale(long maxAgeInMilliSecs) {
        // The manager compares the saved file's age with the given maximum and answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled in PlaylistManagerReceiver.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.action.LOAD", null, this, Radio173884_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173884_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(intent);
    }

    private void loadDefaultPlaylist() {
        // The intent uses the application context, so the expansion job does not hold this
        // activity. The manager receives a playlist carrying path, modes and id through its static
        // setter, while the track resource ids travel as extras.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173884_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173884/radio_playlist_14";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio173884_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173884_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173884_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173884_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173884_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173884_playlist.json");
        // Asks the manager to write the expanded playlist to the file itself; this is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylistToFile.
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        showRefreshButton();
    }

    @Override
    public void onDestroy() {
        // A fetch still running must not deliver results to a destroyed activity, so it is
        // cancelled and the pending item dropped before super.onDestroy.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The adapter is created once and later only handed the new playlist, so reloading a playlist
     * keeps the same RecyclerView adapter. After restoring the scroll row it runs the one-time
     * auto-play check, which needs both a playlist and a bound service.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio173884.this, Radio173884.this, Radio173884.this, playlist, R.layout.audio_list_row_radio173884));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        // Auto-play only starts a track when the service is stopped, or paused on some other
        // playlist, so a track already playing or paused in this playlist is never interrupted.
        if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            // The explicit index is consumed even when playback did not start, so it cannot fire
            // later.
            autoPlayTrack = -1;
        }
        else {
            if (!autoPlayPending) {
                return;
            }
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                playTrackAt(0);
            }
        }
        // Reached only after one of the two auto-play checks ran, so the first-launch request
        // fires at most once.
        autoPlayPending = false;
    }

    /**
     * Moves the playlist to the position, then asks the service to play it. The adapter supplies
     * the item; with no item or no bound service the method returns after the index change,
     * leaving the selection moved but nothing playing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }
        // The service gets this activity's playlist object before the play intent, so the
        // TRACK_INDEX extra refers to the same list shown on screen.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setPaused(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
        startService(intent);
        // A null title view makes updateNowPlaying write the new now-playing text instead of
        // keeping the old one.
        trackTitleView = null;
        // When the service is not bound yet, binding with the same intent lets onServiceConnected
        // refresh the bar; when bound, the bar is refreshed right away.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateNowPlaying();
        }
    }

    /**
     * Only acts when this activity's playlist is the service's playlist, so another screen's
     * playback never shows up here. A position of -1 is shown as 0:00, and the progress runnable
     * is started while playing.
     */
    void updateNowPlaying() {
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            return;
        }
        if (audioService.isActive()) {
            // The title is written only when the view reference has been cleared, which marks it
            // as needing the now-playing text.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int progress = audioService.getPosition();
            setTimeText(progress != -1 ? getTimeFormatted(progress) : "0:00");
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // The first update is scheduled one second later; progressUpdater then
                    // schedules itself every 1000 ms while playback continues.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device reporting a phone type other
            // than none.
            if (ringtoneAllowed && isGsmPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position, and -1 means the entry was not created by
        // this class, so it is passed to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        else {
            // Groups 1 to 3 set sounds, 4 shares, 6 opens track info, 11 and 12 download, 13
            // cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets saved progress
            // and 19 deletes the cached copy; any other group goes to the superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // When the app may already write system settings the sound is set, after
                        // the storage permission check; otherwise the user is first sent to the
                        // system settings screen.
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSystemSettings()) {
                            setSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: {
                    Intent intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The share text is the item's formatted listening-to line; if
                                // that comes back empty, the station name is used instead.
                                String title = getListeningToText(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(Radio173884.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Radio173884.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Setting pendingTrackItem before showDialog(3) matters:
                            // onPrepareDialog reads it to decide which fetch to start.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads are offered only for downloadable items that are not live
                        // streams.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes, so
                            // two downloads never share or overwrite each other's pending intent.
                            int reqCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            // Once the download finishes, this PLAY intent starts the track in
                            // AudioService. It carries the playlist id, the manager's action
                            // prefix and a PendingIntent that reloads the saved playlist file, so
                            // the service can rebuild the list when this activity is gone.
                            Intent plIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);
                            plIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
                            plIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                plIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", pl.id);
                            }
                            plIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173884_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                plIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio173884_PlaylistManager.createLoadIntent(this, "Radio173884_playlist.json");
                            PendingIntent loadPlIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            plIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT", loadPlIntent);
                            PendingIntent autoplayIntent = PendingIntent.getService(this, reqCode, plIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // download with auto-play is requested through a DOWNLOAD intent
                                // that starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent cacheIntent;
                            // Same unbound-or-bound split as above, without auto-play.
                            if (audioCacheService == null) {
                                cacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; with no binding the entry does
                    // nothing.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;
                }
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing, so an entry on another row is ignored.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setPaused(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setPaused(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the current track the service player is reset and its saved progress set to
                // 0; for any other row only the saved progress is cleared, which needs the cache
                // service. The list is redrawn only when something changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean forceRefresh = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setPaused(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            }
                            forceRefresh = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                                forceRefresh = true;
                            }
                        }
                        if (forceRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, and through a direct call when it is.
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the return from the system write-settings screen. Because that
            // screen returns no grant result, the permission is read again here; if it is still
            // missing, the pending request is dropped.
            case 50: {
                if (canWriteSystemSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSystemSettings() {
        // Before API 23 there is no separate write-settings permission, so writing is always
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Defaults to true when no TelephonyManager is available, and otherwise reports true for every
     * phone type except PHONE_TYPE_NONE.
     */
    private boolean isGsmPhone() {
        boolean isGsmPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            isGsmPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isGsmPhone;
    }

    private void requestWriteSettingsPermission(final int type, final int track) {
        // The request is stored before the dialog so onActivityResult can resume it after the user
        // comes back from the settings screen.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // showChoiceDialog uses one listener for both buttons, so which tells them apart:
                // the positive button opens the settings screen and any other button abandons the
                // request.
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: data URI opens the write-settings page for this app alone
                        // instead of the general list.
                        intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Ensures WRITE_EXTERNAL_STORAGE is granted before a sound is set. The pending fields are
     * filled first, because the permission callback only receives the request code and must find
     * the track there.
     */
    private void setSoundWithPermission(final int type, final int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Reuses the pending type as request code, so
                                // onRequestPermissionsResult maps it to the same sound type.
                                ActivityCompat.requestPermissions(Radio173884.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                // The sound type (1, 2 or 3) is also the request code; for example an alarm
                // request uses code 3, which the result callback turns into TYPE_ALARM.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission is already granted: the sound is set at once and the pending request
            // cleared; any type outside 1 to 3 just clears it.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case works only when the first result is PERMISSION_GRANTED and an empty result
        // array counts as denied; the pending fields are cleared afterwards in every case,
        // including the superclass one.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a ringtone only when the device has a phone. Each failure shows a toast naming
     * the sound type; success hands the item, folder and type to SetRingtoneService, which reports
     * through SetRingtoneReceiver.
     */
    private void setAsSound(int track, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                // An index outside the playlist is treated like a missing item and ends in the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isGsmPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getSoundTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Builds the share line from the item's metadata. Example: title "Song", album "A", no artist,
     * year "1999" gives "Song (A, 1999)"; with a URL present the URI is appended after a space.
     * The result is always wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String value = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses appear only when at least one of album, artist or year is
                // present; a missing field never leaves an empty ", " behind.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                value = title;
            }
            else {
                // With no title, the text falls back to the URI, or to an empty value when that is
                // empty too.
                String location = audioItem.uri;
                if ((location != null) && (location.length() > 0)) {
                    value = audioItem.uri;
                }
            }
        }
        value = getString(R.string.listening_to, value);
        return value;
    }

    /**
     * Runs about once a second while playing. It prefers the seek bar when one is cached and
     * updates the time label in both branches; it stops by no longer posting itself once the
     * service reports it is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means no position is known, so the seek bar is set to -1
                    // and the label to 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(getTimeFormatted(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(getTimeFormatted(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Kept as a single point where times are formatted so every label uses the same format.
     */
    private static String getTimeFormatted(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Shows pause while this playlist is playing and play otherwise, so exactly one of the two is
     * visible; a true argument still shows play when the service is playing another playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(currentPlaylistPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(currentPlaylistPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
     * latest text.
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

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play resends the activity's playlist to the service and starts the current index, or 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
                intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local selection moves and the list is redrawn, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
            // toast for the new mode.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
            // with no playlist the cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set; a spinner request stored in
        // refreshPending before the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshButton();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh: {
                saveListPosition();
                loadDefaultPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String title = "";
                // While the service is active, the share text is its now-playing text, unless it
                // is empty or equals the no-track string, followed by the current item's URI.
                // Otherwise the playlist's current item is used, and the station name is the last
                // fallback.
                if (audioService != null && audioService.isActive()) {
                    String str = audioService.getNowPlayingText();
                    if ((str != null) && (str.length() > 0) && !str.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, str);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        title = getListeningToText(audioItem);
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                handled = true;
                break;
            }
            // Menu changes to shuffle pass a null message, so no toast is shown.
            case R.id.shuffle_mode_on: {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat menu items count as handled only when a playlist exists; otherwise the
            // superclass gets the selection.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The mode comes from the activity's playlist first, then from the service, and defaults to
     * SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Writes the mode into both the activity's playlist and the service's playlist, which may be
     * different objects, then stores its name under PLAYLIST_MODE; the toast appears only for a
     * non-empty message.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = order;
        }

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service first, then the local playlist, and stores the mode's name under
     * REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * True whenever the activity's playlist matches the service's playlist by isSamePlaylist,
     * whatever the playback state, so paused or stopped playback also counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * One Toast is reused, so quick repeated messages replace the text on screen instead of
     * queueing behind each other.
     */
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
     * On connect, the service is taken from the binder and the bar refreshed; a paused playback of
     * this playlist starts the time label blinking. The playlists are then reconciled and the
     * one-time auto-play check runs, since the binding may finish after setupList.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // If the service already holds a non-empty copy of the same playlist, the activity
                // adopts the service's object so both share the current index and state; if the
                // service has no playlist or an empty one, the activity's playlist is pushed to
                // it.
                if ((playlistFromService != null) && (playlistFromService.size() != 0)) {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlistFromService);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in setupList: start only when the service is stopped, or paused on
                // a different playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * After connecting, the cache service switches to audio_cache.dat and then merges and deletes
     * Radio173884_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio173884_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, forgets the pending item
                        // and removes the dialog, so the next showDialog(3) builds a new one; with
                        // no task running, cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields. Each optional section shows its
        // heading, divider and text only when its value is non-empty; otherwise all three are
        // hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title is replaced by the no-title string instead of showing a blank
                    // line.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // The restore of the scroll offset below is reached only when the
                        // description section is shown; an empty description or a missing
                        // description view ends the method first.
                        return;
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    return;
                }
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after layout, when the ScrollView knows its
                    // content height.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if (id == 3) {
            // Preparing the progress dialog starts the fetch. Without a pending item a no-info
            // runnable is posted instead of starting a task.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Radio173884NoTrackInfoRunnable(this));
                }
                return;
            }
            if (audioItem.type.isLiveStream()) {
                // For a live stream whose URI equals lastTrackInfoHtml, empty info is shown
                // without a network request; any other URI starts a StreamInfoTask.
                if (!isNewTrackHtml(audioItem.uri)) {
                    showTrackInfo(audioItem, TrackInfo2.empty());
                }
                else {
                    pendingTrackItem = audioItem;
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio173884StreamInfoListener(this, audioItem));
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(audioItem.uri);
                }
            } else {
                pendingTrackItem = audioItem;
                // Non-stream items read their tags with one callback, from an asset descriptor or
                // from the file path.
                InfoCallback listener = new Radio173884TagInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    String aname = audioItem.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    // Assets are looked up under the playlist folder; for example folder "music"
                    // and URI "a.mp3" open "music/a.mp3".
                    if ((folder != null) && !"".equals(folder)) {
                        aname = folder + "/" + aname;
                    }
                    try {
                        assetInfoTask.execute(getAssets().openFd(aname));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio173884AssetInfoFailedRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                else {
                    FileInfoTask fileInfoTask = new FileInfoTask(listener);
                    trackInfoTask = fileInfoTask;
                    fileInfoTask.execute(audioItem.uri);
                }
            }
        }
    }

    /**
     * Track info state shared by the dialog code, the fetch callbacks and the saved instance
     * state; package-private so the listener classes built here can reach it.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because a background info task may read it while the main thread assigns it.
     */
    volatile String lastTrackInfoHtml;

    /**
     * True only when the cache service is bound, the file name is non-empty and a file exists at
     * the path the service gives for that name; CacheSyncTask uses it off the main thread.
     */
    private static boolean accessIsCacheFileAvailable(Radio173884 activity, String path) {
        return (activity.audioCacheService != null && path != null && path.length() > 0 && new File(activity.audioCacheService.getItemPath(path)).exists());
    }

    /**
     * A null tag never counts as new, so a null URI takes the empty-info path.
     */
    private boolean isNewTrackHtml(String tag) {
        return ((tag != null) && !tag.equals(lastTrackInfoHtml));
    }

    /**
     * Called by the fetch listeners, so the work is posted through handler to the activity's
     * thread. The task and pending item are cleared first, so a cancel arriving later has nothing
     * left to stop.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // TrackInfo2.empty() is compared by reference, so only that exact shared
                    // object counts as no metadata.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item "Station A" with song title "Song B" gives "Station A", a
                        // blank line, then "Song B"; an empty song title leaves just "Station A".
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? audioItem.title + newLine + newLine + trackInfo.getSongTitle() : audioItem.title;
                        // The status line reads online when status is non-zero, followed by
                        // current and unique listeners, peak and maximum listeners and bitrate,
                        // one per line.
                        shoutcastText += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before showDialog(2) because onPrepareDialog reads them
                    // when the dialog is shown.
                    showDialog(2);
                    isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves both buttons; cancelling with back or a tap outside calls the
     * separate cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With no menu item yet, the request is kept in refreshPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * The pending request is cleared even when there is no menu item, so an old request cannot
     * expand the spinner later.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playback state and current index, in this activity's private preferences.
     */
    void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int positionY = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (positionY == RecyclerView.NO_POSITION) {
            positionY = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", positionY);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls back to the saved row, defaulting to 0 when nothing was saved.
     */
    void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int positionY = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionY);
            }
        }
    }

    private SharedPreferences getPlaylistPreferences() {
        SharedPreferences prefs = getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    // Keeps the new playlist's current track and state in line with the service's playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service has no
        // playlist, the new one is installed directly without copying any state.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service's playlist is not the activity's and is also a different playlist
                // by identity, the service is left alone and keeps its own list.
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    // The saved index is trusted only if it still points at the item the service
                    // is playing; otherwise the service's item is searched in the new playlist,
                    // first as an item and then by URI, and -1 means not found.
                    if (currentTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackFromService = audioService.getCurrentItem();
                        if (currentTrackFromService != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrackFromService);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrackFromService.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end is not applied, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's playback state is copied into the new playlist so the adapter can
                // mark the playing row.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Every broadcast is dropped unless this activity's playlist is the one the service holds, so
     * events from another screen's playback never change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws on
                // a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button early, stops any blinking and resets the
                    // seek bar and time label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused starts the blinking time label, the same cue set up after a
                    // reconnect.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The seek bar is looked up again here because onStop cleared the reference;
                    // the title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // After any state change the list is redrawn so the row markers follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, so a broadcast without it shows 0:00.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(getTimeFormatted(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setTimeText(getTimeFormatted(position));
                }

            }
            else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                // Empty or missing text is shown as the no-track string.
                if ((text == null) || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        // While stopped, a new non-empty text blanks the title unless the title
                        // already shows no-track.
                        if (state == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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

    /**
     * Receives the manager's results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion from the resources, and an expansion error collapses the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = true;
            if ("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether this screen owns playback is decided before the playlist is replaced,
                // because the check compares the service's list with the old one; with no service
                // bound it is false, which also keeps the later setPlaylist call from reaching a
                // null service.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = false;
                }
                // A freshly loaded playlist always starts with repeat OFF but keeps the shuffle
                // mode of the playlist it replaces.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist pl = Radio173884_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncPlaylistWithService(playlist);

                    setupList();
                    // The loaded playlist is written back to the file at once.
                    savePlaylistToFile();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is expanded from the resources,
                // which also shows the refresh spinner.
                loadDefaultPlaylist();
            }
            else if ("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ownership check as for a loaded playlist; no save follows, since the
                // expansion request already asked the manager to save.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist pl = Radio173884_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncPlaylistWithService(playlist);

                    setupList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner collapses even when no playlist came back from the manager.
                hideRefreshButton();
            }
            else if ("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.lisbonradios.Radio173884.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes anything, by collapsing the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records of the playlist's tracks in line with the files on disk and the
     * service's state, off the main thread. The activity field must be set before execute, since
     * doInBackground reads it without a check. It returns whether any record changed.
     */
    class CacheSyncTask extends AsyncTask {
        Radio173884 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean anyChanged = false;
            // Needs both a playlist and a bound cache service; otherwise it returns false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Files count as present only when NetworkUtils reports storage ready, and queued
                // downloads are restarted only when downloading is allowed.
                boolean retainDotFiles = NetworkUtils.isStorageReady();
                boolean retainFullDownloads = NetworkUtils.isDownloadAllowed();
                Playlist pl = activity.playlist;
                if (activity.audioService != null) {
                    Playlist pl2 = activity.audioService.getPlaylist();
                    boolean isCurrentPlaylist = pl.isSamePlaylist(pl2);
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row of this playlist matches it.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = pl.size();
                    // isCancelled is checked before every item, so cancel(true) from onStop ends
                    // the loop at the next item.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem audioItem = pl.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (!activity.audioCacheService.isTracked(path)) {
                            }
                            else {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                boolean found;
                                // A DOWNLOADED record without the cached flag gets the flag if the
                                // file exists, or goes back to NONE if it does not; a flagged
                                // record loses the flag when its file is gone.
                                if (!cacheItem.cached) {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        found = retainDotFiles && accessIsCacheFileAvailable(activity, cacheItem.fileName);
                                        if (found) {
                                            activity.audioCacheService.setItemFlag(path, found);
                                        }
                                        else {
                                            activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                        }
                                        anyChanged = true;
                                    }
                                }
                                else {
                                    found = retainDotFiles && accessIsCacheFileAvailable(activity, cacheItem.fileName);
                                    if (!found) {
                                        activity.audioCacheService.setItemFlag(path, found);
                                        anyChanged = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED download is requested again when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (retainFullDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record left on any item other than
                                    // the current one of this playlist is reset to STOPPED.
                                    boolean matchingTrackAndPlaylist = isCurrentItem && isCurrentPlaylist;
                                    if (!matchingTrackAndPlaylist) {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current item's record then takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState latestState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        latestState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        latestState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemState(path, latestState);
                                    anyChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; playback states are
                    // left as they are.
                    int n = pl.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem audioItem = pl.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (!activity.audioCacheService.isTracked(path)) {
                                continue;
                            }
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                            boolean found;
                            if (!cacheItem.cached) {
                                CacheItem.CacheState state = cacheItem.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    found = retainDotFiles && accessIsCacheFileAvailable(activity, cacheItem.fileName);
                                    if (found) {
                                        activity.audioCacheService.setItemFlag(path, found);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                            else {
                                found = retainDotFiles && accessIsCacheFileAvailable(activity, cacheItem.fileName);
                                if (!found) {
                                    activity.audioCacheService.setItemFlag(path, found);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag becomes the task result and is read as a Boolean in onPostExecute.
            return anyChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean anyChanged = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and at least one record
            // changed, which also avoids touching the adapter after onStop.
            if (!isCancelled()) {
                if (anyChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
