/*
 * Shows a list of audio tracks and live streams, plays them through a bound background audio
 * service, and offers per-track actions such as track info, sharing, ringtone setting and
 * download-cache handling. The playlist is built straight from resource arrays. When it counts as
 * expandable, a separate playlist manager service loads or expands it instead and reports back
 * through local broadcasts, which PlaylistManagerReceiver handles. onStart binds the audio service
 * and registers three local receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so broadcasts only reach the activity while it is started. The activity's playlist field
 * is shared with the service. onServiceConnected, syncPlaylist and the receivers reconcile the two
 * copies, and isPlaylistActive gates most UI updates. Track info uses the legacy showDialog pair:
 * preparing the progress dialog starts a metadata task, whose result ends in showTrackInfo and the
 * result dialog.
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
 * Acts as its own click listener for the player buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter it creates, passing itself for all three in
 * refreshPlaylistAdapter.
 */
public class Radio173873 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle key under which statusText, the last title shown, is saved in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Intent extra key for the playlist's maximum age in milliseconds, sent to the playlist
     * manager by loadPlaylist.
     */
    private static final String MAX_AGE_MILLISECS = "com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Dialog ids for the legacy showDialog API. DIALOG_TRACK_INFO shows fetched metadata, and
     * DIALOG_GET_TRACK_INFO is the progress dialog whose preparation starts the fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Path given to every playlist builder here, both the direct resource build in onCreate and
     * the expand skeleton in startPlaylistExpand.
     */
    static final String PLAYLIST_PATH = "Radio173873/radio_playlist_3";

    /**
     * Shared static helper, used in this class only by isParentReachable.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    /**
     * Set in onServiceConnected and cleared in onDestroy. Broadcasts and clicks can arrive before
     * the bind completes, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Bound cache service from cacheConnection. When it is null, the cache context actions fall
     * back to sending DOWNLOAD or DELETE intents to AudioCacheService instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheApi cacheBinding;
    private Radio173873.CacheSyncTask cacheSyncTask;

    private int toolbarColor;
    /**
     * The value -1 means not yet chosen. onCreate replaces it with StationNames.getDefaultId, and
     * the share actions pass it to StationNames.getName when there is no track text.
     */
    int accentColor = -1;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The track-info fields below are written by showTrackInfo, saved and restored through the
     * instance-state Bundle, and read by onPrepareDialog, so the dialog can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. A non-null value means a fetch is in progress: it is
     * saved as "GettingTrackInfo" and cleared when results arrive, the fetch fails or the progress
     * dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Compared with an item's uri by isDifferentFromLastBad. When the uri equals this value, a
     * live-stream fetch is skipped and empty info is shown. It is persisted under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through the manager service rather than being built in place. It
     * decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It is consumed once the
     * playlist and the service are both available, which starts the first track if nothing else is
     * playing.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only while needRefreshAction holds. Its expanded action view serves
     * as the progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the options menu existed, so onCreateOptionsMenu can
     * start the indicator once refreshMenuItem is set.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh item stays in the options menu. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. It is persisted so onPrepareDialog refills the
     * dialog after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Which ringtone action (1, 2 or 3) and which track await a permission result. -1 means none,
     * and both are reset after every result, refusal or cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * View references are looked up lazily through findViewById and cached. trackTitleView and
     * seekBar are set to null in onStop, and trackTitleView also in playTrackAt, to force a fresh
     * lookup.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * A single Toast is reused so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Default tint is white with alpha 0xdf (223 of 255). applyColors overwrites both tints from
     * the theme or the toolbar swatch.
     */
    private int tintColor = 0xdfffffff;
    private int accentTintColor = 0xdfffffff;

    /**
     * audioServiceBound is true from onServiceConnected until unbind or disconnect. bindRequested
     * blocks a second bindService while one is pending. onStop resets both.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;

    /**
     * The ringtone, notification and alarm flags start false and nothing here sets them, so those
     * context-menu entries are not added. Share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;

    private boolean blinkVisible = false;
    /**
     * Created during field initialisation on the thread that constructs the activity. Metadata
     * results and failures are posted through it so dialog work runs on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra. -1 means none, and it is reset
     * after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles playlists, refreshes the controls and
     * performs any pending one-shot auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder holds a reference to the service, which is dereferenced here to call it
            // directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Returns at once unless this activity's playlist is the one the service holds.
            updatePlaybackUi();

            // While the service is paused on this playlist, the time text blinks.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {

                blinker.start();
            }

            // If the service has no playlist, it gets this one. If it holds the same playlist, the
            // activity adopts the service's copy so the current index and state match. A different
            // playlist in the service is left untouched.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {

                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setPaused(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play is allowed only when the service is stopped, or paused on another
                // playlist. It never interrupts playback or a pause belonging to this playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));

                // For example, a launch with AutoPlayTrack=2 while the service is stopped plays
                // index 2. Either way both flags are cleared, so auto-play fires at most once per
                // launch.
                if (autoPlayTrack >= 0) {

                    if (canAutoPlay) {

                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    if (canAutoPlay) {

                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared. audioService keeps its reference until onDestroy, so the
            // other methods still null-check it rather than the flag.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the cache service. It records the binding and clears it again on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Switches the service to the shared cache file first, then merges this activity's own
            // cache file into it and deletes that file, so entries end up in one store.
            audioCacheService.switchTo("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio173873_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each run flips the time text between visible and invisible. BlinkController decides when it
     * runs, and blinker.stop callers set the view visible again afterwards.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public final void run() {

            if (timeCurrentView != null) {

                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    };
    private BlinkController blinker = new BlinkController(blinkRunnable);
    /**
     * Polls the service position once a second while playing. A position of -1 shows "0:00".
     * updatePlaybackUi first posts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Reschedules only while the service reports playing, so a pause or stop ends
                    // the loop. The next updatePlaybackUi call starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }


                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {

                        setTimeText(TimeFormatter.format(position));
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
     * Builds the share text "title (artist, album, year) uri" and wraps it in the listening_to
     * string. For example, title "Jazz", artist "Band", an empty album and year "1999" give "Jazz
     * (Band, 1999)". A track with a URL also gets a space and its uri appended.
     */
    private String describeTrack(AudioItem audioItem) {

        String description = "";

        if (audioItem != null) {

            // An empty or null title selects the second branch, which describes the item by its
            // uri alone.
            String text = (audioItem.title != null && audioItem.title.length() > 0) ? audioItem.title : "";

            if (text != null && text.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;

                // The parentheses appear only if at least one of artist, album or year is
                // non-empty. The parts that are present are joined by ", " in the fixed order
                // artist, album, year.
                if (validArtist || validAlbum || validYear) {

                    text += " (";

                    if (validArtist) {

                        text += artist;

                        if (validAlbum) {

                            text += ", " + album;
                        }

                        if (validYear) {

                            text += ", " + year;
                        }
                    } else {

                        if (validAlbum) {

                            text += album;

                            if (validYear) {

                                text += ", " + year;
                            }
                        } else if (validYear) {

                            text += year;
                        }
                    }

                    text += ")";
                }

                if (audioItem.hasUrl()) {

                    if (text.length() > 0) {

                        text += " ";
                    }

                    text += audioItem.uri;
                }

                description = text;
            } else {

                // Without a title, the description is the uri, or stays empty when the uri is
                // empty too.
                final String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {

                    description = audioItem.uri;
                }
            }
        }

        // Every path is formatted through listening_to, so even an item with neither title nor uri
        // returns that string with an empty argument.
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a ringtone-type sound, after the write-settings check. It remembers
     * the request, and if storage write permission is missing it asks for it and returns; the
     * answer arrives in onRequestPermissionsResult under the same code. With permission, the code
     * (1 ringtone, 2 notification, 3 alarm) is mapped to a RingtoneManager type.
     */
    private void setRingtoneWithPermission(final int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Reads pendingRequestCode rather than the parameter
                                        // because the listener runs later. The permission result
                                        // comes back under this code, which
                                        // onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio173873.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // Any choice other than OK clears the pending request, so
                                        // a later onActivityResult or permission result cannot
                                        // resume it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // The pending fields stay set here on purpose: onRequestPermissionsResult needs
            // pendingTrackIndex to know which track to use.
            return;
        }

        // Codes 1 to 3 are the same numbers used as context-menu group ids and permission request
        // codes, so all three switches must stay in step.
        switch (requestCode) {
            case 1: // ringtone

                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2: // notification sound

                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3: // alarm sound

                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:

                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to LOAD the saved JSON playlist, accepting it only if it
     * is no older than maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to startPlaylistExpand.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent playlistIntent = new Intent("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.action.LOAD", null,
                this, Radio173873_PlaylistManager.class);
        playlistIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173873_playlist.json");
        playlistIntent.putExtra(MAX_AGE_MILLISECS, maxAgeMillis);
        startService(playlistIntent);
    }

     /**
      * Receives fetched metadata for an item. Clearing the task and item first means
      * onSaveInstanceState stops recording a fetch in progress. The dialog work is posted through
      * the handler so it runs on the handler's looper thread.
      */
     void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // removeDialog discards the progress dialog completely, so the next
                    // showDialog(DIALOG_GET_TRACK_INFO) creates and prepares it again and starts a
                    // new fetch.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shouting;
                    String title;

                    // Info equal by reference to TrackInfo2.empty() is treated like null: only the
                    // item title is shown, with no status section.
                    if (info != null && info != TrackInfo2.empty()) {

                        final String separator = System.getProperty("line.separator");
                        title = item.title;

                        final String streamTitle = info.getSongTitle();
                        // A non-empty stream title is added under the item title after a blank
                        // line, that is, two line separators.
                        if (streamTitle.length() > 0) {

                            title += separator + separator + streamTitle;
                        }

                        // A non-zero status selects the online label. The listener counts, peak,
                        // maximum and bitrate follow, one per line, and the last line has no
                        // trailing separator.
                        shouting = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + separator;

                        shouting += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                        shouting += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                        shouting += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                        shouting += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {

                        title = item.title;
                        shouting = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shouting;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows in
                    // this dialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result dialog starts scrolled to the top. Only a recreation restores a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(Radio173873.DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
     * may be different objects, then persists it. getPlaylistMode reads the stored value first, so
     * it wins over the playlists' own modes on later loads.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {

        if (playlist != null) {

            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist;

        if (audioService != null) {

            servicePlaylist = audioService.getPlaylist();
        } else {

            servicePlaylist = null;
        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                // Stored as the enum name so Playlist.ShuffleMode.valueOf in getPlaylistMode can
                // restore it. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        // The menu paths pass null and show no toast. The shuffle indicator passes a message.
        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity playlist and stores its name under
     * REPEAT_MODE. Loaded and built playlists in this class start at OFF regardless of that value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {

            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {

            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playback is running and this playlist is the service's, and play
     * otherwise, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {

        final boolean v = playing && isPlaylistActive();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            playButton.setVisibility(v ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {

            pauseButton.setVisibility(v ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false for a null uri, and also when the uri equals lastBadHtml. In the live-stream
     * case both make onPrepareDialog show empty info without fetching.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First step for a ringtone action when the app cannot modify system settings. It stores the
     * pending request, and on OK opens the system write-settings screen for this app's package
     * with request code 50. onActivityResult re-checks the permission and continues with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Merges a freshly loaded playlist with the one the service holds, so playback continues on
     * the right track. The parameter shadows the field, and callers pass the field just after
     * assigning it. If the service holds a different playlist, it returns without handing over the
     * new one. If the service has none or the same one, the new playlist is handed over.
     */
    private void syncPlaylist(Playlist playlist) {

        if (audioService != null && playlist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.prepare();

                // Only a playlist that is not equal to the service's but is the same playlist
                // needs its cursor carried over.
                if (!servicePlaylist.equals(this.playlist)) {

                    if (!servicePlaylist.isSamePlaylist(playlist)) {

                        return;
                    }

                    int playIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is reused when it points at the item actually playing.
                    // Otherwise the item is searched for by identity, then by uri. For example, if
                    // the playing track moved from index 4 to 5 in the reloaded list, indexOf
                    // returns 5.
                    if (playIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            playIndex = playlist.indexOf(currentItem);

                            if (playIndex == -1) {

                                playIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {

                            playIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range for the new list, leaves the current
                    // index unchanged.
                    if (playlist.isValidIndex(playIndex)) {

                        playlist.setCurrentIndex(playIndex);
                    }
                }

                // Copies the service's playback state so saveListPosition stores the real state of
                // this playlist.
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. Otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and time text. A color of -1 means the
     * toolbar theme's text color, and any other value is used as given. onCreate passes -1, and
     * onToolbarSwatchReady passes the dark swatch, which may itself be -1.
     */
    private void applyColors(int color) {

        if (color == -1) {

            final int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {

                // If the toolbar theme attribute does not resolve (id 0), tintColor keeps its
                // previous value, starting at 0xdfffffff.
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {

            this.tintColor = color;
        }

        accentTintColor = this.tintColor;

        final int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {

            // The accent tint starts equal to the main tint and is replaced by the theme's
            // secondary color when a toolbar theme exists.
            accentTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), this.tintColor);
        }

        int tintColor = this.tintColor;

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {

            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {

            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {

            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {

            textView.setTextColor(tintColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {

            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs the checks in order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony present for the ringtone type. It then passes the item, playlist folder and
     * type to SetRingtoneService, whose outcome comes back as a RINGTONE_SET or ERROR broadcast.
     * Each failed check shows its own long toast.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                // An out-of-range index yields null, which is reported as "could not get selected
                // item" rather than throwing.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }

                    return;
                }

                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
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
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent
     * carrying the index. The item is looked up through the adapter, so recyclerView must be set.
     * If the service or item is null, nothing is played, but the cursor has already moved.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {

            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);

            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);

            startService(i);

            // Clearing the cached title view makes updatePlaybackUi re-read the now-playing text.
            trackTitleView = null;

            // Binding with the same play intent makes onServiceConnected refresh the UI once the
            // service arrives. When already bound, the refresh happens at once.
            if (!audioServiceBound) {

                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {

                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * comparisons reflect the newest title.
     */
    private void setTrackTitle(String trackTitle) {

        statusText = trackTitle;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        final int messageId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:

                messageId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                messageId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:

                messageId = R.string.alarm_sound;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        return getString(messageId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Rebuilds the playlist from the four resource arrays through the manager service. It first
     * hands the manager an empty skeleton with the path, automatic loading, the stored shuffle
     * mode, repeat OFF and the class name as id, through the manager's static setter. It then
     * sends the EXPAND intent, asking the manager to save to the JSON file afterwards.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops the progress indicator started at
     * the end.
     */
    private void startPlaylistExpand() {

        final Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173873_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = PLAYLIST_PATH;
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Radio173873_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173873_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173873_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173873_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173873_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173873_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners and the radio
     * row layout, or otherwise swaps in the current playlist. It then restores the saved scroll
     * position and performs any pending one-shot auto-play, using the same rule as
     * onServiceConnected. If the service is not yet bound, the flags stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173873));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {

                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {

                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingList)) {

                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so there is no flag to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat preferences live in a named preferences file rather than the activity's
     * own, which is used only for the scroll and track position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in priority order: stored preference, activity playlist, service,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode order = null;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {

            String storedMode = preferences.getString("PLAYLIST_MODE", null);

            if (storedMode != null) {

                order = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }

        if (order == null) {
            if (playlist != null) {

                order = playlist.shuffleMode;
            } else if (audioService != null) {

                order = audioService.getShuffleMode();
            } else {

                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top (0) if none was saved.
     */
    void restoreScrollPosition() {

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {

            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row as the scroll position. NO_POSITION, as in an empty list,
     * is stored as 0. The playlist's state and current index are saved with it. Nothing is written
     * before layoutManager exists.
     */
    void saveListPosition() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {

                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistActive() {

        // True only when a service is connected and its playlist is the same playlist as the
        // activity's. The receivers and the UI updates depend on this test.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {

        // Before API level 23 (M), writing system settings needs no runtime grant, so this returns
        // true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    private boolean hasTelephony() {

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // An unavailable TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on
        // a device without a phone radio, returns false.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as the progress indicator if the menu exists.
     * Otherwise it defers through startProgressWhenReady.
     */
    private void startRefreshProgress() {

        if (refreshMenuItem != null) {

            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {

            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a progress indicator
     * that is no longer wanted.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {

            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time text, progress polling and play/pause buttons, but only while this
     * playlist is the service's. The title is rewritten only when the cached view was cleared, as
     * in playTrackAt and onStop.
     */
    void updatePlaybackUi() {

        if (audioService == null || !isPlaylistActive()) {

            return;
        }

        if (audioService.isActive()) {

            if (trackTitleView == null) {

                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null) {

                // Starts the once-a-second progressUpdater loop, which ends by itself when
                // playback stops.
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {

            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the current playlist to the manager through its static setter, then sends SAVE for the
     * JSON file. The resulting PLAYLIST_SAVED broadcast is received but needs no handling.
     */
    private void savePlaylist() {

        Intent i = new Intent("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.action.SAVE", null, this, Radio173873_PlaylistManager.class);
        i.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173873_playlist.json");

        Radio173873_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    @Override
    public final void onItemClick(int index) {

        // Negative indexes, which can come from a row without a position, are ignored.
        if (index < 0) {

            return;
        }

        playTrackAt(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the track index, which
     * onContextItemSelected reads back. With the flags as initialised, a valid item gets only the
     * track-info and share entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {

                menu.setHeaderTitle(audioItem.title);

                // Group 6 is the track-info case in onContextItemSelected.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {

                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {

                menu.add(1,
                        index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {

                menu.add(2,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {

                menu.add(3,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {

                menu.add(4,
                        index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio173873_activity_title);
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

        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Request 50 comes from requestWriteSettings. If the grant now holds and a request is pending,
     * it continues to the storage-permission step. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 50: // write settings request

                if (canWriteSettings()) {

                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the player control buttons. Play, pause and stop become service intents. Prev and
     * next go through the service when this playlist is active, and otherwise only move the
     * playlist cursor. The shuffle indicator toggles between two modes, and the repeat indicator
     * cycles through three.
     */
    @Override
    public final void onClick(View view) {

        if (view != null) {

            final int id = view.getId();

            if (id == R.id.play) {

                if (audioService == null) {

                    return;
                }

                // Handing over this playlist first makes the play action start it even if the
                // service held another playlist. Without a playlist, the index extra defaults to
                // 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);

                startService(i);

                getEventPrefix();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {

                if (audioService == null) {

                    return;
                }

                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(i);
            } else if (id == R.id.stop) {

                if (audioService == null) {

                    return;
                }

                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(i);
            } else if (id == R.id.prev) {

                // isPlaylistActive also guarantees audioService is non-null here.
                if (isPlaylistActive()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {

                        // When this playlist is not playing, only the cursor moves and the list is
                        // redrawn to show it. Nothing starts playing.
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        return;
                    }
                }
            } else if (id == R.id.next) {

                if (isPlaylistActive()) {

                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        return;
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // Any mode other than SEQUENTIAL counts as on, so a tap switches it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
                // playlist the state is read as OFF, so the first tap selects ONE_TRACK.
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
    }

    /**
     * Dispatches a context-menu choice by group id, with the item id as the track index. An id of
     * -1 or an unknown group goes to the base class. Every handled group returns true even if its
     * action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        final int index = item.getItemId();

        if (index != -1) {

            final int groupId = item.getGroupId();

            switch (groupId) {
                case 1: // set as ringtone

                    // Each ringtone-type action goes straight to the storage-permission step when
                    // settings may already be written, and otherwise asks for that grant first.
                    // Both paths end in startSetRingtone.
                    if (ringtoneEnabled) {

                        if (canWriteSettings()) {

                            setRingtoneWithPermission(1, index);
                        } else {

                            requestWriteSettings(1, index);
                        }
                    }

                    break;

                case 2: // set as notification sound

                    if (notificationEnabled) {

                        if (canWriteSettings()) {

                            setRingtoneWithPermission(2, index);
                        } else {

                            requestWriteSettings(2, index);
                        }
                    }

                    break;

                case 3: // set as alarm sound

                    if (alarmEnabled) {

                        if (canWriteSettings()) {

                            setRingtoneWithPermission(3, index);
                        } else {

                            requestWriteSettings(3, index);
                        }
                    }

                    break;

                case 6: // track info

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {

                            // onPrepareDialog reads trackInfoItem to decide what to fetch, so it
                            // must be set before showDialog.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                    break;

                // Download then play: a PLAY intent for AudioService is built with the track
                // index, playlist id, manager prefix, title and a PendingIntent that reloads the
                // playlist JSON. It is wrapped in a PendingIntent that the cache service receives
                // with the download request. Each PendingIntent gets its own request code from
                // RequestCodes.next().
                case 11: // download and play
                    final PendingIntent autoPlayIntent;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            final int playRequest = RequestCodes.next();

                            final Playlist savedPlaylist = playlist;
                            final String title = audioItem.title;

                            final Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);

                            if (savedPlaylist != null) {

                                intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", savedPlaylist.id);
                            }

                            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173873_PlaylistManager.getActionPrefix());

                            if (title != null) {

                                if (!title.isEmpty()) {

                                    intent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                                }
                            }

                            final Intent loadIntent = Radio173873_PlaylistManager.createLoadIntent(this, "Radio173873_playlist.json");

                            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            autoPlayIntent = PendingIntent.getService(this, playRequest, intent, 0);

                            if (autoPlayIntent != null) {

                                // When the cache service is bound it is called directly. Otherwise
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // true and the same PendingIntent.
                                if (audioCacheService != null) {

                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {

                                    final Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();

                                // The choice still counts as handled after the failure toast.
                                return true;
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                // Queues the download without auto-play, directly or through a DOWNLOAD intent
                // with AUTOPLAY false. Live streams and non-downloadable items are skipped.
                case 12: // add to download queue

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            final Intent intent;

                            if (audioCacheService == null) {

                                intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {

                                audioCacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }

                    break;

                case 13: // remove from download queue

                    // Removal needs a bound cache service. There is no intent path for it.
                    if (playlist != null && audioCacheService != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {

                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case 19: // delete from download cache
                    Intent intent;

                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {

                            if (audioCacheService == null) {

                                intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {

                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }

                    break;

                // Groups 14 and 15 both play the track. playIntent is declared here and reused by
                // the later cases, since a switch's cases share one scope.
                case 14: // play stream
                case 15: // play
                    Intent playIntent;

                    playTrackAt(index);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    break;

                case 16: // pause

                    // Pause and stop act only on the track currently selected in the active
                    // playlist. A choice on any other row does nothing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {

                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }

                    break;

                case 17: // stop

                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {

                        audioService.playerType = 3;
                        audioService.setPaused(false);

                        playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }

                    break;

                case 18: // replay from the start
                    boolean changed = false;

                    if (audioService != null && playlist != null) {

                        // On the current track of the active playlist, the service is reset and
                        // the stored progress set to 0. On any other track, only the stored
                        // progress is cleared, which needs the cache service. The list is redrawn
                        // only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                            audioService.playerType = 3;
                            audioService.setPaused(false);
                            audioService.reset();

                            if (audioCacheService != null) {

                                audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {

                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                            changed = true;
                        }

                        if (changed) {

                            RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();

                            if (adapter != null) {

                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 4: // share

                    if (shareEnabled) {

                        final Intent shareIntent;
                        int messageId = 0;

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {

                                String description = describeTrack(audioItem);
                                // An empty description falls back to the station name for
                                // accentColor.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {

                                messageId = R.string.error_could_not_get_selected_item;

                                shareIntent = null;
                            }
                        } else {

                            messageId = R.string.error_no_playlist;

                            shareIntent = null;
                        }

                        if (shareIntent != null) {

                            startActivity(shareIntent);
                        } else if (messageId != 0) {

                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                default:

                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls, the list and the restored state, then picks the playlist source. When
     * the manager is idle, an expandable playlist is loaded through it and a fixed one is built in
     * place. When the manager is busy, it only waits for its broadcast. Ads, rotation and theme
     * colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent startIntent;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173873_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {

            // Inflating radio_controls in place of the stub with NO_ID as the inflated id keeps
            // the inflated root's own layout id.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();

            if (view == null) {

                viewStub.setVisibility(View.GONE);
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

        boolean stopped = false;
        boolean retained = false;
        boolean fromNotification = false;

        if (accentColor == -1) {

             accentColor = StationNames.getDefaultId(this);
        }

        if (savedInstanceState != null) {

            boolean hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was running when the state was saved, or a track-info dialog that was
            // open, forces a fresh playlist load with max age 0 below.
            stopped = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            String title = savedInstanceState.getString(STATUS_TEXT);
            statusText = title;

            if (statusText != null) {

                setTrackTitle(title);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            retained = hasTrackInfo;
        }

        startIntent = getIntent();

        if (startIntent != null) {

            // The auto-play index is read only on a fresh start, so a rotation does not replay the
            // launch request.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch not opened from a notification may start the first track once the service
        // and the playlist are both ready.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        if (!Radio173873_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173873_track_types, R.array.Radio173873_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // For example, a fresh start passes 86400000 ms (24 hours), so a saved playlist up
                // to a day old is reused. A recreation with track info pending passes 0.
                loadPlaylist(stopped || retained ? 0 : 86400000L);
            } else {

                final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

                playlistBuilder.path = PLAYLIST_PATH;

                final Playlist.PlaylistExpander resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Radio173873_track_files, R.array.Radio173873_track_titles,
                        R.array.Radio173873_track_descriptions, R.array.Radio173873_track_types);

                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {

            // On recreation these flags were already restored from the Bundle. Only a fresh start
            // recomputes them while the manager is busy.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173873_track_types, R.array.Radio173873_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The result of the running expansion arrives through the receiver registered in
            // onStart, which stops this indicator.
            if (Radio173873_PlaylistManager.isExpanding(this)) {

                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            lastRotation = display.getRotation();
        }

        // Theme-derived colors are used until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * Dialogs are created once per id and reused until removeDialog. The track-info view is kept
     * in trackInfoView for onPrepareDialog and onSaveInstanceState. OK or cancel clears
     * showingTrackInfo, so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int index) {
        final Dialog dialog;
        switch (index) {
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case DIALOG_GET_TRACK_INFO:

                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling cancels the task, forgets the item and removes the dialog, so
                        // the next request builds a fresh progress dialog and fetch. If no task is
                        // running, cancelling does nothing more.
                        if (metadataTask != null) {

                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:

                return super.onCreateDialog(index);
        }

        return dialog;
    }

    /**
     * Pins share as an always-visible action with its icon, or removes it. The refresh item is
     * kept only when needRefreshAction holds, and a progress indicator deferred earlier is started
     * now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {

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

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {

                startRefreshProgress();
            }
        } else {

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        // Loads the banner into the content ad layout again once the base class signals a delayed
        // load.
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {

        // The task is cancelled and the item cleared so a late callback finds no fetch in
        // progress.
        if (metadataTask != null) {

            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The shuffle items leave handled false, so the base class also sees them. Repeat items count
     * as handled only when a playlist exists. goto_current_track always shows the no_current_track
     * toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }

                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.stop:

                if (audioService != null) {

                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(i);
                }

                handled = true;

                break;

            case R.id.refresh:

                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when the rebuilt list arrives.
                saveListPosition();
                startPlaylistExpand();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:

                String shareText = "";

                // With an active service, the share text is the now-playing text, unless it is the
                // no_track placeholder, followed by the current item's uri. Otherwise the
                // playlist's current item is described. The station name is the last fallback.
                if (audioService != null && audioService.isActive()) {

                    String playerText = audioService.getNowPlayingText();

                    if (playerText != null && playerText.length() > 0 &&
                            !playerText.equals(getString(R.string.no_track))) {

                        shareText = getString(R.string.listening_to, playerText);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl()) {

                        if (shareText.length() > 0) {

                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {

                    shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                handled = true;

                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
        // The scroll position is saved on every pause, so restoreScrollPosition can return to it
        // when the list is shown again.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it fills the view from the trackInfo fields.
     * For DIALOG_GET_TRACK_INFO it starts a metadata fetch chosen by item type, or posts a no-info
     * runnable when there is no item.
     */
    @Override
    protected void onPrepareDialog(int index, Dialog dialog) {

        super.onPrepareDialog(index, dialog);

        if (index == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {
                View heading;
                View line;
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {

                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The artist, album, year, status and description sections follow one pattern:
                // heading, divider line and text are shown together when the value is non-empty
                // and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {

                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoArtist);

                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {

                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {

                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {

                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {

                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {

                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {

                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {

                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);


                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (heading != null) {

                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {

                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog lays out. Otherwise the
                        // content would not be tall enough yet to reach a restored offset.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {

                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (heading != null) {

                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {

                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {

                        textView.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (index == DIALOG_GET_TRACK_INFO) {

            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {

                    // For a live stream, StreamInfoTask fetches the stream's status for the uri. A
                    // uri that matches lastBadHtml, or is null, shows empty info at once.
                    if (isDifferentFromLastBad(audioItem.uri)) {

                        trackInfoItem = audioItem;

                        Radio173873StreamInfoListener callback = new Radio173873StreamInfoListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {

                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {

                    trackInfoItem = audioItem;

                    Radio173873TagInfoCallback callback = new Radio173873TagInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {

                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;

                        try {

                            String uri = audioItem.uri;

                            // A playlist folder prefixes the asset path. For example, folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            final String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {

                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException for a missing asset. The catch clears the
                            // fetch state and posts the asset-failure runnable, so the progress
                            // dialog is not left running.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {

                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio173873AssetInfoFailedRunnable(this, audioItem));
                            }
                        }
                    } else {

                        // Items that are neither live streams nor assets are read from their uri
                        // by FileInfoTask.
                        FileInfoTask task = new FileInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {

                handler.post(new Radio173873NoTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a ringtone-type action after the storage permission dialog, using the track stored
     * in pendingTrackIndex. An empty grantResults array, as when the request is interrupted,
     * counts as refused. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {

        switch (code) {
            case 1: // ringtone

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2: // notification sound

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3: // alarm sound

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(code, permissions, grantResults);

                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only manager-driven playlists are refreshed here. An EXPANDED status starts another
        // expansion, and SAVED reloads the JSON if it is under 24 hours old.
        if (playlistExpandable) {

            AdManager.onRestart();

            final PlaylistStatus status = Radio173873_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(86400000L);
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

        // Marks that the activity is being recreated with a retained instance. onPause clears the
        // flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the reads in onCreate. "GettingTrackInfo" is written only while a
     * fetch is pending. The scroll offset is captured only while the dialog shows, and onCreate
     * otherwise reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        final AudioItem audioItem = trackInfoItem;

        if (audioItem != null) {

            outState.putParcelable("GettingTrackInfo", audioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {

                trackInfoScrollY = view.getScrollY();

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

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the preferred player type, binds the service at most once per start cycle, and
     * registers the service, ringtone and playlist-manager receivers if they are not already
     * registered. It then refreshes the controls, which does nothing until the service is bound.
     */
    @Override
    public void onStart() {

        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // bindRequested covers the gap between bindService and onServiceConnected, so a quick
        // restart cannot bind twice.
        if (!audioServiceBound && !bindRequested) {
            Intent intent;

             bindRequested = true;
            intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter;

            filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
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

            IntentFilter filter;

            filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio173873.SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio173873.PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // A manager-driven playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio173873_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds and clears both flags, so the next onStart binds again. audioService itself
        // keeps its reference.
        if (audioServiceBound) {

            unbindService(audioConnection);

            audioServiceBound = false;
            bindRequested = false;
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

        // Cached views are dropped, so the next start looks them up again and updatePlaybackUi
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * The light swatch colors the controls background. The dark swatch becomes the icon and text
     * tint, and -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int lightSwatch, int darkSwatch) {

        if (lightSwatch != -1) {

            toolbarColor = lightSwatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {

                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(darkSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        // audio_main is the layout that holds the ad layout, the recycler and the music_controls
        // stub that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
            @Override
            public final void onReceive(Context context, Intent intent) {

                final String actionCode = intent.getAction();

                if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(actionCode)) {

                } else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(actionCode)) {

                }
        }
    }

    /**
     * Walks the playlist in the background, bringing cache records in line with the files on disk
     * and with the service's playback state. It returns whether anything changed, so onPostExecute
     * can redraw the list. The activity field must be assigned before execute, because
     * doInBackground dereferences it at once. onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio173873 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            int i = 0;
            boolean dirty = false;
            boolean cacheOnWifi = false;

            Radio173873 activity = this.activity;

            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {

                    // When isStorageReady is false, every file check below fails. A flagged item
                    // then loses its flag, and a DOWNLOADED item is reset to NONE.
                    cacheOnWifi = NetworkUtils.isStorageReady();
                    final boolean autoDownload = NetworkUtils.isDownloadAllowed();

                    if (activity.audioService != null) {
                        final boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // When this playlist is not the service's, items are compared against
                        // AudioItem.empty() instead of the item being played.
                        final AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        final int m = activity.playlist.size();

                        // isCancelled is checked before each item, so a cancel stops the walk
                        // between items.
                        while (i < m && !isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                final String uri = item.uri;
                                final boolean isCurrentTrack = item.isSameAs(currentItem);

                                if (activity.audioCacheService.isTracked(uri)) {
                                    CacheItem o = activity.audioCacheService.getCacheItem(uri);
                                    CacheItem.CacheState state;

                                    // A cached flag with no file behind it is cleared. A
                                    // DOWNLOADED state without the flag is checked against the
                                    // file: the flag is set if the file exists, and the state
                                    // drops to NONE if it does not.
                                    if (o.cached) {

                                        boolean DownloadedFileIsValid = false;


                                        if (cacheOnWifi) {

                                            if (activity.audioCacheService != null) {

                                                if (o.fileName != null && o.fileName.length() > 0) {

                                                    File file = new File(activity.audioCacheService.getItemPath(o.fileName));

                                                    if (file.exists()) {

                                                        DownloadedFileIsValid = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (!DownloadedFileIsValid) {

                                            activity.audioCacheService.setItemFlag(uri, false);

                                            dirty = true;
                                        }
                                    } else if (o.state == CacheItem.CacheState.DOWNLOADED) {


                                        boolean DownloadedFileIsValid = false;

                                        if (cacheOnWifi) {

                                            if (activity.audioCacheService != null) {

                                                if (o.fileName != null && o.fileName.length() > 0) {

                                                    File file = new File(activity.audioCacheService.getItemPath(o.fileName));

                                                    if (file.exists()) {

                                                        DownloadedFileIsValid = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (DownloadedFileIsValid) {

                                            activity.audioCacheService.setItemFlag(uri, true);

                                        } else {

                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }

                                        dirty = true;
                                    }

                                    state = o.state;

                                    // QUEUED entries start downloading when downloads are allowed.
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // active current one becomes STOPPED.
                                    if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                        if (item.isDownloadable() && !item.type.isLiveStream()) {

                                            activity.audioCacheService.requestDownload(item.uri);
                                        }

                                    } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                            && (!isPlaylistActive || !isCurrentTrack)) {

                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);

                                        dirty = true;
                                    }
                                }

                                // The current track of the active playlist gets STREAMING, PLAYING
                                // or PAUSED from the service, whether or not the cache tracked it
                                // before.
                                if (isPlaylistActive && isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {

                                        if (activity.audioService.isStreaming()) {

                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        } else {

                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        }

                                        dirty = true;
                                    } else if (activity.audioService.isPaused()) {

                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);

                                        dirty = true;
                                    }
                                }
                            }

                            ++i;
                        }
                    } else {

                        // Without a bound audio service, only the flag and file reconciliation
                        // runs. No playback states are changed.
                        int m = activity.playlist.size();

                        while (i < m && !isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);

                            if (item != null) {

                                final String uri = item.uri;

                                if (activity.audioCacheService.isTracked(uri)) {

                                    CacheItem o = activity.audioCacheService.getCacheItem(uri);
                                    boolean DownloadedFileIsValid;

                                    if (o.cached) {

                                        DownloadedFileIsValid = false;

                                        if (cacheOnWifi) {

                                            if (activity.audioCacheService != null) {

                                                if (o.fileName != null && o.fileName.length() > 0) {

                                                    File file = new File(activity.audioCacheService.getItemPath(o.fileName));

                                                    if (file.exists()) {

                                                        DownloadedFileIsValid = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (!DownloadedFileIsValid) {

                                            activity.audioCacheService.setItemFlag(uri, false);

                                            dirty = true;
                                        }
                                    } else if (o.state == CacheItem.CacheState.DOWNLOADED) {

                                        DownloadedFileIsValid = false;

                                        if (cacheOnWifi) {

                                            if (activity.audioCacheService != null) {

                                                if (o.fileName != null && o.fileName.length() > 0) {

                                                    File file = new File(activity.audioCacheService.getItemPath(o.fileName));

                                                    if (file.exists()) {

                                                        DownloadedFileIsValid = true;
                                                    }
                                                }
                                            }
                                        }

                                        if (DownloadedFileIsValid) {

                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {

                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }

                                        dirty = true;
                                    }
                                }
                            }

                            ++i;
                        }
                    }
                } else if (activity.playlist != null) {

                    AudioCacheService reference = activity.audioCacheService;
                }
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            boolean dirty = ((Boolean) result).booleanValue();
            RecyclerView.Adapter adapter;

            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && dirty && activity.recyclerView != null) {

                adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
     * playlist with repeat OFF and the stored shuffle mode, merge it with the service and redraw
     * the list. NOT_LOADED falls back to expanding from resources. An ERROR_EXPANDING status stops
     * the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {

            Playlist list;

            final String actionCode = intent.getAction();
            boolean isPlaylistActive = false;

            if ("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionCode)) {

                // Decided against the old playlist before it is replaced. A service with no
                // playlist, or with the same playlist, receives the new one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {

                    isPlaylistActive = true;
                }

                final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode order = getPlaylistMode();

                list = Radio173873_PlaylistManager.getCurrentPlaylist();

                if (list != null) {

                    Radio173873.this.playlist = list;
                    Radio173873.this.playlist.repeatMode = mode;
                    Radio173873.this.playlist.shuffleMode = order;

                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();

                    // The loaded list is saved straight back, so the JSON file holds the modes
                    // just applied.
                    savePlaylist();

                    if (isPlaylistActive) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the time blink if the service is paused on this playlist, matching
                    // onServiceConnected.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {

                        blinker.start();
                    }
                }
            } else if ("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionCode)) {

                startPlaylistExpand();
            } else if ("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionCode)) {

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {

                    isPlaylistActive = true;
                }

                final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode order = getPlaylistMode();

                list = Radio173873_PlaylistManager.getCurrentPlaylist();

                if (list != null) {

                    Radio173873.this.playlist = list;
                    Radio173873.this.playlist.repeatMode = mode;
                    Radio173873.this.playlist.shuffleMode = order;

                    syncPlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (isPlaylistActive) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionCode)) {
            } else if ("com.ixlevan.lisbonradios.Radio173873.PlaylistManager.broadcast.ERROR".equals(actionCode)) {

                final String statusString = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:

                            stopRefreshProgress();

                            break;

                        default:

                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the player controls from the audio service's broadcasts. Every broadcast is ignored
     * while this playlist is not the service's, so another screen's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {

            final String actionCode = intent.getAction();
            final boolean isPlaylistActive = isPlaylistActive();

            if (!isPlaylistActive) {

                return;
            }

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(actionCode)) {

                final String stateString = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");

                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);

                // A missing state extra makes valueOf throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time made visible again, and resets the progress to "0:00".
                    case Preparing:

                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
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

                        // On stop, the title is blanked unless it already shows the no_track text,
                        // so that placeholder stays.
                        if (statusText != null) {

                            if (!statusText.equals(getString(R.string.no_track))) {

                                setTrackTitle("");
                            }
                        }

                        break;

                    case Playing:

                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {

                            blinker.stop();

                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows the play button and starts the time blink, which Preparing,
                    // Stopped and Playing all stop.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinker != null) {

                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(actionCode)) {

                if (seekBar != null) {

                    final int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {

                    int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionCode)) {

                String nowPlayingText = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. A new text arriving while stopped, with
                // a real title on screen, blanks it. For example, stopped with "Song" shown and
                // new text "Other" gives "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(actionCode)) {
            } else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(actionCode)) {

                // A service error message replaces the title. A broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");

                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

}
