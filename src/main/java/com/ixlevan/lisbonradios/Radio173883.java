/*
 * Shows a list of radio tracks in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending intents to AudioService while also binding to it to read its state directly.
 * The playlist is built straight from string-array resources, or, when those arrays are
 * expandable, obtained from Radio173883_PlaylistManager, which loads, expands and saves it in the
 * background and reports back through local broadcasts. onStart binds the audio service and
 * registers three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * service updates reach the UI only between those two calls. Auto play happens once, in whichever
 * of refreshList and onServiceConnected first finds both a playlist and a bound service.
 * Long-pressing a row offers track info, sharing and set-as-sound actions, with the last gated
 * behind write-settings and storage permissions.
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
 * Row taps arrive through PlaylistAdapter.ItemClickListener and row long presses through
 * PlaylistAdapter.ContextMenuListener, while the transport buttons in the inflated control bar all
 * share the single onClick below.
 */
public class Radio173883
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * File name handed to the playlist manager for every load, save and expand request, and also
     * baked into the load intent that a cache-play request carries, so all of them refer to the
     * same stored playlist.
     */
    protected static final String PLAYLIST_FILENAME = "Radio173883_playlist.json";
    /**
     * Merged into the cache service's store by mergeAndDelete right after that service is told to
     * switch to "audio_cache.dat" on connection.
     */
    protected static final String CACHE_FILENAME = "Radio173883_cache.dat";

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * -1 means not yet chosen; onCreate fills it from StationNames.getDefaultId, and both share
     * paths fall back to StationNames.getName with this id when no track text is available.
     */
    int appLabelId = -1;

    /**
     * Context menu group ids. Each menu item's item id carries the row position and its group id
     * picks the action, which is why onContextItemSelected switches on getGroupId and reads the
     * position from getItemId.
     */
    private static abstract class ContextMenuGroup
    {
        static final int STREAM_RINGTONE = 1;
        static final int STREAM_NOTIFICATION = 2;
        static final int STREAM_ALARM = 3;
        static final int STREAM_SHARE = 4;
        static final int FILE_TRACK_INFO = 6;
        static final int CACHE_PLAY = 11;
        static final int CACHE_DOWNLOAD = 12;
        static final int CACHE_STOP = 13;
        static final int PLAY_TRACK = 14;
        static final int PLAY_TRACK_ALTERNATE = 15;
        static final int FILE_PAUSE = 16;
        static final int FILE_STOP = 17;
        static final int CACHE_DELETE_OR_RESET = 18;
        static final int CACHE_DELETE = 19;
    }

    /**
     * Remember which set-as request (one of the AUDIO_CONTEXT_MENU_*_PERM codes) and which row are
     * waiting on a permission round trip. Both use -1 for none, are written together and are reset
     * together once the request finishes, is refused or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * The activity's playlist. When the bound service already holds the same playlist,
     * onServiceConnected replaces this field with the service's instance so that index and mode
     * changes made here are seen by the service too.
     */
    private Playlist playlist;

    /**
     * Created when DIALOG_TRACK_INFO is built; onPrepareDialog fills its sections from the
     * trackInfo* strings and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The dialog contents and scroll offset are kept in fields and saved in instance state, so the
     * track-info dialog can be rebuilt with the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * infoTask is the running metadata lookup, cancelled when the progress dialog is cancelled and
     * in onDestroy. pendingTrack is the track being looked up; it is parcelled into instance state
     * so a recreated activity knows a lookup was in progress.
     */
    TrackInfoTask infoTask;
    AudioItem pendingTrack;
    /**
     * Saved and restored under the key "LastBad7Html". When a live stream's uri equals it, the
     * track-info progress step skips the stream lookup and shows empty info straight away.
     */
    volatile String lastHtml;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the options menu only when the refresh action is kept, and null otherwise; while it
     * is null, showRefreshAction can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * These views are looked up lazily with findViewById; onStop nulls trackTitleView and seekBar
     * so they are fetched again, and updatePlaybackUi uses a null trackTitleView as its cue to
     * reload the title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    // Toggles the visibility of the current time while blinking
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        // Each tick flips the current-time view and then inverts blinkVisible, so consecutive
        // ticks alternate hidden and shown. The blinker is started when playback is paused; the
        // Preparing, Stopped and Playing branches stop it and force the view visible so it is
        // never left hidden mid-blink.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created once by showToast and then reused, with only its text changed on later calls.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls with -1 and onToolbarSwatchReady
     * calls with the swatch's title colour.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * All three receivers are registered through this LocalBroadcastManager, so they see only
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * audioService is set in onServiceConnected. audioServiceBinding marks a bind already in
     * flight so onStart does not issue a second bindService; both flags are cleared in onStop
     * after unbinding.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Set only by cacheServiceConnection. Every cache action in the context menu checks it and,
     * when it is null, falls back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;

    /**
     * Decide which context menu items onCreateItemContextMenu adds; the ringtone item additionally
     * needs hasTelephony, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * playlistExpandable says the playlist comes through the playlist manager; needRefreshAction
     * keeps the refresh item in the options menu; startProgressWhenReady records a refresh spinner
     * requested before that menu existed. All three survive recreation through instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * True only for a fresh launch that did not come from a notification; refreshList or
     * onServiceConnected clears it once auto play has been decided.
     */
    private boolean autoPlayPending;

    private boolean blinkVisible = false;
    /**
     * Created during construction of the activity, which happens on the main thread, so runnables
     * posted to it run on the UI thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    boolean showingTrackInfo;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean resumedFromRetain;

    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh create; -1 means none. When
     * set it takes precedence over autoPlayPending in both auto-play sites.
     */
    private int autoPlayTrack = -1;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio173883_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One helper instance is shared by every instance of this activity because the field is
     * static.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    private static boolean initialized = true;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * rgb of -1 means no swatch colour, in which case the control bar keeps its current
     * background; the text colours are applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor)
    {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    /**
     * Empty body: the parent's handling of the user-leave hint is not run for this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main as this activity's layout.
     */
    @Override
    protected  void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // *********************************** Activity overrides ***********************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The parent's onCreate runs first, then the control bar stub is inflated before any
        // control view is looked up, because the buttons live in the inflated radio_controls
        // layout.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173883_activity_title);

        // Swaps the stub for radio_controls. With NO_ID the inflated root keeps the id from its
        // own layout instead of taking the stub's id; if inflation gives nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached, so each lookup happens only when its field is null;
        // all three send their clicks to onClick.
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

        // setHasFixedSize tells RecyclerView its own size does not change with the adapter's
        // contents, so item changes need no full relayout of the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = StationNames.getDefaultId(this);
        }

        // The local flag starts from the saved "ShowingTrackInfo" and also becomes true when a
        // lookup was pending, while the field keeps only the saved value; either one later forces
        // a max age of 0 for the playlist load.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring statusText through setTrackTitle puts the last title back on screen before
            // the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The extra is honoured only when there is no saved state, so recreating the activity,
            // for example after a rotation, does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only auto play the first time if not restoring from a previous state or a notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested from it, and a plain one
        // is built from resources and shown at once. When it is busy, this activity waits for its
        // broadcast and only sets up the refresh flags, recomputing them just on a fresh start.
        if (!Radio173883_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173883_track_types, R.array.Radio173883_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; while the track-info dialog is
                // being restored the age passed to the manager is 0 instead.
                long maxAgeMillisecs = (this.showingTrackInfo || showingTrackInfo) ? 0 : PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Built with the same path, load mode, repeat mode and id that expandPlaylist
                // uses, so both routes give the playlist the same identity; the shuffle mode comes
                // from currentPlaylistMode.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio173883_track_files,
                        R.array.Radio173883_track_titles, R.array.Radio173883_track_descriptions,
                        R.array.Radio173883_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = currentPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173883_track_types, R.array.Radio173883_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio173883_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // getRotation gives a Surface.ROTATION_* constant for the default display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the text colour from the toolbar theme rather than
        // from a swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the banner into the same container onCreate used once the delayed ad load fires.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is either pinned to the toolbar with the share icon or removed. The
        // refresh item is kept only when needRefreshAction is set; a spinner requested before the
        // menu existed is shown now through startProgressWhenReady.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the two dialogs this activity owns and leaves every other id to the parent. Both are
     * created lazily by showDialog and then reused, so their contents are filled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup task and removes the dialog,
                // so the next showDialog builds it again and reruns onPrepareDialog with a fresh
                // lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            } break;

            case DIALOG_TRACK_INFO: {
                // Keeping the inflated view in a field lets onPrepareDialog fill it and lets
                // onSaveInstanceState read its scroll position. Both OK and cancel clear
                // showingTrackInfo so the dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    /**
     * DIALOG_TRACK_INFO fills five sections from the trackInfo* fields, and
     * DIALOG_TRACK_INFO_PROGRESS picks and starts the lookup for pendingTrack; the latter runs
     * every time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped when the dialog is not meant to be shown or has no inflated view yet,
                // leaving whatever text it had before.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, stream-info and description sections shows its
                // heading, divider and text only when its string is non-empty; otherwise all three
                // are GONE so no empty heading remains.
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
                View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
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
                View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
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
                View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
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
                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text just set has been laid out,
                            // putting the reader back at the saved offset; only the description
                            // section restores a position.
                            scrollView.post(new Runnable() {
                                public void run()
                                {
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
            } break;

            case DIALOG_TRACK_INFO_PROGRESS: {
                // With no pending track the failure runnable is posted. A live stream whose uri
                // differs from lastHtml gets a StreamInfoTask, and a matching one shows empty info
                // at once. Other tracks read tags from an asset or a file.
                final AudioItem track = pendingTrack;
                if (track == null) {
                    if (handler != null) {
                        // Posted rather than run directly so it runs after onPrepareDialog has
                        // returned.
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                else {
                    if (track.type.isLiveStream()) {
                        boolean isDifferentHtml = isCacheEntryPending(track.uri);
                        if (isDifferentHtml) {
                            pendingTrack = track;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackFetchListener(this, track));
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {track.uri});
                        }
                        else {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrack = track;
                        InfoCallback listener = new TrackInfoReceiver(this, track);
                        if (track.isAsset()) {
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3", while a null or empty folder opens
                            // the uri as given.
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String url = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException ex) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // the fallback runnable is posted for the same track.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, track));
                                }
                            }
                        }
                        else {
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            infoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] {track.uri});
                        }
                    }
                }
            } break;
        }
    }

    // True when the stream url differs from the last one remembered
    private boolean isCacheEntryPending(String url)
    {
        // False for a null url. A null lastHtml counts as different, so the first stream lookup
        // after a fresh start always runs.
        boolean isDifferentHtml = url != null && !url.equals(lastHtml);
        return isDifferentHtml;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup here keeps a finished task from delivering into a destroyed
        // activity; the service reference is dropped too.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so the parent also sees them. Repeat items count as
     * handled only when a playlist exists; stop, go-to-current, refresh and share are always
     * handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    // Stopping goes through startService with the service's own stop action rather
                    // than a direct call on the bound instance.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            } break;

            case R.id.goto_current_track: {
                // Always shows the no_current_track message, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
            } break;

            case R.id.refresh: {
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            } break;

            case R.id.share: {
                // With an active service the text is listening_to around its now-playing text,
                // unless that equals no_track, followed by a space and the current uri: title "T"
                // and uri "U" give listening_to("T") + " U". Without one, the local current track
                // is used; an empty result falls back to the station name.
                String share = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, StationNames.getName(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);
                handled = true;
            } break;
        }

        // Items handled here are consumed, and everything else goes to the parent.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        // Saving the scroll position here means a later refreshList can return the list to the
        // same row.
        super.onPause();
        saveScrollPosition();
        resumedFromRetain = false;
    }

    @Override
    protected void onRestart()
    {
        // For an expandable playlist, an EXPANDED status from the manager triggers a new expansion
        // and a SAVED status reloads with the one-day age limit; any other status changes nothing
        // here.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio173883_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        // Marks that the activity is being recreated with retained state before handing back the
        // parent's object.
        resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // pendingTrack is written only when a lookup is running. The scroll offset is read and
        // written only while the info dialog is showing with a view, so otherwise it restores as
        // 0; the other fields are always written, nulls included.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Player type is read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3. The binding flag prevents a
        // second bindService while the first is still pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent serviceIntent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so a start without a matching stop never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Returns immediately when the service is not bound yet, in which case onServiceConnected
        // performs the update instead.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved on every stop unless the manager is already saving or expanding
        // it, which would overlap with another write.
        if (playlistExpandable && !Radio173883_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Only a completed bind is undone here, and both flags are reset afterwards so the next
        // onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next updatePlaybackUi reload the title and the next
        // lookups find the views again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) return;
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The item id of every entry is the row position, which onContextItemSelected reads back.
        // An invalid position or missing playlist adds nothing.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem source = playlist.getItem(position);
        if (source != null) {
            menu.setHeaderTitle(source.title);
            menu.add(ContextMenuGroup.FILE_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs a phone radio as well as the flag; notification, alarm and share depend
        // on their flags alone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(ContextMenuGroup.STREAM_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(ContextMenuGroup.STREAM_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(ContextMenuGroup.STREAM_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(ContextMenuGroup.STREAM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no row, so the item is handed to the parent unchanged.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case ContextMenuGroup.FILE_TRACK_INFO: {
                // Stores the track and shows the progress dialog; the lookup itself starts in
                // onPrepareDialog.
                AudioItem track = playlist != null ? playlist.getItem(position) : null;
                if (track != null) {
                    pendingTrack = track;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            } break;

            case ContextMenuGroup.STREAM_RINGTONE: {
                if (ringtoneEnabled) {
                    // Two permission steps: write-settings first, and then setAudioAs checks
                    // external storage access. When write-settings is missing, the request waits
                    // in pendingPermissionRequest and pendingTrackIndex until onActivityResult.
                    if (canWriteSettings()) {
                        setAudioAs(AUDIO_CONTEXT_MENU_RINGTONE_PERM, position);
                    }
                    else {
                        requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_RINGTONE_PERM, position);
                    }
                }
            } break;

            case ContextMenuGroup.STREAM_NOTIFICATION: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setAudioAs(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_PERM, position);
                    }
                    else {
                        requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_PERM, position);
                    }
                }
            } break;

            case ContextMenuGroup.STREAM_ALARM: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setAudioAs(AUDIO_CONTEXT_MENU_ALARM_SOUND_PERM, position);
                    }
                    else {
                        requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_ALARM_SOUND_PERM, position);
                    }
                }
            } break;

            case ContextMenuGroup.STREAM_SHARE: {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // buildNowPlayingText already wraps the text in listening_to; the
                            // station-name fallback applies only when the result is empty.
                            String share = buildNowPlayingText(track);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, StationNames.getName(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } break;

            case ContextMenuGroup.PLAY_TRACK:
            case ContextMenuGroup.PLAY_TRACK_ALTERNATE: {
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
            } break;

            case ContextMenuGroup.FILE_PAUSE: {
                // Acts only on the row that is current in the service's playlist, and sends the
                // action through startService with the service's own pause or stop action.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;

            case ContextMenuGroup.FILE_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;

            case ContextMenuGroup.CACHE_PLAY: {
                AudioItem track = playlist != null ? playlist.getItem(position) : null;
                // Only downloadable non-live tracks can be fetched and played. The play request
                // goes to AudioService as a PendingIntent carrying the row index, player type 3,
                // playlist id, the manager's action prefix, the title when present, and a second
                // PendingIntent for the manager's load intent.
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes. With flags 0,
                    // a PendingIntent with the same code and an equal intent would be reused.
                    // Separate codes stop one track's play request from picking up another's
                    // extras.
                    int id = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = track.title;
                    intent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null,
                            this, AudioService.class);
                    intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
                    intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio173883_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio173883_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent playIntent = PendingIntent.getService(this, id, intent, 0);

                    // A null PendingIntent is reported with a toast and nothing is downloaded.
                    if (playIntent != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and the play
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, playIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } break;

            case ContextMenuGroup.CACHE_DOWNLOAD: {
                AudioItem track = playlist != null ? playlist.getItem(position) : null;
                // Same eligibility as cache play but with AUTOPLAY false, so the file is only
                // fetched.
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(track.uri);
                    }
                    else {
                        intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", track.uri);
                        intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            } break;

            case ContextMenuGroup.CACHE_STOP: {
                // Cancelling needs the bound cache service; without it this item does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
            } break;

            case ContextMenuGroup.CACHE_DELETE_OR_RESET: {
                // For the service's current row the player is reset and the saved progress zeroed;
                // for any other row only the progress is zeroed, and only when the cache service
                // is bound. The list is redrawn only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            case ContextMenuGroup.CACHE_DELETE: {
                // Deletes through the bound cache service, or with a DELETE intent when it is not
                // bound.
                AudioItem track = playlist != null ? playlist.getItem(position) : null;
                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCached(track.uri);
                    }
                    else {
                        intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
            } break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every known group counts as handled even when its action did nothing.
        return true;
    }

    // ********************************** View.OnClickListener **********************************

    @Override
    public void onClick(View view)
    {
        // Play hands this playlist to the service and starts at its current index (0 with no
        // playlist). Prev and next go through the service only when it plays this playlist;
        // otherwise just the local cursor moves and the list is redrawn.
        if (view == null) return;
        int viewId = view.getId();
        Intent intent;
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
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
        }
        else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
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
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or null
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } break;

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } break;

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                } break;

                default:
                    break;
            }
        }
    }

    // *********************************** Private methods **************************************

    private String statusText;

    /**
     * statusText is stored even when the view cannot be found, so the title still survives into
     * instance state.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(final String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. Inactive playback shows
     * "0:00". Active playback reloads the title only when trackTitleView was cleared, shows the
     * position, and schedules progressUpdater one second later while playing; the buttons are then
     * updated.
     */
    void updatePlaybackUi()
    {
        if (audioService == null || !isPlayingCurrentPlaylist()) return;

        if (!audioService.isActive()) {
            setCurrentTimeText("0:00");
        }
        else {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            // getPosition returns -1 when no position is known, shown as "0:00".
            setCurrentTimeText(position != -1? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Both sides must exist and isSamePlaylist must match; a null playlist on either side
        // means false.
        boolean playingCurrent = (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());

        return playingCurrent;
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows and play hides only when playing and the service is on this playlist;
        // otherwise play is visible and pause gone.
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(final String message)
    {
        // Null or empty messages are dropped without showing anything.
        if (message == null || message.length() <= 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void applyToolbarColors(int titleTextColor)
    {
        // -1 means take the text colour from the toolbar theme; if that theme attribute is 0,
        // toolbarTextColor keeps its previous value. Any other value is used as given.
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context style = ThemeUtils.obtainTheme(this, toolbarTheme);
                int primaryColor = ThemeUtils.getTextColor(style);
                titleTextColor = primaryColor;
                toolbarTextColor = primaryColor;
            }
        }
        else {
            toolbarTextColor = titleTextColor;
        }

        toolbarAccentColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context style = ThemeUtils.obtainTheme(this, toolbarTheme);
            toolbarAccentColor = ThemeUtils.getSecondaryColor(style, toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the colour;
        // the title and time text get the same colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(toolbarTextColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Refreshes the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        // Reschedules itself only while isPlaying is true, so the one-second loop ends on its own
        // after pause or stop. It posts through the seek bar when present and through the time
        // view otherwise.
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    void saveScrollPosition()
    {
        // The first fully visible row is stored under "listIndex"; -1, when no row is fully
        // visible or the list is empty, is stored as 0. Nothing is written before the layout
        // manager exists.
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Alongside the row, the playback state name and current track index are
                        // stored whenever a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously and returns only once the change is stored.
                    editor.commit();
                }
            }
        }
    }

    void restoreScrollPosition()
    {
        // Scrolls to the saved row, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Shared preferences named "com.ixlevan.lisbonradios.AudioActivity" hold the "PLAYLIST_MODE"
     * and "REPEAT_MODE" values.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 (M); earlier versions grant the
        // write-settings permission at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE means the device
        // has no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * These codes serve both as pendingPermissionRequest values and as runtime permission request
     * codes, so onRequestPermissionsResult can tell which sound was asked for; 50 is the result
     * code for the write-settings screen.
     */
    private static final int AUDIO_CONTEXT_MENU_RINGTONE_PERM = 1;
    private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_PERM = 2;
    private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND_PERM = 3;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    private void requestWriteSettingsPermission(int requestCode, int trackNum)
    {
        // The request and row are stored before the dialog opens so onActivityResult can resume
        // them. OK opens the system write-settings screen for this package; cancel, back or any
        // other button clears both.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackNum;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmation(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" uri tells the settings screen which app's write permission
                        // to show.
                        Uri uri = Uri.parse("package:com.ixlevan.lisbonradios");
                        intent.setData(uri);
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    } break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The screen's result code is ignored and the permission is checked again directly; when
        // it is granted, setAudioAs resumes with the stored request and row, otherwise both are
        // cleared.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setAudioAs(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A grant for one of the three codes sets the stored row as that sound type; a denial does
        // nothing. Unknown codes go to the parent, and the pending values are cleared in every
        // case.
        switch (requestCode) {
            case AUDIO_CONTEXT_MENU_RINGTONE_PERM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_PERM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case AUDIO_CONTEXT_MENU_ALARM_SOUND_PERM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private void setAudioAs(final int requestCode, final int trackNum)
    {
        // Stored first because the permission dialog and its result arrive later. Without storage
        // permission, a rationale dialog or a direct request follows and the result returns to
        // onRequestPermissionsResult; with it, the sound is set at once and the pending values
        // cleared.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackNum;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmation(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads pendingPermissionRequest when OK is pressed, which holds
                                // the code stored on entry.
                                ActivityCompat.requestPermissions(Radio173883.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            } break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Maps each request code to its RingtoneManager type; an unknown code sets nothing but
            // still clears the pending values.
            int type = -1;
            switch (requestCode) {
                case AUDIO_CONTEXT_MENU_RINGTONE_PERM: {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackNum, type);
                } break;

                case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND_PERM: {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackNum, type);
                } break;

                case AUDIO_CONTEXT_MENU_ALARM_SOUND_PERM: {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackNum, type);
                } break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsRingtone(int trackNum, final int ringtoneType)
    {
        // Checks in order: external storage mounted, valid row, not a live stream, and a phone
        // radio for the ringtone type; each failure shows a toast and stops. The work is then left
        // to SetRingtoneService, given the item, playlist folder and type.
        boolean externalMounted = isExternalStorageMounted();
        if (!externalMounted) {
            String label = ringtoneTypeName(ringtoneType);
            Toast.makeText(Radio173883.this, getString(R.string.unable_to_set_no_external_storage, label),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem track = playlist.isValidIndex(trackNum)? playlist.getItem(trackNum) : null;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    String label = ringtoneTypeName(ringtoneType);
                    Toast.makeText(Radio173883.this, getString(R.string.unable_to_set_live_stream, label),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio173883.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(Radio173883.this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", track);
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(Radio173883.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio173883.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(final int type)
    {
        // Every caller in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any
        // other value throws IllegalArgumentException.
        int labelResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelResId = R.string.ringtone;
            } break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResId = R.string.notification_sound;
            } break;

            case RingtoneManager.TYPE_ALARM: {
                labelResId = R.string.alarm_sound;
            } break;

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        String label = getString(labelResId);
        return label;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only and missing storage both return false.
        String state = Environment.getExternalStorageState();
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(state);
        return isMounted;
    }

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        // Sets the mode on the local playlist and on the service's playlist, which may be the same
        // object, then stores its name under "PLAYLIST_MODE". Menu items pass a null message and
        // so show no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playlist2 = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        // The service is told through setRepeatMode while the local playlist's field is set
        // directly; the name is stored under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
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

    private Playlist.ShuffleMode currentPlaylistMode()
    {
        // Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL only
        // when neither exists; a local playlist's null mode is returned as null.
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode repeatModeOff()
    {
        // Used by both playlist-manager branches, so every newly loaded or expanded playlist
        // starts with repeat OFF whatever "REPEAT_MODE" holds.
        return Playlist.RepeatMode.OFF;
    }

    private void playTrack(final int position)
    {
        // The local index moves first, so the list shows the new current row even when playback
        // cannot start. Playback needs both the adapter's item and the bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new title.
            trackTitleView = null;
            // If the connection was lost, the same play intent is used to bind again and
            // onServiceConnected does the UI update; otherwise it is done now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance comes from the binder's serviceReference. The UI is updated
            // first, and the time starts blinking when the service is paused on this playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();

                // If the service holds this same playlist with tracks, its instance replaces the
                // local one so both share state. If it holds none or an empty one, the local
                // playlist is handed over. A different non-empty playlist is left alone.
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                }

                // Auto play is allowed when the service is stopped, or paused on another playlist;
                // playing anything blocks it. A pending index wins over the first-track auto play,
                // and both requests are cleared once decided.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is switched to "audio_cache.dat" first, and CACHE_FILENAME is then
            // merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // cacheApi is cleared together with the bound flag.
            cacheApi = null;
        }
    };

    // Brings the cache state of every track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio173883 activity;

        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            // Every row is checked against the cache service, and the loop stops early once
            // cancelled. With the audio service present, playing and queued states are also
            // brought in line; without it, only the cached-file checks run.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkUtils.isStorageReady();
                boolean queueAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    boolean changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;
                        String uri = track.uri;
                        boolean isCurrentTrack = track.isSameAs(currentTrack);
                        // A cached flag with no file on disk is cleared. A DOWNLOADED entry
                        // without the flag gets it back when the file exists, or drops to NONE.
                        // When storage is not ready, every file counts as missing.
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            if (item.cached) {
                                boolean exists = false;
                                if (cacheAllowed && activity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0) {
                                    String outputFile = activity.audioCacheService.getItemPath(item.fileName);
                                    exists = new File(outputFile).exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheAllowed && activity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0) {
                                    String outputFile = activity.audioCacheService.getItemPath(item.fileName);
                                    exists = new File(outputFile).exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // QUEUED entries are asked to download again when downloads are
                            // allowed. PLAYING or STREAMING entries that are no longer the
                            // service's current track become STOPPED.
                            if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(track.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, and PAUSED while paused; a stopped current track leaves its
                        // state as it is.
                        if (isPlayingPlaylist && isCurrentTrack) {
                            boolean gotState = false;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    gotState = true;
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    gotState = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                gotState = true;
                            }
                            if (gotState) {
                                changed = true;
                            }
                        }
                    }
                    result = changed;
                }
                else {
                    int trackCount = activity.playlist.size();
                    boolean changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;
                        String uri = track.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            if (item.cached) {
                                boolean exists = false;
                                if (cacheAllowed && activity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0) {
                                    String outputFile = activity.audioCacheService.getItemPath(item.fileName);
                                    exists = new File(outputFile).exists();
                                }
                                if (!exists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheAllowed && activity.audioCacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0) {
                                    String outputFile = activity.audioCacheService.getItemPath(item.fileName);
                                    exists = new File(outputFile).exists();
                                }
                                if (exists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                    result = changed;
                }
            }
            return result;
        }

        protected final void onCancelled()
        {
        }

        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a boolean, so the cast and unboxing never meet null.
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives nothing of its own: onReceive ignores every intent.
         */
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service is playing this playlist.
            String intentAction = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(intentAction)) {
                String playbackStateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or is not a PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    } break;
                    default: {

                    } break;
                }

                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, shown as the start time.
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String newText = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. When the player is stopped and the title is
                // something other than no_track, the title is blanked.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            }
            else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private String buildNowPlayingText(AudioItem track)
    {
        String nowPlaying = "";
        // A title gets artist, album and year in parentheses joined by ", ", then a space and the
        // uri when the track has one. Title "S", artist "A" and year "Y" with uri "U" give "S (A,
        // Y) U". Without a title only the uri is used; the result is always wrapped in
        // listening_to.
        if (track != null) {
            String nowPlayingTitle = track.title;
            if (nowPlayingTitle != null && nowPlayingTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingTitle += " (";
                    if (hasArtist) {
                        nowPlayingTitle += artist;
                        if (hasAlbum) {
                            nowPlayingTitle += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingTitle += album;
                        if (hasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingTitle += year;
                    }
                    nowPlayingTitle += ")";
                }
                if (track.hasUrl()) {
                    nowPlaying = (nowPlayingTitle.length() > 0 ? nowPlayingTitle + " " : nowPlayingTitle) + track.uri;
                }
                else {
                    nowPlaying = nowPlayingTitle;
                }
            }
            else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = track.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both outcome actions are matched but lead to no action.
         */
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // LOADED and EXPANDED take the manager's current playlist with repeat OFF and the
            // current shuffle mode; only LOADED also saves it and refreshes the playback UI.
            // NOT_LOADED falls back to expansion, and only the ERROR_EXPANDING status hides the
            // spinner.
            String action = intent.getAction();

            if ("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before the field is replaced: the service
                // follows when it has no playlist or the same one.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist newPlaylist = Radio173883_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist newPlaylist = Radio173883_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a STATUS name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                        } break;

                        default: {
                        }
                    }
                }
            }
        }
    }

    // Carries the current track and playback state over from the service's playlist and hands the new playlist to the service
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign the field before calling, so the equals check compares the service's
        // playlist with the new one. A playlist that is not the same stops the hand-over.
        // Otherwise the service's index is kept when it still points at the service's current
        // item, or that item is looked up in the new list, first as an item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3 but its current item sits at 5 in the new
                    // list, so index 5 is chosen; an index that is not found leaves the new list's
                    // own index unchanged.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playlistIndex = newPlaylist.indexOf(item);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service holds a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Path given to both playlist expanders.
     */
    private static final String PLAYLIST_ID = "Radio173883/radio_playlist_13";

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // The result comes back as a broadcast: PLAYLIST_LOADED installs the playlist and
        // PLAYLIST_NOT_LOADED starts an expansion.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.action.LOAD", null, this, Radio173883_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        // The playlist goes through the manager's static setter, because the intent carries only
        // the file name.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.action.SAVE", null, this, Radio173883_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio173883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // An empty playlist with this activity's identity is staged with the manager. The intent
        // names the four track arrays and the file, with saving after expansion, and the spinner
        // is shown until EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173883.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173883_PlaylistManager.class);
        Playlist.PlaylistExpander expansion = new Playlist.PlaylistExpander(this);
        expansion.path = PLAYLIST_ID;
        expansion.loadMode = Playlist.LoadMode.AUTOMATIC;
        expansion.shuffleMode = currentPlaylistMode();
        expansion.repeatMode = Playlist.RepeatMode.OFF;
        expansion.id = getClass().getName();
        Radio173883_PlaylistManager.setCurrentPlaylist(expansion.build());
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173883_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173883_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173883_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173883_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshList()
    {
        if (recyclerView == null) return;

        // The adapter is created once and afterwards only given the new playlist, so the list
        // keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio173883));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto play waits for both a playlist and a bound service. Whichever of this method and
        // onServiceConnected runs second performs it. Playback starts only if the service is
        // stopped, or if it is paused on a different playlist. autoPlayTrack is cleared whether or
        // not playback started. autoPlayPending is cleared only when one of the two branches ran.
        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                playTrack(0);
            }
        }
        else {
            return;
        }
        autoPlayPending = false;
    }

    void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo)
    {
        // Lookup state is cleared at once; the dialog work is posted to the main-thread handler.
        infoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String lines = "";
                    // The empty check compares by reference against TrackInfo2.empty(). Non-empty
                    // info adds the song title after two line separators and builds lines for
                    // status (online when non-zero), listeners, peak, maximum and bitrate.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String es = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ? track.title + es + es + trackInfo.getSongTitle() : track.title;
                        lines += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + es;
                        lines += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + es;
                        lines += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + es;
                        lines += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + es;
                        lines += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections.
                    // The description comes from the track and the scroll offset starts at 0.
                    trackInfoShoutcast = lines;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isCacheEntryPending(track.uri);
                }
            });
        }
    }

    /**
     * Dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private void showRefreshAction()
    {
        // Expands the refresh item's action view when the menu exists; otherwise
        // onCreateOptionsMenu shows it later through startProgressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // Clears the deferred request even when there is no menu item.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void showConfirmation(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument; back and
        // outside taps go to the cancel listener.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).create().show();
    }

}
