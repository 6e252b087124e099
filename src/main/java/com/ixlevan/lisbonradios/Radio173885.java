/*
 * Shows the station playlist in a RecyclerView and controls its playback through a bound
 * AudioService, with a toolbar of play, pause and stop buttons above the list. onCreate either
 * builds the playlist from resource arrays or asks the Radio173885_PlaylistManager service to load
 * or expand it; the PlaylistManagerReceiver then installs the result, rebuilds the adapter and
 * hands the playlist to the audio service. onStart binds the audio service and registers three
 * local broadcast receivers, and onStop saves, unbinds and unregisters, so state changes only
 * reach the screen while it is started. The playlist field is shared by the activity, the adapter
 * and the service, and most playback UI updates happen only while the service is playing a
 * playlist that isSamePlaylist reports as this one. Long-pressing a row leads to a track-info
 * dialog or to setting the station as a ringtone, notification or alarm sound behind
 * write-settings and storage permission prompts.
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
 * An activity that displays the radio station list and controls playback of the selected station.
 */

public class Radio173885 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static helper shared by every instance of this activity; isParentReachable is its only user,
     * passing the "material" key.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    /**
     * Holds -1 until onCreate fills it from StationNames.getDefaultId; the value is later passed
     * to StationNames.getName to build the default share text when nothing else is available.
     */
    int defaultColor = -1;

    /**
     * Pending ringtone request carried across the asynchronous permission prompts: 1 for ringtone,
     * 2 for notification sound, 3 for alarm. A value of -1 means no request is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite its name this holds the playlist position chosen in the context menu (the menu item
     * id), which setRingtone uses as an index into the playlist; -1 means none.
     */
    private int permissionRingtoneType = -1;

    // services
    private AudioService audioService;
    /**
     * Set by cacheConnection when it connects and otherwise null; the context-menu cache actions
     * fall back to starting AudioCacheService with explicit intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Tracks whether cacheConnection currently holds a connection; onServiceDisconnected clears
     * it.
     */
    private boolean cacheServiceBound;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers it only when
     * null and onStop unregisters and nulls it, which keeps registration one-to-one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it so it cannot touch the adapter after
     * the screen stops.
     */
    private CacheSyncTask cacheTask;

    // track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState while the
     * dialog shows and reapplied by onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text for the track-info dialog (id 2); showTrackInfo fills
     * them, onPrepareDialog renders them, and they round-trip through the saved instance state so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // misc
    private TextView trackTitleView;
    /**
     * A single Toast reused by showToast so a new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast = null;
    // audio service
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Looked up lazily by setCurrentTimeText; it also serves as the view the blinker hides and
     * shows while playback is paused.
     */
    private TextView currentTimeView;
    /**
     * Nulled in onStop; the Stopped branch of AudioServiceReceiver looks it up again because later
     * code uses it when present.
     */
    private SeekBar seekBar;
    /**
     * Last toolbar swatch colour, applied as the background of the playback controls.
     */
    private int toolbarColor;


    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blinker will apply; each blink tick applies it and flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Records that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can show it once the refresh item is available. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When true the refresh menu item stays in the options menu; it is set when the playlist can
     * be expanded.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable reports the playlist can be expanded; it gates reloading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Item whose track info is being fetched; non-null while the progress dialog (id 3) is up, and
     * saved so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info task for pendingItem; cancelled from the progress dialog's cancel listener and
     * in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * True while the track-info dialog is on screen; onPrepareDialog fills the dialog only when it
     * is set.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Created when the activity is constructed, so it posts to the thread that built the activity;
     * showTrackInfo and the error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * the service connection or setupAdapter first has both a playlist and a service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Copy of the text last written to the track title view; it is kept even when the view is
     * missing, saved in the instance state and compared against the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    private MenuItem refreshItem;
    /**
     * Set only on a fresh launch that did not come from a notification; consumed the first time
     * the playlist and service are both ready, so rotation does not restart playback.
     */
    private boolean shouldAutoPlay;

    // playlist
    private Playlist playlist;

    //recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Preferences file where setRepeatMode and setPlaylistMode persist their modes; this is
     * separate from getPreferences, which holds the list scroll position and playback snapshot.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds the toolbar menu from the shared menu resource and then removes or adjusts items
     * according to the share and refresh flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            this.setShareAction(menu);
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded; storing it lets
        // showRefreshProgress and hideRefreshProgress reach it later, and nulling it makes them
        // fall back to the deferred flag.
        if (this.needRefresh)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed only set startProgressWhenReady, so
            // its spinner is shown now.
            if (this.startProgressWhenReady)
            {
                this.showRefreshProgress();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Shows the share item as an action with its icon
    private void setShareAction(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.share);

        if (item != null)
        {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu has not been created
     * yet, it records the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(this.refreshItem);
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even without a menu item, so a refresh that ends before the menu is
     * built does not show a spinner afterwards.
     */
    private void hideRefreshProgress()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    //--------------------------------------------------------------------------------------------
    // AudioServiceCallbacks

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs when the bind from onStart or playTrack completes: it keeps the service reference,
        // syncs the UI, reconciles the activity and service playlists, and then applies any
        // pending auto-play request.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // The binder is expected to be a ServiceBinder; the reference it yields is
            // null-checked below before the service is used.
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;

            // Refreshes the title, time and play/pause buttons straight away when the service is
            // already playing this playlist.
            updateFromService();

            if (Radio173885.this.audioService != null)
            {
                // A service that is paused on this playlist restarts the blinking time display,
                // matching what the Paused broadcast does.
                if (Radio173885.this.isPlayingCurrentPlaylist())
                {
                    if (Radio173885.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (Radio173885.this.blinker != null)
                        {
                            Radio173885.this.blinker.start();
                        }
                    }
                }
            }

            // Reconciliation between the two playlists: if the service holds a non-empty playlist
            // that isSamePlaylist matches, the activity adopts the service's instance; if the
            // service holds none or an empty one, it receives the activity's; a different
            // non-empty playlist is left alone.
            if (Radio173885.this.playlist != null && Radio173885.this.audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    if (Radio173885.this.playlist.isSamePlaylist(currentPlaylist)) // get up-to-date metadata
                    {
                        Radio173885.this.playlist = currentPlaylist;

                        // Player type 3 is the value this class passes to the service everywhere,
                        // including the PLAYER_TYPE extra.
                        Radio173885.this.audioService.playerType = 3;
                        Radio173885.this.audioService.setPaused(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)Radio173885.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    Radio173885.this.audioService.setPlaylist(Radio173885.this.playlist);
                    Radio173885.this.audioService.playerType = 3;
                    Radio173885.this.audioService.setPaused(false);
                }

                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist; a service paused on this same playlist is left paused. Example: paused
                // on this playlist gives false || (true && false) = false.
                boolean canAutoPlay = Radio173885.this.audioService.isStopped()
                        || (Radio173885.this.audioService.isPaused() && !Radio173885.this.playlist.isSamePlaylist(Radio173885.this.audioService.getPlaylist()));
                // An explicit track index from the intent wins over the generic start-at-track-0
                // rule, and both requests are cleared even when playback was not allowed, so a
                // later reconnect cannot replay them.
                if (Radio173885.this.autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        Radio173885.this.playTrack(Radio173885.this.autoPlayTrack);
                    }
                    Radio173885.this.autoPlayTrack = -1;
                    Radio173885.this.shouldAutoPlay = false;
                }
                else if (Radio173885.this.shouldAutoPlay)
                {
                    if (canAutoPlay)
                    {
                        Radio173885.this.playTrack(0);
                    }
                    Radio173885.this.shouldAutoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // nulls it.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Once the cache service connects, it is pointed at the "audio_cache.dat" file and the
        // file named after this activity is merged into it and deleted, in that order.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio173885_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
        }
    };

    /**
     * serviceBound is true only between onServiceConnected and unbinding; bindRequested stops
     * onStart from binding a second time while a bind is still in flight. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    //--------------------------------------------------------------------------------------------
    // Handler for Ui updates

    private Runnable progressUpdater = new Runnable()
    {
        // Copies the service position into the seek bar and time label and reposts itself 1000 ms
        // later for as long as the service reports it is playing; once playback stops the chain
        // ends until updateFromService or a Playing broadcast starts it again.
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int progress = audioService.getPosition();
                // A position of -1 means the service has none to report, so the label shows "0:00"
                // instead of formatting it.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    Radio173885.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    Radio173885.this.setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    Radio173885.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    Radio173885.this.setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick of the BlinkController toggles the time label's visibility. It is started when
     * playback pauses, and every other state stops it and forces the label visible so the label is
     * not left hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        public void run()
        {
            if (Radio173885.this.currentTimeView != null)
            {
                Radio173885.this.currentTimeView.setVisibility(Radio173885.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio173885.this.blinkVisible = !Radio173885.this.blinkVisible;
            }
        }
    });

    /**
     * Builds the "listening to" share text for an item. Example: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)", then " " plus the uri if the item has a URL, all
     * passed into the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part appears only when at least one of artist, album or year
                // is non-empty; fields join with ", " in the order artist, album, year, and
                // missing ones are skipped.
                if (hasArtist || hasAlbum || hasYear)
                {
                    description += title + " (";

                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                        {
                            description += ", " + album;
                        }

                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += album;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }
                else
                {
                    description += title;
                }

                if (item.hasUrl())
                {
                    // A separating space is added only when there is already text, so a bare uri
                    // is not prefixed with a space.
                    description = (description.length() > 0 ? description + " " : description);
                    description = description + item.uri;
                }
            }
            else
            {
                // With no title the uri alone is the description; with neither title nor uri,
                // listening_to is formatted with an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button constant, while
     * the cancel listener covers back-press or tap-outside dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Runs a ringtone request once storage permission is in hand. The request code 1, 2 or 3
     * selects the RingtoneManager type and ringtoneType is the playlist index. Both are stored
     * first because the permission answer can arrive later, in the dialog callbacks or in
     * onRequestPermissionsResult.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int ringtoneType)
    {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK asks for the permission again using the stored request code,
                                // so onRequestPermissionsResult can map the answer back to the
                                // ringtone type; any other button drops the pending request.
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio173885.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio173885.this.permissionRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        Radio173885.this.permissionRequestCode = -1;
                                        Radio173885.this.permissionRingtoneType = -1;
                                        break;

                                    default:
                                        Radio173885.this.permissionRequestCode = -1;
                                        Radio173885.this.permissionRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio173885.this.permissionRequestCode = -1;
                                Radio173885.this.permissionRingtoneType = -1;
                            }
                        });

            }
            else
            {
                // We can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                // Request codes map to RingtoneManager types in the same way as in
                // onRequestPermissionsResult; any other code sets nothing.
                case 1:
                    this.setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The synchronous path finishes here, so the pending request is cleared.
            this.permissionRequestCode = -1;
            this.permissionRingtoneType = -1;
        }
    }

    /**
     * Receives the audio service's local broadcasts and updates the controls. Every broadcast is
     * ignored unless the service is playing this activity's playlist, so another playlist's
     * playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! Radio173885.this.isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws for a null or unknown state name, so the service must send
                // the exact constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing resets the time display to 0:00, shows the pause button and stops
                    // the blinker, and the title is updated to the service's now-playing text.
                    case Preparing:
                        if (Radio173885.this.audioService != null)
                        {
                            Radio173885.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio173885.this.updatePlayPauseButtons(true);

                        if (blinker != null && Radio173885.this.currentTimeView != null)
                        {
                            blinker.stop();
                            Radio173885.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio173885.this.seekBar != null)
                        {
                            Radio173885.this.seekBar.setProgress(0);
                        }
                        Radio173885.this.setCurrentTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so it is looked up again before being reset to 0.
                    case Stopped:
                        if (Radio173885.this.seekBar == null)
                        {
                            Radio173885.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (Radio173885.this.seekBar != null)
                        {
                            Radio173885.this.seekBar.setProgress(0);
                        }
                        Radio173885.this.setCurrentTimeText("0:00");

                        Radio173885.this.updatePlayPauseButtons(false);

                        if (blinker != null && Radio173885.this.currentTimeView != null)
                        {
                            blinker.stop();
                            Radio173885.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track text.
                        if (Radio173885.this.statusText != null && ! Radio173885.this.statusText.equals(getString(R.string.no_track)))
                        {
                            Radio173885.this.setTrackTitle("");
                        }
                        break;

                    // updateFromService restarts the 1000 ms progress updater for the new
                    // playback.
                    case Playing:
                        updateFromService();
                        Radio173885.this.updatePlayPauseButtons(true);

                        if (blinker != null && Radio173885.this.currentTimeView != null)
                        {
                            blinker.stop();
                            Radio173885.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinker; the time label keeps
                    // its last value.
                    case Paused:
                        Radio173885.this.updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                }

                // Every state change redraws the list so rows that depend on playback state pick
                // up the new state.
                RecyclerView.Adapter adapter = Radio173885.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts carry SEEK_POSITION, which defaults to 0 when the extra is
                // absent; without a seek bar only the label is updated.
                if (Radio173885.this.seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    Radio173885.this.seekBar.setProgress(position);
                    Radio173885.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    Radio173885.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) // shoutcast
            {
                // The title text rules: an empty or missing title shows no_track; while the
                // service is stopped, a real title is replaced by an empty string unless the
                // current status already is no_track; otherwise the broadcast title is used.
                String title = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (Radio173885.this.audioService != null
                        && Radio173885.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (Radio173885.this.statusText != null && ! Radio173885.this.statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                // else title is good as-is

                Radio173885.this.setTrackTitle(title);
            }
            else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action))
            {
                // Service error messages replace the track title; a missing message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    Radio173885.this.setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws, so callers must pass one
     * of the three types (setRingtone receives only those from the code shown).
     */
    private String getRingtoneTypeName(int type)
    {
        int labelRid;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelRid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelRid = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelRid = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(labelRid);
    }

    //--------------------------------------------------------------------------------------------
    // PlaylistManager callbacks

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: true when a service exists and either has
                // no playlist or has one matching the activity's previous playlist. Example: a
                // service playing another playlist gives !(false || (true && true)) = false, so
                // that playback is left alone.
                boolean audioServicePlaying = !(Radio173885.this.audioService == null
                        || (Radio173885.this.audioService.getPlaylist() != null && !Radio173885.this.audioService.getPlaylist().isSamePlaylist(Radio173885.this.playlist)));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Read before this.playlist is replaced, so the new playlist inherits the shuffle
                // mode of the one currently shown; repeat is reset to OFF.
                Playlist.ShuffleMode shuffle = Radio173885.this.getPlaylistMode();

                Playlist playlist = Radio173885_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio173885.this.playlist = playlist;
                    Radio173885.this.playlist.repeatMode = repeat;
                    Radio173885.this.playlist.shuffleMode = shuffle;

                    // Lines up the loaded playlist with whatever the service is playing before the
                    // adapter is rebuilt, so the list opens on the playing row.
                    this.syncLoadedPlaylist(Radio173885.this.playlist);

                    Radio173885.this.setupAdapter();

                    // Writes the playlist back through the manager; savePlaylist also makes it the
                    // manager's current playlist.
                    Radio173885.this.savePlaylist();

                    if (audioServicePlaying)
                    {
                        Radio173885.this.audioService.setPlaylist(Radio173885.this.playlist);
                        Radio173885.this.audioService.playerType = 3;
                    }

                    Radio173885.this.updateFromService();

                    if (Radio173885.this.audioService != null)
                    {
                        if (Radio173885.this.isPlayingCurrentPlaylist())
                        {
                            if (Radio173885.this.audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (Radio173885.this.blinker != null)
                                {
                                    Radio173885.this.blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded from file is rebuilt by expansion, which
                // answers with PLAYLIST_EXPANDED or an ERROR broadcast.
                Radio173885.this.expandPlaylist();
            }
            else if ("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation steps as a loaded playlist, without the save here because
                // expandPlaylist requests saving as part of the expansion; the refresh spinner is
                // hidden afterwards even when no playlist came back.
                boolean audioServicePlaying = !(Radio173885.this.audioService == null
                        || (Radio173885.this.audioService.getPlaylist() != null && !Radio173885.this.audioService.getPlaylist().isSamePlaylist(Radio173885.this.playlist)));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio173885.this.getPlaylistMode();

                Playlist playlist = Radio173885_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Radio173885.this.playlist = playlist;
                    Radio173885.this.playlist.repeatMode = repeat;
                    Radio173885.this.playlist.shuffleMode = shuffle;

                    this.syncLoadedPlaylist(Radio173885.this.playlist);

                    Radio173885.this.setupAdapter();

                    if (audioServicePlaying)
                    {
                        Radio173885.this.audioService.setPlaylist(Radio173885.this.playlist);
                        Radio173885.this.audioService.playerType = 3;
                    }
                }

                Radio173885.this.hideRefreshProgress();
            }
            else if ("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // The status extra must be a PlaylistStatus constant name, because valueOf
                    // throws otherwise; only ERROR_EXPANDING has an effect, stopping the refresh
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Aligns a freshly loaded playlist with the service. If the service's playlist is neither
         * the activity's own object nor the same playlist, it returns without touching the
         * service. Otherwise it selects the playing item in the loaded list, copies the playback
         * state, and hands the loaded playlist to the service.
         */
        private void syncLoadedPlaylist(Playlist playlist)
        {
            if (Radio173885.this.audioService != null && playlist != null)
            {
                Playlist activePlaylist = Radio173885.this.audioService.getPlaylist();
                if (activePlaylist != null)
                {
                    Playlist.prepare();

                    // unless the activity playlist itself is active, sync only when the loaded playlist matches the active one
                    if (!activePlaylist.equals(Radio173885.this.playlist))
                    {
                        if (!activePlaylist.isSamePlaylist(playlist))
                        {
                            return;
                        }

                        // ensure the playing item is selected in the loaded playlist
                        int index = activePlaylist.getCurrentIndex();
                        // The active playlist's index is trusted only if it points at the item the
                        // service is actually playing; if not, the item is searched for in the
                        // loaded list, first as an item and then by uri. Example: index 4 holds a
                        // different item, the uri is found at 7, so 7 becomes current.
                        if (index == -1 || !AudioItem.areSame(activePlaylist.getItem(index), Radio173885.this.audioService.getCurrentItem()))
                        {
                            AudioItem item = Radio173885.this.audioService.getCurrentItem();
                            if (item != null)
                            {
                                index = playlist.indexOf(item);
                                if (index == -1)
                                {
                                    index = playlist.indexOfUri(item.uri);
                                }
                            }
                            else
                            {
                                index = -1;
                            }
                        }

                        // An index of -1 or out of range leaves the loaded playlist's current
                        // index as it was.
                        if (playlist.isValidIndex(index))
                        {
                            playlist.setCurrentIndex(index);
                        }
                    }

                    playlist.playbackState = Radio173885.this.audioService.getState();
                }

                // Reached also when the service has no playlist, in which case the loaded one
                // becomes the service's playlist with no index changes.
                Radio173885.this.audioService.setPlaylist(playlist);
                Radio173885.this.audioService.playerType = 3;
            }
        }
    }

    /**
     * Starts SetRingtoneService for the item at the given playlist index, after checking in order:
     * external storage is mounted, a playlist exists, the index is valid, and the item is not a
     * live stream. Each failed check shows its own toast.
     */
    private void setRingtone(int ringtoneType, int ringtoneManagerType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(ringtoneType))
                {
                    item = playlist.getItem(ringtoneType);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Radio173885.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // do a sanity check so users aren't surprised to find missing ringtone when selecting from Wifi
                        if (hasTelephony() || ringtoneManagerType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent setIntent = new Intent(Radio173885.this, SetRingtoneService.class);
                            setIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
                            startService(setIntent);
                        }
                        else
                        {
                            Toast.makeText(Radio173885.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Radio173885.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Radio173885.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Radio173885.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneManagerType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A file counts as present only when the cache service is bound, the name is non-empty and the
     * path the service builds for it exists on disk.
     */
    private boolean cacheFileExists(String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with the playlist and the files on disk in the
     * background, then redraws the list if anything changed. The owner field must be set before
     * execute, because doInBackground dereferences it at once.
     */
    class CacheSyncTask extends AsyncTask
    {
        Radio173885 owner;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null)
            {
                // When isStorageReady is false every existence check below is false, so tracked
                // items are treated as if their files were missing.
                boolean wifi = NetworkUtils.isStorageReady();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                // Without an audio service only the cache flags are reconciled: a cached item
                // whose file exists is left alone, one whose file is missing is unflagged, and an
                // uncached DOWNLOADED item is flagged if its file exists or reset to NONE if not.
                if (owner.audioService == null)
                {
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (this.isCancelled())
                        {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (owner.cacheService.isTracked(key))
                            {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                if (cacheItem.cached)
                                {
                                    boolean exists = wifi && owner.cacheFileExists(cacheItem.fileName);
                                    if (exists)
                                    {
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(key, false);
                                }
                                else
                                {
                                    // Untracked or in-progress states other than DOWNLOADED are
                                    // skipped and do not count as a change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    boolean exists = wifi && owner.cacheFileExists(cacheItem.fileName);
                                    if (exists)
                                    {
                                        owner.cacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }

                    return changed;
                }

                // When the service plays a different playlist the comparison item is
                // AudioItem.empty(), so no row is treated as the current track.
                boolean matchingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                AudioItem currentItem = matchingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                int count = owner.playlist.size();

                for (int i = 0; i < count; i++)
                {
                    if (this.isCancelled())
                    {
                        break;
                    }

                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null)
                    {
                        String key = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);

                        if (owner.cacheService.isTracked(key))
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                            // Same flag reconciliation as the no-service pass, except that the
                            // loop continues so download and playback states can also be adjusted
                            // for the same item.
                            if (cacheItem.cached)
                            {
                                boolean exists = wifi && owner.cacheFileExists(cacheItem.fileName);
                                if (!exists)
                                {
                                    owner.cacheService.setItemFlag(key, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = wifi && owner.cacheFileExists(cacheItem.fileName);
                                if (exists)
                                {
                                    owner.cacheService.setItemFlag(key, true);
                                }
                                else
                                {
                                    owner.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are handed to the download queue only when downloads
                            // are allowed, and only when they are downloadable and not live
                            // streams.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    owner.cacheService.requestDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!matchingPlaylist || !sameTrack)
                                {
                                    owner.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's cache state mirrors the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused; other service states leave
                        // it unchanged.
                        if (matchingPlaylist && sameTrack)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                CacheItem.CacheState cacheState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                owner.cacheService.setItemState(key, cacheState);
                                changed = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object o)
        {
            // The result is the boxed boolean from doInBackground; the list is redrawn only when
            // something changed, the task was not cancelled and the list still exists.
            boolean changed = (Boolean) o;

            if (!this.isCancelled() && changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives fetched metadata for an item and shows it. The task and pending item are cleared at
     * once, and the dialog work is posted to the handler so it runs on the thread that built the
     * activity.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null)
        {
            final AudioItem finalItem = item;
            final TrackInfo2 finalInfo = trackInfo;

            this.handler.post(new Runnable()
            {
                public void run()
                {
                    // Removes the "getting track info" progress dialog so the next fetch creates a
                    // fresh one through onCreateDialog.
                    Radio173885.this.removeDialog(3);

                    // TrackInfo2.empty() is compared by reference and acts as "no metadata"; in
                    // that case only the item title and description are shown.
                    if (finalInfo != null && finalInfo != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        if (finalInfo.getSongTitle().length() > 0)
                        {
                            // The stream's song title, when present, goes below the station title
                            // after a blank line.
                            Radio173885.this.trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + finalInfo.getSongTitle();
                        }
                        else
                        {
                            Radio173885.this.trackInfoTitle = finalItem.title;
                        }

                        // Status text depends on whether status is non-zero, followed by lines for
                        // current and unique listeners, peak, maximum and bitrate, each separated
                        // by the platform line separator.
                        Radio173885.this.trackInfoShoutcast =
                                getString(finalInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, finalInfo.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, finalInfo.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, finalInfo.bitrate);
                    }
                    else
                    {
                        Radio173885.this.trackInfoTitle = finalItem.title;
                        Radio173885.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides their rows for
                    // stations.
                    Radio173885.this.trackInfoArtist = "";
                    Radio173885.this.trackInfoAlbum = "";
                    Radio173885.this.trackInfoYear = "";
                    Radio173885.this.trackInfoDescription = finalItem.description;
                    Radio173885.this.trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the dialog only when the flag is set.
                    Radio173885.this.showingTrackInfo = true;
                    Radio173885.this.showDialog(2);

                    Radio173885.this.isDifferentFromLast(finalItem.uri);
                }
            });
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is created once with a short
     * duration and its text replaced on each call.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null)
            {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Dialogs

    private static class ShowErrorRunnable implements Runnable
    {
        Radio173885 is;
        AudioItem item;

        ShowErrorRunnable(Radio173885 current, AudioItem itemToPlay)
        {
            this.is = current;
            this.item = itemToPlay;
        }

        public void run()
        {
            is.removeDialog(3);

            if (is.isDifferentFromLast(item.uri))
            {
                Toast.makeText(is, R.string.error_could_not_get_metadata, Toast.LENGTH_LONG).show();
            }
        }
    }

    private static String getAnalyticsEventName()
    {
        // Builds "radio_event".
        return "Radio".toLowerCase() + "_" + "event";
    }

    /**
     * Dialog 2 shows track info from a layout kept in trackInfoView for onPrepareDialog; dialog 3
     * is an indeterminate progress dialog shown while info is fetched. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2: // track info
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        Radio173885.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Radio173885.this.showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // item; removeDialog discards the instance so the next showDialog(3)
                        // builds it again.
                        if (Radio173885.this.infoTask != null)
                        {
                            Radio173885.this.infoTask.cancel(true);
                            Radio173885.this.infoTask = null;
                            Radio173885.this.pendingItem = null;

                            Radio173885.this.removeDialog(3);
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
     * For dialog 2, fills the title and shows each of the artist, album, year, station and
     * description rows only when its text is non-empty. For dialog 3, starts the info task for
     * pendingItem, since preparing that dialog is what launches a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        String dialogValue;

        if (id == 2)
        {

            if (this.showingTrackInfo && trackInfoView != null)
            {
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    dialogValue = this.trackInfoTitle;

                    // An empty or missing title shows the track_has_no_title text instead.
                    if (dialogValue == null || dialogValue.length() <= 0)
                    {
                        dialogValue = getString(R.string.track_has_no_title);
                    }
                    textView.setText(dialogValue);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the description has been
                        // laid out; scrolling before layout would have no content height to scroll
                        // into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Radio173885.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem finalItem = this.pendingItem;
            if (finalItem != null)
            {
                // Live streams fetch station info with StreamInfoTask unless their uri equals
                // lastFailedUrl; in that case the dialog is shown at once with empty info.
                if (finalItem.type.isLiveStream())
                {
                    if (this.isDifferentFromLast(finalItem.uri))
                    {
                        this.pendingItem = finalItem;

                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio173885StreamInfoListener(this, finalItem));

                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{finalItem.uri});
                    }
                    else
                    {
                        this.showTrackInfo(finalItem, TrackInfo2.empty());
                    }

                }
                else
                {
                    this.pendingItem = finalItem;
                    InfoCallback listener = new Radio173885TagInfoCallback(this, finalItem);

                    if (finalItem.isAsset())
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        this.infoTask = infoTask;

                        try
                        {
                            String fileName = finalItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are the playlist folder plus "/" plus the uri. Example:
                            // folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String fullFilename = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            infoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullFilename)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;

                            if (this.handler != null)
                            {
                                this.handler.post(new ShowErrorRunnable(this, finalItem));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask infoTask = new FileInfoTask(listener);
                        this.infoTask = infoTask;
                        infoTask.execute(new String[]{finalItem.uri});
                    }
                }
            }
            else
            {
                // Without a pending item, for example after recreation lost it, a runnable is
                // posted to report that there is no track info.
                if (this.handler != null)
                {
                    this.handler.post(new Radio173885NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * False for a null url; when lastFailedUrl is null any non-null url counts as different.
     */
    private boolean isDifferentFromLast(String url)
    {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    //--------------------------------------------------------------------------------------------
    // AndromoActivity methods

    volatile String lastFailedUrl;

    /**
     * Sets up the controls and list, restores saved dialog and menu state, reads the auto-play
     * request, and then either starts the playlist manager or builds the playlist from resources.
     * Binding the service and registering receivers is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);


        this.setToolbarTitle(R.string.Radio173885_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the radio controls layout; View.NO_ID leaves the inflated
            // root with the id it has in that layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View contentView = stub.inflate();

            if (contentView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are normally null here, so they are looked up and wired to this
        // activity's onClick.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null)
        {
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }

        //recycler view
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.defaultColor == -1)
        {
            this.defaultColor = StationNames.getDefaultId(this);
        }

        boolean trackInfoPending = false;
        // trackInfoPending is set when a dialog was showing or a fetch was in progress; it forces
        // a playlist load with a zero maximum age below.
        if (savedInstanceState != null)
        {
            // see if a task is in progress
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = this.showingTrackInfo;

            // The last failed url is restored from its own bundle key, as written by
            // onSaveInstanceState.
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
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
            if (this.statusText != null)
            {
                this.setTrackTitle(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // see if we were called from a notification
        boolean fromNotification = false;
        Intent intent = this.getIntent();

        if (intent != null)
        {
            // Auto-play from the intent is honoured only on a fresh launch; after recreation the
            // saved state wins, so rotation does not restart a track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        this.shouldAutoPlay = savedInstanceState == null && ! fromNotification;

        // When the manager is idle the playlist is loaded here. An expandable playlist goes
        // through the manager with a maximum file age; a fixed one is built directly from the
        // resource arrays and shown immediately.
        if (! Radio173885_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Load the playlist from file; will expand if necessary
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173885_track_types, R.array.Radio173885_track_files);
            if (this.playlistExpandable)
            {
                this.needRefresh = true;

                // 24 * 3600 * 1000 = 86,400,000 ms, one day. The age limit is dropped to 0 while
                // track info is showing or pending.
                final int MAX_AGE = 24 * 3600 * 1000;
                long maxAge = !this.showingTrackInfo && !trackInfoPending ? MAX_AGE : 0;
                this.startLoadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173885/radio_playlist_15";

                // The fixed playlist takes its files, titles, descriptions and types from parallel
                // resource arrays, and uses the class name as its id so isSamePlaylist can match
                // it against the service's playlist.
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio173885_track_files, R.array.Radio173885_track_titles, R.array.Radio173885_track_descriptions, R.array.Radio173885_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();

                this.playlist = loaded.build();

                // create the adapter
                setupAdapter();
            }
        }
        else
        {
            // The manager is already busy, so its result will arrive through
            // PlaylistManagerReceiver once onStart registers it. On a fresh start the expandable
            // and refresh flags are recomputed; otherwise they came from the saved state.
            if (savedInstanceState == null)
            {
                // Activity was started from history
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173885_track_types, R.array.Radio173885_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // An expansion in progress keeps the refresh spinner visible, deferred if the menu is
            // not built yet.
            if (Radio173885_PlaylistManager.isExpanding(this))
            {
                this.showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the text colour from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the background an expandable playlist is refreshed: an EXPANDED status
     * triggers a new expansion, and a SAVED one reloads the file if it is under one day old. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // only reexpand if there's a playlist
        if (this.playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status = Radio173885_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final int MAX_AGE = 24 * 3600 * 1000;
                this.startLoadPlaylist(MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILE if it is newer than maxAgeMillis.
     * PlaylistManagerReceiver installs the result on PLAYLIST_LOADED and expands instead on
     * PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.action.LOAD", null, this, Radio173885_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        this.startService(intent);
    }

    /**
     * Stores the pending ringtone request, then asks the user to open the system "modify system
     * settings" screen for this package. The result returns to onActivityResult under request code
     * 50, which resumes the request if access was granted.
     */
    private void requestWriteSettings(int requestCode, int id)
    {
        this.permissionRequestCode = requestCode;
        this.permissionRingtoneType = id;

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        Radio173885.this.permissionRequestCode = -1;
                        Radio173885.this.permissionRingtoneType = -1;
                        break;

                    default:
                        Radio173885.this.permissionRequestCode = -1;
                        Radio173885.this.permissionRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Radio173885.this.permissionRequestCode = -1;
                Radio173885.this.permissionRingtoneType = -1;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * From API 23 the write-settings grant is checked at runtime with Settings.System.canWrite;
     * below that it is treated as granted.
     */
    private boolean hasWriteSettingsPermission()
    {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only an explicit
     * PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Saves the list position before the activity may be stopped, so restoreScrollPosition can
     * return to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and when a playlist
     * exists also its playback state name and current index. commit writes synchronously.
     */
    void saveScrollPosition()
    {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles the control buttons. Play hands the activity's playlist to the service and starts at
     * its current index; pause and stop go straight to the service. Previous and next go to the
     * service only when it is playing this playlist, and otherwise just move the list selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;

                    // Falls back to track 0 only when there is no playlist; the current index is
                    // sent as-is otherwise.
                    int track = this.playlist != null ? this.playlist.getCurrentIndex() : 0;

                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioServiceIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", track);
                    audioServiceIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                    this.startService(audioServiceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(audioServiceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(audioServiceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (this.isPlayingCurrentPlaylist())
                {
                    Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(audioServiceIntent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio173885.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (this.isPlayingCurrentPlaylist())
                {
                    Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(audioServiceIntent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Radio173885.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and reports the new
                // mode in a toast.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
                // playlist it starts from OFF.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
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
     * Handles the toolbar menu. Items for which processed stays false are passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Radio173885.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
                break;

            // The scroll position is saved first so setupAdapter can restore it when the expanded
            // playlist arrives.
            case R.id.refresh:
                // Refresh station list
                this.saveScrollPosition();
                this.expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            // Share text priority: the service's now-playing text (unless it is no_track) plus the
            // current item's URL while the service is active; otherwise a description of the
            // selected playlist item; and, if that is still empty, a default message with the
            // station name.
            case R.id.share:
            {
                // see if there's anything to share
                String text = "";

                if (this.audioService != null && this.audioService.isActive())
                {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        text = text.length() > 0 ? text + " " : text;
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    // send default share message
                    text = getString(R.string.listening_to, StationNames.getName(this, this.defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                processed = true;
                break;
            }

            case R.id.stop:
                if (this.audioService != null)
                {
                    // send stop intent
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }

                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the audio service once, registers the audio, ringtone and playlist receivers on the
     * local broadcast manager, and then refreshes the controls. onStop undoes each of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (! this.serviceBound && ! this.bindRequested)
        {
            bindRequested = true;

            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startServiceIntent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Null checks keep a receiver from being registered twice if onStart runs again before
        // onStop.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // progress bar
        this.updateFromService();
    }

    /**
     * The manager's current playlist is set before the SAVE intent is sent, so the service saves
     * this playlist rather than an older one.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.action.SAVE", null, this, Radio173885_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio173885_PlaylistManager.setCurrentPlaylist(this.playlist);

        this.startService(intent);
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved unless the manager is
     * already saving or expanding.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable)
        {
            if (!Radio173885_PlaylistManager.isSavingOrExpanding(this))
            {
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (this.serviceBound)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the activity restarts.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * statusText is updated even when the view cannot be found, so the title survives recreation
     * through the saved state.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The pause button replaces the play button only when playing is true and the service is
     * playing this activity's playlist; in every other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean useButtons = playing && this.isPlayingCurrentPlaylist();

        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (useButtons)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (useButtons)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The activity is "in control" only when a service is bound, a playlist exists and the
     * service's playlist matches it according to isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row: the group id selects the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                // Track info is offered only when the item exists; otherwise a generic header is
                // used.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // ringtone
            if (this.ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            // notification
            if (this.notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            // alarm
            if (this.alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes group id as the action and item id as the playlist position. Handled groups return
     * true even when their guard prevents any action; unknown groups and item id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId != -1)
        {
            int groupId = item.getGroupId();

            boolean updated = false;

            switch (groupId)
            {
                case 6: // track info
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // Setting pendingItem before showDialog(3) is required, because
                            // onPrepareDialog reads it to start the fetch.
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                // Ringtone, notification and alarm each check write-settings access first; only
                // after it is granted does checkPermissionAndSetRingtone check storage permission.
                case 1: // ringtone
                    if (this.ringtoneEnabled)
                    {
                        if (this.hasWriteSettingsPermission())
                        {
                            this.checkPermissionAndSetRingtone(1, itemId);
                        }
                        else
                        {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (this.notificationSoundEnabled)
                    {
                        if (this.hasWriteSettingsPermission())
                        {
                            this.checkPermissionAndSetRingtone(2, itemId);
                        }
                        else
                        {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (this.alarmSoundEnabled)
                    {
                        if (this.hasWriteSettingsPermission())
                        {
                            this.checkPermissionAndSetRingtone(3, itemId);
                        }
                        else
                        {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;

                case 4: // share
                    if (this.shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // Falls back to the default station message when the description
                                // is empty.
                                String text = describeItem(audioItem);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, StationNames.getName(this, this.defaultColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Downloads the item and plays it when cached. A PLAY intent for this track is
                // wrapped in a PendingIntent and given to the cache service, along with a
                // PendingIntent that can reload this playlist.
                case 11: // download, then play when cached
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the platform does not merge the play and load PendingIntents into
                            // one.
                            int requestCode = RequestCodes.next();
                            Playlist playlistForIntent = this.playlist;
                            String playlistTitle = audioItem.title;

                            Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                            if (playlistForIntent != null)
                            {
                                intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", playlistForIntent.id);
                            }
                            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173885_PlaylistManager.getActionPrefix());

                            if (playlistTitle != null && !playlistTitle.isEmpty())
                            {
                                intent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", playlistTitle);
                            }

                            Intent loadIntent = Radio173885_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (playIntent != null)
                            {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY set to true and the
                                // play PendingIntent is sent to start the service.
                                if (this.cacheService != null)
                                {
                                    this.cacheService.download(audioItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without auto-play, directly or through a DOWNLOAD intent when
                // the cache service is not bound; live streams and non-downloadable items are
                // ignored.
                case 12: // queue download
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                        {
                            if (this.cacheService == null)
                            {
                                Intent intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                this.cacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // play
                    this.playTrack(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the chosen row is the current track of the
                // service's playlist, so a long press on another row cannot stop unrelated
                // playback.
                case 16: // pause
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setPaused(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17: // stop
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setPaused(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Resets the item's cached progress to 0; if the item is the service's current
                // track, the service is reset first. The list is redrawn only when something was
                // reset.
                case 18: // remove from cache
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (matchingPlaylist)
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setPaused(false);

                            this.audioService.reset();

                            if (this.cacheService != null)
                            {
                                this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                            }
                            updated = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                            updated = true;
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19: // delete cached file
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            if (this.cacheService == null)
                            {
                                Intent intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                this.cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        this.playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Pulls title, elapsed time and button state from the service, but only when it is playing
     * this activity's playlist. The title is fetched only when the title view is not cached, which
     * is the case after onStop or playTrack nulled it.
     */
    void updateFromService()
    {
        // only update from service if current playlist is in service
        if (this.audioService != null && this.isPlayingCurrentPlaylist())
        {
            if (this.audioService.isActive())
            {
                if (this.trackTitleView == null)
                {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Starts the one-second progress updater chain while playing.
                if (this.audioService.isPlaying() && this.currentTimeView != null)
                {
                    this.currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Selects the track and, if the adapter has an item at that index and a service is bound,
     * hands the playlist to the service and sends a PLAY intent with TRACK_INDEX. The selection is
     * kept even when no service is available.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPaused(false);

            // send play intent
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
            this.startService(playIntent);

            // Dropping the cached title view makes updateFromService fetch the new now-playing
            // text.
            this.trackTitleView = null;

            // bind to Service as needed; listeners unbound in onStop
            if (! this.serviceBound)
            {
                this.bindRequested = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateFromService();
            }
        }
    }

    /**
     * Saves the pending fetch, the dialog contents, the menu flags and the status text that
     * onCreate reads back. The dialog's scroll offset is saved only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // remember ScrollView position
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                this.trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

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
     * -1 means no swatch colour: the controls keep their background and only the text colours are
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private int textColor = 0xDFFFFFFF;
    private int themeTextColor = 0xDFFFFFFF;

    /**
     * Picks a text colour (the given one, or the toolbar theme's when given -1) and applies it as
     * an SRC_IN tint on the play, pause and stop icons and to the title and time labels. If the
     * theme attribute cannot be resolved, the previous textColor stays.
     */
    private void applyToolbarColors(int swatchColor)
    {
        // If a color was specified, use it as text color;
        // otherwise derive it from the toolbar theme
        if (swatchColor == -1)
        {
            int res = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (res != 0)
            {
                Context themedContext = ThemeUtils.obtainTheme(this, res);
                swatchColor = ThemeUtils.getTextColor(themedContext);
                this.textColor = swatchColor;
            }
        }
        else
        {
            this.textColor = swatchColor;
        }

        // themeTextColor defaults to the text colour and is replaced by the theme's secondary
        // colour when the theme can be resolved.
        this.themeTextColor = this.textColor;

        int res = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (res != 0)
        {
            Context themedContext = ThemeUtils.obtainTheme(this, res);
            this.themeTextColor = ThemeUtils.getSecondaryColor(themedContext, this.textColor);
        }

        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null)
        {
            buttonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null)
        {
            buttonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.textColor);
        }

        buttonView = (ImageView)findViewById(R.id.stop);
        if (buttonView != null)
        {
            buttonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Attaches or refreshes the list adapter for the current playlist, restores the saved scroll
     * position, and then applies any pending auto-play once both playlist and service exist.
     */
    private void setupAdapter()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio173885));
        }
        else
        {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null)
            {
                pa.setPlaylist(this.playlist);
            }
        }

        restoreScrollPosition();

        // this assumes the playlist is ready to play
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this is stopped || (paused && !matching). Example:
                // stopped gives true; paused on this same playlist gives false.
                boolean startPlaying = this.audioService.isStopped() || this.audioService.isPaused() && !matchingPlaylist;

                if (startPlaying)
                {
                    this.playTrack(this.autoPlayTrack);
                }

                // processed; reset
                this.autoPlayTrack = -1;
            }
            else
            {
                // Without an auto-play request nothing more is done, and the early return leaves
                // shouldAutoPlay as it is.
                if (!this.shouldAutoPlay)
                {
                    return;
                }

                // default is autoplay on start
                boolean matchingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                boolean startPlaying = this.audioService.isStopped() || this.audioService.isPaused() && !matchingPlaylist;

                if (startPlaying)
                {
                    this.playTrack(0);
                }
            }

            // reset for orientation changes and restore from state
            this.shouldAutoPlay = false;
        }
    }

    /**
     * Scrolls the list back to the row stored by saveScrollPosition, using 0 when none was stored.
     */
    void restoreScrollPosition()
    {
        int listIndex = 0;
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, saves its name under
     * REPEAT_MODE, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and separately on whatever playlist the
     * service holds, saves the mode name under PLAYLIST_MODE, and shows the message when given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Shuffle mode source in priority order: the activity's playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffle = null;

        if (shuffle == null)
        {
            if (this.playlist != null)
            {
                shuffle = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffle = this.audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Seeds the manager with a playlist built from the path, modes and id (the class name),
     * without the addTracks step that onCreate uses, and then starts an EXPAND that reads the
     * resource arrays and saves to PLAYLIST_FILE. The spinner shown here is hidden on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173885.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio173885_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173885/radio_playlist_15";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio173885_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173885_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173885_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173885_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173885_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.showRefreshProgress();
    }

    @Override
    protected boolean isParentReachable()
    {
        return Radio173885.parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio173885_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Finishes a storage-permission request started by checkPermissionAndSetRingtone: codes 1 to 3
     * set the matching sound for the stored playlist index when the first result is granted. The
     * pending request is cleared afterwards for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtone(this.permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the request code passed to startActivityForResult in requestWriteSettings;
        // once write access exists, the stored request continues to the storage-permission check,
        // and otherwise it is dropped.
        if (requestCode == 50)
        {
            // User returned from the write settings screen
            if (this.hasWriteSettingsPermission())
            {
                if (this.permissionRequestCode != -1 && this.permissionRingtoneType != -1)
                {
                    this.checkPermissionAndSetRingtone(this.permissionRequestCode, this.permissionRingtoneType);
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.permissionRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * File name the playlist manager uses for loading, saving and expanding this screen's
     * playlist.
     */
    private final static String PLAYLIST_FILE = "Radio173885_playlist.json";
}
