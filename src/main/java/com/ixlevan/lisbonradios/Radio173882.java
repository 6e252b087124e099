/*
 * Shows one radio playlist as a scrolling list with a play, pause and stop bar, and drives
 * playback through a bound AudioService that it controls with intents. The playlist is either
 * built at once from resource arrays or loaded and expanded by Radio173882_PlaylistManager, which
 * reports back through local broadcasts that PlaylistManagerReceiver handles. onStart binds the
 * service and registers three receivers, and onStop reverses both, so playback state reaches the
 * screen only between those calls, through AudioServiceReceiver and a once-a-second position poll.
 * Long-pressing a row opens actions such as track info, ringtone setting through permission
 * dialogs, sharing and cache downloads.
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

import com.ixlevan.lisbonradios.AudioService.PlaybackState;
import com.ixlevan.lisbonradios.CacheItem.CacheState;
import com.ixlevan.lisbonradios.Playlist.AdvanceReason;
import com.ixlevan.lisbonradios.Playlist.RepeatMode;
import com.ixlevan.lisbonradios.Playlist.ShuffleMode;

public class Radio173882 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; the shown code uses it only to answer
     * isParentReachable.
     */
    private static AndromoActivity.AndromoHelper sharedHelper = new AndromoActivity.AndromoHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh menu item only while the options menu exists and refreshNeeded is true.
     * When it is null, showRefreshAction can only record the request in progressPending.
     */
    private MenuItem refreshItem;
    /**
     * True when refresh progress was asked for before the menu item existed. onCreateOptionsMenu
     * then expands the item, and the flag is saved and restored with the instance state.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it is saved with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * Set only on a fresh launch that did not come from a notification. It is cleared the first
     * time both the service and the playlist are present, so autoplay from track 0 happens at most
     * once per launch.
     */
    private boolean autoPlayPending;
    /**
     * Whether the track list comes from Radio173882_PlaylistManager (load or expand) instead of
     * being built directly. It gates saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    private int toolbarTextColor = -536870913;
    private int toolbarAltColor = -536870913;

    /**
     * Reflects the audioConnection callbacks, and onStop also clears it after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Keeps onStart from issuing a second bindService while a bind is still outstanding. It is set
     * before each bind and cleared only in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. It is checked for null
     * before use because the binder's reference may yield null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * The four flags below gate the ringtone, notification, alarm and share entries in the row
     * context menu and in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    /**
     * Phase of the time-display blink; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title should be cleared.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These two fields carry the chosen sound type (1 ringtone, 2 notification, 3 alarm) and track
     * index through the permission dialogs and system screens. -1 in either means no request is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private TextView trackTitleView;
    private final Handler handler = new Handler();
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state so rotation does not restart playback. -1 means none; it takes priority over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi bindingCallback;
    private int toolbarBgColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Stays -1 until onCreate fills in the default station id. It names the station in share text
     * when no track text is available.
     */
    int stationId = -1;
    /**
     * The fields below hold the track info dialog's state so it can be rebuilt after recreation.
     * onSaveInstanceState writes them and onCreate reads them back.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or null. If it survives recreation, onCreate forces a
     * fresh playlist load, and preparing the progress dialog uses it to start the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a write made on another thread is seen here. isNewBadHtml compares stream
     * URIs against it, and a live stream whose URI matches skips the network fetch and shows empty
     * info.
     */
    volatile String lastBadHtml;

    /**
     * On connection this stores the service, refreshes the control bar, reconciles which playlist
     * object the service and the activity share, and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so isPlaylistPlaying reflects whatever
            // playlist the service already held when it connected.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                    // We're paused, so start blinking.
                    blinkOn();
                }
            }

            // Adopt the service's playlist if it is the same one, otherwise hand ours to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. A non-empty service playlist that matches ours is
                // adopted, so both sides share one object and its index and state. A null or empty
                // service playlist is replaced with ours. A non-empty service playlist that is a
                // different playlist is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // 3 is the same player type value this activity puts in its PLAYER_TYPE
                        // intent extras.
                        audioService.playerType = 3;
                        audioService.setPaused(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                }

                // A track index from the launching intent wins over plain autoplay from track 0.
                // Both flags are cleared so autoplay happens only once per launch. As in
                // refreshTrackList, a service that is already playing is left alone.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // For example, if the activity was launched with AutoPlayTrack 2 while the service
                // is stopped, track 2 starts. If the service is already playing this playlist,
                // nothing starts, but both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value, and bindRequested stays
            // set until onStop.
            serviceBound = false;
        }
    };

    /**
     * Not bound anywhere in this class. When it does connect, it points the cache at the shared
     * file and then folds this activity's own cache file into it and deletes that file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // switchTo runs before mergeAndDelete, so the shared store is selected before the
            // merge.
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio173882_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            bindingCallback = null;
        }
    };

    /**
     * Each tick toggles the time display. blinkVisible starts false, so the first tick hides the
     * text, the second shows it, and so on. stopBlink later forces it back to visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable () {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Refreshes the position display once a second while playing.
    private Runnable positionUpdater = new Runnable() {

        // The updater reposts itself every 1000 ms only while the service reports playing, so the
        // poll ends on its own after a pause or stop. A position of -1 means none is available and
        // shows as 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The repost goes on the seek bar in this branch and on the time view in the
                    // other, whichever view this branch has.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }

                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Does nothing unless the service holds this activity's playlist. The title is taken from the
     * service only while trackTitleView is null, which happens before the first lookup, after
     * onStop and after playTrack. The once-a-second position poll starts only while playing.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                // setTrackTitle caches the view, so later calls skip this refresh until the cache
                // is cleared again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the service's current track onto a newly arrived playlist before handing it over.
     * Nothing is copied when the service playlist equals the field playlist, and it returns early,
     * without handing over, when the service holds a different playlist. A null service playlist
     * means the new one is simply passed to the service.
     */
    private void syncPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Called with newPlaylist already stored in the field, so this skips the index
                // transfer when the service still holds that same object.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Playlists have nothing in common, so there's nothing further we can do.
                        return;
                    }

                    // Example: the service's index is 4 but item 4 is not the service's current
                    // item. The item is searched for in the new list by identity, then by URI. If
                    // it is found at 7, the new playlist's index becomes 7; if not, the index is
                    // left unchanged.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // The current-track index doesn't match the service's track, so look the track up.
                        final AudioItem item = audioService.getCurrentItem();
                        currentTrackIndex = -1;
                        if (item != null) {
                            currentTrackIndex = newPlaylist.indexOf(item);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The playback state is copied whenever the service has a playlist, even when the
                // index was not transferred.
                newPlaylist.playbackState = audioService.getState();
            }

            // Hands the playlist over even when the service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition in this activity's own preferences, using 0
     * when nothing is saved.
     */
    void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index. commit writes synchronously, so the values are stored before onPause returns.
     */
    void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example while the list is empty, so it is
            // stored as row 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        // The state is stored by its enum name, so renaming a PlaybackState
                        // constant would break reading older saved values.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and reused
     * afterwards.
     */
    private void showToast(final String message) {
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
     * True for any non-null URI when lastBadHtml is null. A null URI is never new.
     */
    private boolean isNewBadHtml(final String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Clears the fetch bookkeeping at once, then on the handler, which was created with the
     * activity on the main thread, swaps the progress dialog for the info dialog with its scroll
     * reset to the top. This ordering lets fetch callbacks call it from other threads.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);    // Get rid of the "Please wait" dialog.
                    updateTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With stream metadata, the title is the item title, two line separators, then the stream
     * title. For example "Station" and "Song" give "Station\n\nSong". Any nonzero status counts as
     * online. Artist, album and year are always cleared, so those sections stay hidden in the
     * dialog. TrackInfo2.empty() is compared by identity as the no-data value.
     */
    private void updateTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        String shoutcastText;
        // TrackInfo2.empty() marks the no-data case, as does null. Both leave only the item title
        // and description to show.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;
            // Builds five lines in this order, joined by the separator with none after the last:
            // status, current and unique listeners, peak, max and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item, with or without stream data.
        trackInfoDescription = item.description;
    }

    /**
     * Creates the adapter on the first call and only repoints it after that, then restores the
     * saved scroll row. The autoplay block mirrors the one in onServiceConnected. Each path needs
     * both a playlist and a service, so autoplay runs in whichever of the two arrives later.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The activity is passed three times, as context, item click listener and context menu
        // listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio173882));
        } else {
            final PlaylistAdapter adapter  = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after the adapter holds the playlist, so the saved row index refers to the list
        // being shown.
        restoreListPosition();

        // Playback starts only if the service is stopped, or paused on a different playlist, so a
        // service already busy with this playlist keeps playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173882_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Play hands this playlist to the service and starts it at the current index. Pause and stop
     * are sent as service intents. Prev and next go to the service only while it holds this
     * playlist; otherwise they just move the local cursor and redraw the list. The two indicators
     * cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        final int id = view.getId();

        // The start index is the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startingIndex = 0;
                if (playlist != null) {
                    startingIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", startingIndex);
                intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistPlaying also guarantees audioService is non-null for the intent built
            // here.
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // newMode holds the current mode, and a missing playlist or mode counts as OFF. The
            // cycle is OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so with no playlist the
            // first tap selects ONE_TRACK.
            final RepeatMode newMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : RepeatMode.OFF;
            switch (newMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the local playlist and the REPEAT_MODE preference. The toast
     * is skipped for null or empty messages, as on the menu path.
     */
    private void setRepeatMode(final RepeatMode newMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local playlist and the service's playlist are both updated, because they can be separate
     * objects. The mode is persisted under PLAYLIST_MODE with a synchronous commit.
     */
    private void setPlaylistMode(final ShuffleMode newMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // Setting the mode twice is harmless when both references point to the same adopted
        // playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time text with
     * toolbarTextColor. Views that are missing from the layout are skipped.
     */
    private void applyToolbarColors(int color) {
        // -1 means no color was supplied, so the text color comes from the toolbar theme. If the
        // theme attribute does not resolve, toolbarTextColor keeps its previous value.
        if (color == -1) {
            final int toolBarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolBarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolBarTheme));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }

        // The secondary color starts equal to the text color and is replaced only when the toolbar
        // theme attribute resolves.
        toolbarAltColor = toolbarTextColor;
        final int toolBarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolBarTheme != 0) {
            toolbarAltColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolBarTheme),
                    toolbarTextColor);
        }

        // SRC_IN keeps each icon's shape and replaces its pixels with the chosen color.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(toolbarTextColor);
        }

        final TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarTextColor);
        }

        final ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items. A refresh
     * progress request that arrived before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and refreshItem is nulled
        // otherwise so that showRefreshAction defers.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the three-argument overload of the base class.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning false for an item lets the base class handle it too. The shuffle items always fall
     * through that way after applying their mode, and the repeat items count as handled only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // No message is passed, so menu-driven mode changes show no toast.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Without a playlist the repeat items do nothing here and fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's live now-playing text, wrapped as listening_to and followed by
            // the current item's URI when it has one. For a title "Song" this gives the
            // listening_to text for "Song", then a space and the URI. With an inactive service,
            // the local current item is described instead.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When neither source produced text, the station name from stationId is shared
                // instead.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }

            // The list position is saved before a fresh expansion is started, so the list can
            // scroll back once the new playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG)
                                .show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class.
        return handled  ?  true  :  super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared helper with the "material" style key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the control bar and list, restores dialog and refresh state, records the autoplay
     * request, then either builds the playlist at once or starts loading it. The ad banner, volume
     * stream and toolbar colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173882_activity_title);

        // Inflates radio_controls in place of the stub and hides the stub if inflation returns
        // null.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking one
            // from the stub.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and any that is missing from the
        // layout is skipped.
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

        // The recycler view must be in audio_main; the next call dereferences it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station id is filled in only while none is set.
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }

        boolean needLoad = false;

        boolean fromBackground = false;
        // State is restored only on recreation; a fresh launch starts with the field defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was still running at recreation marks the playlist for a forced reload.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needLoad = true;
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

            // The refresh state comes back too, so the menu can show progress again once it is
            // rebuilt.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching intent supplies the autoplay track and the notification origin.
        final Intent intent = getIntent();
        if (intent != null) {
            // Read only on first creation, so a rotation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromBackground = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification only reopens the screen and does not start track 0.
        autoPlayPending = savedInstanceState == null && !fromBackground;

        // While the manager is loading or expanding, its broadcast will supply the playlist, so
        // none is started here.
        if (!Radio173882_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173882_track_types, R.array.Radio173882_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Reload the saved playlist; a copy up to a day old is accepted unless track info is being restored.
                loadPlaylist(showingTrackInfo || needLoad ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Build the fixed playlist directly.
                String playlistDir = "Radio173882/radio_playlist_12";

                // The fixed case builds the playlist directly from the file, title, description
                // and type arrays. It starts with repeat OFF, keeps the current shuffle mode, and
                // uses the class name as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = playlistDir;
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                                R.array.Radio173882_track_files,
                                R.array.Radio173882_track_titles,
                                R.array.Radio173882_track_descriptions,
                                R.array.Radio173882_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = RepeatMode.OFF;
                // The id is the class name, the same value expandPlaylist gives its builder.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                refreshTrackList();
            }
        } else {
            // On recreation the expandable and refresh flags already came from the bundle, so they
            // are recomputed only on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173882_track_types, R.array.Radio173882_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion is shown as refresh progress, which is deferred until the menu
            // exists.
            if (Radio173882_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the volume control buttons to control music, not alarms.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout; onDelayedAdLoad repeats this call.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet, so the colors come from the theme until
        // onToolbarSwatchReady supplies them.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the audio service and registers the three local receivers, each once and in step with
     * onStop, then refreshes the control bar. Until onServiceConnected runs, that refresh finds no
     * service and does nothing.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // A bind already in flight is not repeated. The START action and player type 3 go along
        // with the binding intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent  intent = new Intent("com.ixlevan.lisbonradios.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered on the local broadcast manager only while null, which onStop
        // restores after unregistering.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Brings the control bar up to date when the service is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Picks up a manager result that finished while the activity was stopped. An EXPANDED status
     * starts a new expansion, and a SAVED status reloads the saved playlist, accepting a copy up
     * to a day old (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio173882_PlaylistManager.getStatus(this);
            // Statuses other than these two leave the playlist as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to a day old.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Saves the list position on every pause and clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the cache sync, unbinds, unregisters every receiver and drops the cached title and seek bar
     * views. The next updatePlaybackUi then refreshes the title from the service.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy leaves its saving or expanding run alone.
        if (playlistExpandable) {
            if (!Radio173882_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is cleared along with the binding, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these views makes the next updatePlaybackUi take the title from the service
        // again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // The field is cleared, so any callback arriving after destruction sees null.
        audioService = null;

        super.onDestroy();
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog is showing.
     * Otherwise TrackInfoScrollY is not written and onCreate reads it back as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll view is looked up inside the info dialog's own view.
        if (showingTrackInfo) {
            final View view = trackInfoView;
            if (view != null) {
                final View scrollView = view.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction",            refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable",         playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background. The
     * foreground goes on to applyToolbarColors, which treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {

        // The background is stored and applied to the controls only when a real color arrived.
        if (bgColor != -1) {
            toolbarBgColor = bgColor;

            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarBgColor);
            }
        }

        // The foreground is passed on as given, including -1.
        applyToolbarColors(fgColor);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate "getting info" progress.
     * Dialog 2's inflated view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog  dialog;
        AlertDialog.Builder builder;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                // The view is inflated with no parent because the dialog owns it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the progress dialog cancels the fetch and removes the dialog, but only
            // while a fetch is recorded.
            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Removing rather than dismissing means the next showDialog(3) builds a
                        // fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * For dialog 2 it fills each section from the trackInfo fields and shows a section only when
     * its text is non-empty. For dialog 3 it starts the fetch for pendingItem, so every
     * showDialog(3) begins a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                TextView textView;
                View view;
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // An empty or null title falls back to the track_has_no_title string.
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted so it is applied after the new
                        // description text has been laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the fetch by item kind. Live streams get a stream info task unless their URI
            // matches lastBadHtml, in which case empty info is shown at once. Asset items read
            // tags from a file descriptor, and other items from a file path.
            case 3:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // The live-stream test decides whether any network fetch happens.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio173882StreamInfoListener(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Asset paths are relative to the playlist folder when it is set. For
                        // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                        pendingItem = item;
                        final InfoCallback next = new Radio173882TagInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(next);
                            trackInfoTask = assetInfoTask;
                            try {
                                String file = item.uri;
                                // A null or empty folder leaves the URI as the asset path.
                                String assetsDir = playlist != null ? playlist.folder : null;
                                if (assetsDir != null && !"".equals(assetsDir)) {
                                    file = assetsDir + "/" + file;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio173882AssetInfoFailedRunnable(this, item));
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(next);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no item to describe, the no-info runnable is posted instead.
                    handler.post(new Radio173882NoTrackInfoRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each context action is encoded in the menu item itself: the item id is the track index and
     * the group id selects the action. For example, group 1 with id 5 asks to make track 5 the
     * ringtone. Groups that are handled return true even when a check makes them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PendingIntent autoPlayIntent;
        AudioItem selected;

        // An id of -1 carries no track, so the base class handles it.
        final int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();

        Intent intent = null;
        switch (group) {
            case 1:
                // Groups 1 to 3 need the write-settings permission first (API 23 and up), then
                // storage access inside setRingtoneOrRequestPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares the selected row's description, or the station name when that text is empty.
            case 4:
                if (shareAllowed) {
                    AudioItem selectedItem;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);

                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Setting pendingItem before showDialog(3) matters, because preparing that dialog is
            // what starts the fetch.
            case 6:
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        pendingItem = selected;
                        showDialog(3);
                    }
                }
                break;
            // Download and then play: the play intent is wrapped in a PendingIntent so the cache
            // service can start playback after the download, with a nested PendingIntent that
            // reloads the saved playlist. Only downloadable, non-live items qualify.
            case 11:
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play and load intents are not merged into one.
                        int requestCode = RequestCodes.next();

                        final Playlist playlist2 = playlist;
                        final String title = selected.title;

                        intent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
                        intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null) {
                            intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", playlist2.id);
                        }

                        intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio173882_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                        }

                        // The load intent points the player back at this activity's saved playlist
                        // file.
                        final Intent loadIntent = Radio173882_PlaylistManager.createLoadIntent(this,
                                "Radio173882_playlist.json");
                        final PendingIntent plManIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT", plManIntent);

                        // A null PendingIntent shows the unable_to_start_audio_service toast.
                        autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, autoPlayIntent);
                            } else {
                                // The cache service isn't bound, so ask it to download through an intent.
                                intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, through the bound service or, when it is not
            // bound, a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(selected.uri);
                        } else {
                            // The cache service isn't bound, so ask it to download through an intent.
                            intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 act only on the service's current track of this same playlist, so
            // pausing or stopping from another row is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    // The item has to be the current track of the current playlist.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    // The item has to be the current track of the current playlist.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets a track's saved progress to 0. For the current track the player is also
            // reset; for other tracks it requires the bound cache service. The list is redrawn
            // only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(index), 0);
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
            // Deletes the cached copy, through the bound service or, when it is not bound, a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    selected = playlist.getItem(index);
                    if (selected != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selected.uri);
                        } else {
                            // The cache service isn't bound, so ask it to delete through an intent.
                            intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                final boolean result = super.onContextItemSelected(item);
                return result;
        }

        // Reached only by the groups handled above; unknown groups returned the base result in the
        // default case.
        return true;
    }

    /**
     * Negative indexes are ignored; any other index starts that track.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu using the track index as item id and the action as group (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share). Invalid indexes or a missing playlist produce
     * an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
                                               final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row's item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; hasTelephony counts a missing manager as
            // telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request 50 returns from the system write-settings screen. If the permission is now granted,
     * the stored type and index resume the flow; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneOrRequestPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Nothing we can do without the permission granted.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // The request code (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code.
    private void setRingtoneOrRequestPermission(final int type, final int trackIndex) {
        // Stores the pending pair first so that onRequestPermissionsResult can find the track
        // after the system prompt. When storage access is already granted, the sound is set at
        // once and the pair cleared.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        boolean permissionGranted = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED;
        // Without storage access it either explains first, when the platform asks for a rationale,
        // or requests directly.
        if (!permissionGranted) {
            boolean shouldRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (shouldRequest) {
                // Explain first, then request the permission if the user agrees.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    // The result will be received in onRequestPermissionsResult().
                                                    ActivityCompat.requestPermissions(Radio173882.this,
                                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                            pendingRingtoneType);
                                                    break;
                                                case DialogInterface.BUTTON_NEGATIVE:
                                                    // Nothing we can do without the permission granted.
                                                    pendingRingtoneType = -1;
                                                    pendingTrackIndex = -1;
                                                    break;
                                                default:
                                                    // Nothing we can do without the permission granted.
                                                    pendingRingtoneType = -1;
                                                    pendingTrackIndex = -1;
                                                    break;
                                            }
                                        }
                                    },
                                    new DialogInterface.OnCancelListener() {

                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Nothing we can do without the permission granted.
                                            pendingRingtoneType = -1;
                                            pendingTrackIndex = -1;
                                        }
                                    });
            } else {
                // The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Permission already granted, so directly set the ringtone.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The pending pair is cleared only after setting directly; the request paths keep it
            // for the result callback.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm and act only when the first
     * result is a grant. The pending pair is cleared afterwards in every case, including denial
     * and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing here also ends any request that was denied.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Below API 23 the write-settings permission is always granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23  ?  Settings.System.canWrite(this)  :  true;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id it
     * receives.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending pair, then after consent opens the system page that grants this package
     * write-settings access. The result comes back in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this package.
                                intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Nothing we can do without the permission granted.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Nothing we can do without the permission granted.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing we can do without the permission granted.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony present unless the type is not a ringtone. Only then does
     * SetRingtoneService receive the item, folder and type, and it answers through broadcasts that
     * SetRingtoneReceiver hears.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    // Live streams cannot be set as a sound, and the toast names the type, for
                    // example the ringtone string.
                    if (selectedItem.type.isLiveStream()) {
                        String ringtoneTypeName = getRingtoneTypeName(type);

                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The folder travels with the item so the service can resolve relative
                        // asset paths.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneTypeName = getRingtoneTypeName(type);

            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws for any other
     * value. setRingtone passes only those three.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Any other type is an argument error.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Asks the manager to load the saved playlist JSON, passing the age limit through unchanged;
     * onCreate passes 0 while restoring track info. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.action.LOAD",
                null, this, Radio173882_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173882_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's current playlist with a builder configuration (path, automatic load
     * mode, shuffle and repeat, and the class name as id), then asks it to expand from the
     * resource arrays and save the result. Progress shows until the EXPANDED or ERROR_EXPANDING
     * broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio173882_PlaylistManager.class);

        // The builder gets no tracks here; the arrays passed as intent extras supply them.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio173882/radio_playlist_12";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio173882_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio173882_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio173882_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173882_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio173882_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173882_playlist.json");
        // Because the manager saves after expanding, the EXPANDED handler does not save again.
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Refresh progress is deferred if the menu does not exist yet.
        showRefreshAction();
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Always OFF, so every loaded or expanded playlist starts with repeat off.
     */
    private static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Uses the shuffle mode of the local playlist first, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Brings the cache states of the playlist's items in line with the cache and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it with no check.
         */
        Radio173882 activity;

        /**
         * The list is redrawn only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedBool = (Boolean)result;
            if (!isCancelled() && changedBool.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns whether any cache entry changed. A cached flag is cleared when storage is not
         * ready or the file is gone, and a DOWNLOADED item is flagged or reset to NONE from the
         * same test. With a service present, QUEUED items are requested when downloads are
         * allowed, and stale PLAYING or STREAMING entries become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist pl = activity.playlist;
            boolean changed = false;
            if (pl != null && activity.cacheService != null) {
                // The storage check gates every cache flag decision, and the download check gates
                // queued requests.
                boolean connected = NetworkUtils.isStorageReady();
                boolean onWifi = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Items the cache does not track are skipped for the cache checks but can
                        // still be marked as current below.
                        if (activity.cacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Example: an item flagged cached whose file no longer exists is
                            // unflagged, and changed becomes true.
                            if (cacheItem.cached) {
                                if (!(connected && activity.isCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry that is not yet flagged is either confirmed
                                // as cached or sent back to NONE.
                                if (connected && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the entry fetched before the updates above,
                            // so it can be older than what was just written.
                            final CacheState state = cacheItem.state;
                            // Queued downloads are requested only when downloads are allowed and
                            // the item is downloadable and not live.
                            if (onWifi && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isSamePlaylist || !isCurrent)) {
                                // A row left marked PLAYING or STREAMING that is no longer the
                                // current track is moved to STOPPED.
                                activity.cacheService.setItemState(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item takes its state from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Other player states leave it as is.
                        if (isSamePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                CacheState changeState = activity.audioService.isStreaming()
                                        ? CacheState.STREAMING
                                        : CacheState.PLAYING;
                                activity.cacheService.setItemState(uri, changeState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags and DOWNLOADED states are
                    // reconciled; playback states are not touched.
                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (connected && activity.isCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (connected && activity.isCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Boxed because the untyped AsyncTask returns Object; onPostExecute unboxes it.
            return Boolean.valueOf(changed);
        }
    }

    /**
     * Preferences shared under a fixed name, not this activity's private ones; the repeat and
     * shuffle modes are stored here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Formats the title with whatever artist, album and year exist, then appends the URL. For
     * example "Song" with artist "A" and year "1999" gives "Song (A, 1999)". With an empty title
     * only the URI is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem previewItem) {
        String nowPlayingText = "";
        if (previewItem != null) {
            final String title = previewItem.title;
            if (title != null && title.length() > 0) {
                final String artist = previewItem.artist;
                final String album = previewItem.album;
                final String year = previewItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = title;
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The URI follows after a single space.
                if (previewItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += previewItem.uri;
                }
            } else {
                // With no title, the URI stands alone when it is non-empty.
                final String data = previewItem.uri;
                if (data != null && data.length() > 0) {
                    nowPlayingText = previewItem.uri;
                }
            }
        }

        // Even an empty description is wrapped, so the returned text is the listening_to string
        // with nothing filled in.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Moves the local cursor first, then takes the item from the adapter. Playback starts only if
     * that item exists and the service is known.
     */
    private void playTrack(final int newTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrackIndex);
        }

        AudioItem selectedItem = null;

        // The adapter lookup needs the recycler view built in onCreate.
        final PlaylistAdapter adapter  = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(newTrackIndex);
        }

        // The service gets this playlist before the play intent so that the track index refers to
        // it.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPaused(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", newTrackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi take the new track's
            // title.
            trackTitleView = null;

            // If the binding has dropped, it is requested again with the same play intent;
            // otherwise the control bar refreshes at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Pause is shown and play hidden only while playing with this playlist in the service; in
     * every other case the reverse.
     */
    private void updatePlayPauseButtons(final boolean playing) {

        boolean isPlaylistPlaying = playing
                && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the time view lazily and does nothing if the layout has none.
     */
    private void setTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when the title view is missing, so it still survives
     * recreation.
     */
    private void setTrackTitle(final String newTitle) {
        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * True whenever the service holds the same playlist, whether or not it is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null telephony manager counts as having telephony; only PHONE_TYPE_NONE says otherwise.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False for a missing or empty name or an unbound cache service. Otherwise it checks that the
     * file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFile(final String localUri) {
        return cacheService != null
                && localUri != null
                && localUri.length() > 0
                && (new File(cacheService.getItemPath(localUri))).exists();
    }

    /**
     * onReceive does nothing with any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into control bar updates: state changes set the buttons, blink and
     * title, position updates move the time and seek bar, and now-playing text and errors replace
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // TRACK_CHANGED broadcasts pass the same check but then do nothing.
            final String action = intent.getAction();

            // Only react while the service is playing this activity's playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                final PlaybackState state = PlaybackState.valueOf(stateString);
                // Example: Paused shows the play button and starts the time blinking, and Playing
                // stops the blink and restarts the position poll.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // A stopped service clears the title, unless it already shows the no_track
                    // string.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkOn();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row states follow the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    final int seekPos = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Text arriving while the service is
                // stopped blanks the title unless it already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // The service is stopped, so don't show late text updates.
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message is ignored.
                final String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Expands the refresh item when it exists. Otherwise it records the request for
     * onCreateOptionsMenu to apply.
     */
    private void showRefreshAction() {
        progressPending = refreshItem == null;
        if (!progressPending) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Collapses the refresh item if present and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Starts the blink ticks that toggle the time display.
     */
    private void blinkOn() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Does nothing while the time view is unknown. Otherwise it stops the ticks and leaves the
     * time visible whatever phase the blink was in.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily, then zeroes it and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Compares with MEDIA_MOUNTED only, so a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, so the
     * manager can find it when it runs.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.action.SAVE",
                null, this, Radio173882_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173882_playlist.json");
        // Replaces whatever playlist the manager held before.
        Radio173882_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reacts to the manager's results. A loaded or expanded playlist replaces the local one,
     * keeping its shuffle mode and forcing repeat to OFF, and is synced to the service. A failed
     * load starts an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // This branch also re-saves the playlist and refreshes playback, which the EXPANDED
            // branch does not.
            if ("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service unless it holds a different one.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Both modes are read before the playlist is replaced, so the shuffle mode comes
                // from the old playlist.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                // A null result from the manager leaves everything as it is.
                final Playlist finishedPlaylist = Radio173882_PlaylistManager.getCurrentPlaylist();
                if (finishedPlaylist != null) {
                    playlist = finishedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Syncing moves the service's current track onto the new list before the
                    // adapter shows it.
                    syncPlaylist(playlist);

                    refreshTrackList();
                    // The loaded playlist is written back at once, with its new modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                            // We're paused, so start blinking.
                            blinkOn();
                        }
                    }
                }
            } else if ("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it.
                expandPlaylist();
            } else if ("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the new playlist to the service unless it holds a different one.
                boolean updateService = !(audioService == null
                        || (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // The same reconciliation as PLAYLIST_LOADED, without the save; the manager was
                // asked to save after expanding.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getPlaylistMode();

                // The playlist is taken from the same static slot that expandPlaylist seeded.
                final Playlist finishedPlaylist = Radio173882_PlaylistManager.getCurrentPlaylist();
                if (finishedPlaylist != null) {
                    playlist = finishedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncPlaylist(playlist);

                    refreshTrackList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress ends even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlevan.lisbonradios.Radio173882.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Hide the refresh progress when expanding failed.
                String statusId = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                // A missing status is ignored; an unknown status name makes valueOf throw.
                if (statusId != null) {
                    // Only ERROR_EXPANDING ends the refresh progress; other errors leave it as it
                    // is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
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

    /**
     * Registered in onStart for the two SetRingtoneService results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Both actions are recognized but have no effect on the screen.
            final String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
