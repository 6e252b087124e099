/*
 * Shows one radio station's playlist in a RecyclerView with play, pause, stop, previous and next
 * controls, and drives a bound audio service by sending it intents. The playlist is either built
 * at once from resource arrays or loaded and expanded by a playlist manager service, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. Each resulting playlist is reconciled
 * with the one the audio service already holds and then given to the adapter. Broadcasts from the
 * audio service update the title, the time text, the play/pause buttons and the paused-state
 * blinking. Context menu actions cover track info dialogs filled by background tasks, setting a
 * ringtone, notification or alarm sound after a two-stage permission flow, sharing, and cache
 * downloads. onStart binds the service and registers the receivers; onStop saves, unbinds and
 * unregisters, so every callback here runs between those two calls.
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
import android.graphics.Color;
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
 * The activity passes itself to PlaylistAdapter in all three listener roles, so row taps reach
 * onItemClick and long presses reach onCreateItemContextMenu. The play, pause and stop buttons are
 * wired to onClick in onCreate.
 */
public class Radio173893 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance; its only use here is isParentReachable.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    /**
     * Set when the binding connects and cleared only in onDestroy, so it stays null until binding
     * completes; every use checks for null first.
     */
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Records a refresh animation that was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it, and it survives recreation through the saved instance state.
     */
    private boolean progressPendingAction;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private View trackInfoView;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh create; -1 means no
     * request. It is consumed at most once, by refreshPlaylistAdapter or by onServiceConnected,
     * whichever sees both playlist and service first.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * True when the track resources need the playlist manager to expand them; it gates loading in
     * onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean audioBound;
    /**
     * True only on a fresh create that did not come from the notification; it asks for track 0 to
     * start once the playlist and the service are both available.
     */
    private boolean shouldAutoPlay;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
    /**
     * The trackInfo fields hold the contents of the track info dialog. They are written by
     * showTrackInfo, read by onPrepareDialog and kept across recreation through the saved instance
     * state.
     */
    int trackInfoScrollY;
    String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched while the progress dialog is shown; it is cleared when the
	 * result arrives, the fetch fails or the dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared by hasNewBadHtml against a stream URI before a stream info fetch starts; it is
	 * saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be visible; the dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int controlColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    private boolean audioStarting = false;
    /**
     * The three sound flags start false, so the ringtone, notification and alarm entries are not
     * added to the context menu, and their handlers ignore those groups unless a flag is set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the blinking time text; each run of the blink runnable flips it.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved with the
     * instance state and compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Station whose name appears in share text when no track text is available; -1 until onCreate
     * asks StationNames for the default.
     */
    int stationId = -1;
    /**
     * The pending request code (1 ringtone, 2 notification, 3 alarm) and track index are held
     * while permission dialogs and system screens are open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi pendingCacheLoad;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread even when info tasks report from elsewhere.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Each run shows or hides the time text according to blinkVisible and then flips the flag.
     * Starting from false, the first run hides the text and the next one shows it. The controller
     * is started when playback pauses and stopped, with the view forced visible, on Preparing,
     * Playing and Stopped.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Tints the play, pause and stop icons and the title and time texts with controlColor. When
     * white is passed, the color comes from the toolbar theme attribute if one is set; otherwise
     * controlColor keeps its previous value. Any other color is used as given. It is called with
     * white from onCreate and with the swatch title color from onToolbarSwatchReady.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                controlColor = textColor;
            }
        } else {
            controlColor = textColor;
        }
        accentColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The theme's secondary color is used, with controlColor as the fallback passed in.
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), controlColor);
        }
        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks the time view up lazily and caches it; if the layout has no such view, the call does
     * nothing.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMilliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * receiver answers the latter by calling expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.action.LOAD", null, this,
                Radio173893_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173893_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Returns true for any non-null string that differs from lastBadHtml. While lastBadHtml is
     * null, every non-null URI counts as new; a null html always gives false.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * Called with the result of a track or stream info fetch. The work is posted to the handler,
	 * so it runs on the UI thread. It clears the pending fetch, closes the progress dialog 3,
	 * fills the trackInfo fields and shows dialog 2, whose views onPrepareDialog fills from those
	 * fields.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					String lineSeparator = System.getProperty("line.separator");
					// With no info, or the empty sentinel, only the item title is shown and the
					// status text is left empty, so onPrepareDialog hides that section.
					if (info == null || info == TrackInfo2.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						if (info.getSongTitle().length() > 0) {
							// With a song title, the station and the song are split by a blank
							// line: item "Radio X" with song "Tune" gives "Radio X", two line
							// separators, then "Tune".
							trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						// Five lines joined by the platform line separator: the online or offline
						// label (online when status is non-zero), current and unique listeners,
						// peak listeners, maximum listeners and bitrate.
						trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					}
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for this dialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// A new dialog opens scrolled to the top; only a restored dialog uses a saved
					// offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio173893_activity_title);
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

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * the activity's private preferences with a synchronous commit. When no row is fully visible
     * (NO_POSITION), 0 is stored. restoreScrollPosition reads "listIndex" back; onPause and the
     * refresh action call this.
     */
    void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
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

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

    /**
     * True only when the service is bound, a local playlist exists and the service's playlist
     * counts as the same one; most UI updates from the service are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so the result is true;
     * from M on, the system's current grant decides.
     */
    private boolean canWriteSettings() {
        boolean can = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Only an explicit PHONE_TYPE_NONE means no telephony; a missing TelephonyManager counts as
     * having it. The result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass only these three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(resId);
    }

    /**
     * Builds a playlist descriptor, publishes it through the manager's static current playlist
     * before starting the service, and sends the resource array ids so the manager can expand them
     * and save the result to the JSON file. The refresh animation runs until the PLAYLIST_EXPANDED
     * broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio173893_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio173893/radio_playlist_23";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Shuffle is carried over from the current playlist or service; repeat always starts OFF.
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id onCreate uses for the playlist it builds directly.
        builder.id = this.getClass().getName();
        Radio173893_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173893_track_files);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173893_track_titles);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173893_track_descriptions);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173893_track_types);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173893_playlist.json");
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then restores the saved scroll position. Afterwards it handles a pending autoplay, which
     * needs both a playlist and a bound service; if the service is not yet bound,
     * onServiceConnected makes the same check later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio173893);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Autoplay runs only while the service is stopped, or when it is paused on
                // a different playlist. This keeps a paused track of this same list from being
                // restarted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so an autoplay request is used at most
                // once.
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                final boolean sameList = playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    final int trackToPlay = 0;
                    this.playTrackAt(trackToPlay);
                }
            } else {
                // Nothing pending: leaves without touching shouldAutoPlay.
                return;
            }
            // The request is cleared after either autoplay branch, played or not.
            shouldAutoPlay = false;
        }
    }

    /**
     * Scrolls to the row index saved by savePlaylistState, or to row 0 if none was saved.
     */
    void restoreScrollPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the activity
     * preferences used for scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, persists it as
     * "PLAYLIST_MODE" and shows a toast only for a non-empty message. The options menu passes
     * null, so those changes are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setRepeatMode, sets the local playlist and persists
     * "REPEAT_MODE"; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Acts only when the service is playing this playlist. The title is refreshed from the service
     * only when no title view is cached, which is the case after playTrackAt or onStop cleared it.
     * A position of -1 shows "0:00", and while playing, the progress runnable is scheduled one
     * second later. The buttons are updated last.
     */
    void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.isActive()) {
                if (trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when started is true and the
     * service is playing this playlist; started true for another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean started) {
        boolean playingInitialized = started && this.isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingInitialized) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingInitialized) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise it sets the pending flag
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPendingAction = false;
        } else {
            progressPendingAction = true;
        }
    }

    /**
     * Clears the pending flag even when there is no menu item, so a stop always cancels a deferred
     * start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPendingAction = false;
    }

    /**
     * First stage of setting a sound when the system write-settings grant is missing. It records
     * the request and track, then explains the need in a dialog. OK opens the system screen for
     * request 50, and onActivityResult rechecks the grant and continues with
     * setSoundWithPermission; any other button or a cancel drops the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        final String message = this.getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog(message, listener, cancel);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back press or
     * an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Second stage: writing the sound file needs WRITE_EXTERNAL_STORAGE. Without it, either a
     * rationale dialog or the system request is shown, and onRequestPermissionsResult finishes the
     * job with the stored track index. With it, request codes 1, 2 and 3 set a ringtone,
     * notification or alarm sound at once, and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = this.getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode still holds requestCode here, because only
                                // the negative and cancel paths reset it before this point.
                                ActivityCompat.requestPermissions(Radio173893.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showPermissionDialog(message, listener, cancel);
            } else {
                // The request code is passed on so onRequestPermissionsResult can tell which sound
                // type to set.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Ignores null and empty text. A single Toast instance is created once and reused, with only
     * its text changing on each call.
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

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for ringtones, that the device has telephony.
     * Each failure shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the sound type, and its result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setSoundForItem(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                            this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                boolean hasTelephony = this.hasTelephony();
                if (!hasTelephony && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track current and takes the item from the adapter, so recyclerView must already
     * exist. Nothing is sent unless the item exists and the service is bound. The service gets
     * this playlist, has its paused flag cleared and receives a play intent carrying the track
     * index.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setPaused(false);
                final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", trackIndex);
                this.startService(playIntent);
                // Dropping the cached title view makes the next updatePlaybackUi refresh the title
                // from the service.
                this.trackTitleView = null;
                // Binding here marks audioStarting so onStart does not bind a second time before
                // the connection arrives.
                if (!this.audioBound) {
                    this.audioStarting = true;
                    this.bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the view cannot be found, so it is still saved and
     * restored with the instance state.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Formats an item for sharing inside the listening_to string. Title "Song", artist "A", no
	 * album and year "1999" gives "Song (A, 1999)"; only a title gives "Song". If the item has a
	 * URL, it is appended after a space. An item with no title contributes only its URI.
	 */
	private String buildNowPlayingText(AudioItem item) {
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
					text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				} else {
					text = title;
				}
				// Only the title branch appends the URL; the no-title branch already uses the URI
				// as the whole text.
				if (item.hasUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() runs before equals() compares the service's playlist with the
                // local one.
                Playlist.prepare();
                // If the service already holds a playlist equal to the local one, the current
                // index is left alone. Otherwise the method continues only when the new playlist
                // is the same list as the service's; for a different list it returns without
                // handing anything over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's recorded index is kept only if it still points at the item the
                    // service is actually playing. Otherwise that item is searched for in the new
                    // playlist, first by item and then by URI. A track moved from index 4 to 5 by
                    // the reload is found at 5.
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The service's playback state is copied so rows drawn from the new playlist show
                // the live state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background task that reconciles the cache service's records with the playlist items and
     * returns whether anything changed. owner must be set before execute, because doInBackground
     * reads the activity's playlist and services through it. onStop cancels it, and onPostExecute
     * repaints the list only for an uncancelled run that changed something.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio173893 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.owner.playlist != null && this.owner.cacheService != null) {
                boolean deprecated = false;
                // Storage and download permission are read once per run and applied to every item.
                final boolean cacheAllowed = NetworkUtils.isStorageReady();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    // The current item is taken from the service only when it is playing this
                    // playlist; otherwise a placeholder item stands in for the comparison.
                    final boolean audioPlaylistSameAsPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = AudioItem.empty();
                    if (audioPlaylistSameAsPlaylist) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    }
                    final int trackCount = this.owner.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked on every item so a cancel from onStop ends the loop early.
                        if (this.isCancelled()) {
                            break;
                        } else {
                            final AudioItem item = this.owner.playlist.getItem(i);
                            if (item != null) {
                                final String itemUri = item.uri;
                                final boolean itemIsCurrent = item.isSameAs(currentItem);
                                if (this.owner.cacheService.isTracked(itemUri)) {
                                    final CacheItem cacheItem = this.owner.cacheService.getCacheItem(itemUri);
                                    // A "cached" flag survives only while caching is allowed and the
                                    // cached file still exists at its recorded path. Otherwise the
                                    // flag is cleared.
                                    if (cacheItem.cached) {
                                        deprecated = false;
                                        if (!(cacheAllowed && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getItemPath(cacheItem.fileName)).exists()) || deprecated) {
                                            this.owner.cacheService.setItemFlag(itemUri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        deprecated = false;
                                        if (cacheAllowed && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                            deprecated = true;
                                        }
                                        if (deprecated) {
                                            this.owner.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            this.owner.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    final CacheItem.CacheState state = cacheItem.state;
                                    // Queued items are resumed only when downloads are allowed and
                                    // the item is downloadable and not a live stream.
                                    if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            this.owner.cacheService.requestDownload(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!audioPlaylistSameAsPlaylist || !itemIsCurrent) {
                                            this.owner.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current item takes its state from the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other service
                                // state leaves the record untouched.
                                if (audioPlaylistSameAsPlaylist && itemIsCurrent) {
                                    if (this.owner.audioService.isPlaying()) {
                                        if (this.owner.audioService.isStreaming()) {
                                            this.owner.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            this.owner.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (this.owner.audioService.isPaused()) {
                                        this.owner.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached-flag and downloaded-file
                    // checks run; playback states are left as they are.
                    final int trackCount = this.owner.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (this.isCancelled()) {
                            break;
                        } else {
                            final AudioItem item = this.owner.playlist.getItem(i);
                            if (item != null) {
                                final String itemUri = item.uri;
                                if (this.owner.cacheService.isTracked(itemUri)) {
                                    final CacheItem cacheItem = this.owner.cacheService.getCacheItem(itemUri);
                                    if (cacheItem.cached) {
                                        deprecated = false;
                                        if (!(cacheAllowed && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getItemPath(cacheItem.fileName)).exists()) || deprecated) {
                                            this.owner.cacheService.setItemFlag(itemUri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        deprecated = false;
                                        if (cacheAllowed && this.owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                            deprecated = true;
                                        }
                                        if (deprecated) {
                                            this.owner.cacheService.setItemFlag(itemUri, true);
                                        } else {
                                            this.owner.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The boolean from doInBackground arrives boxed as a Boolean; a cancelled run is
            // treated as unchanged.
            final boolean changed = !this.isCancelled() && ((Boolean) obj);
            if (changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Updates the seek bar, if one is cached, and the time text from the service position, showing
     * "0:00" for -1. While the service is playing, it reposts itself one second later, so the
     * updates stop by themselves once playback ends.
     */
    private Runnable progressRunnable = new Runnable() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the playlist manager's broadcasts. LOADED and EXPANDED both adopt
     * the manager's static current playlist with repeat OFF and the current shuffle mode,
     * reconcile it with the service and refresh the adapter. NOT_LOADED starts expansion, and an
     * ERROR carrying ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist managerPlaylist;
            if ("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // list with the old local one.
                final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                managerPlaylist = Radio173893_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded playlist is saved back through the manager; the expanded
                    // case relies on the manager's own save-after-expanding flag.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Once the service is paused on this list, the time text starts blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else {
                if ("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    final boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                    repeatMode = Playlist.RepeatMode.OFF;
                    shuffleMode = getPlaylistMode();
                    managerPlaylist = Radio173893_PlaylistManager.getCurrentPlaylist();
                    if (managerPlaylist != null) {
                        playlist = managerPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistAdapter();
                        if (updateService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    stopRefreshAnimation();
                } else {
                    if ("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    } else if ("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.broadcast.ERROR".equals(action)) {
                        final String statusName = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                            // valueOf throws IllegalArgumentException for a status name the enum
                            // does not define.
                            final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                            switch (status) {
                                case ERROR_EXPANDING: {
                                    stopRefreshAnimation();
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
     * the title, buttons, progress and blinking for the new state and then repaints all rows.
     * POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR each update one part of the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
                intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: it takes the service's title, shows pause, stops
                    // blinking with the time visible and resets progress to zero.
                    case Preparing: {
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
                    }
                    // The seek bar is looked up lazily here, because onStop drops the cached
                    // reference. The title is blanked unless it already shows the no_track text.
                    case Stopped: {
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
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts the time text blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change repaints all rows so per-row playback indicators follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                } else {
                    return;
                }
            } else {
                if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        final int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                        return;
                    } else {
                        final int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                        return;
                    }
                } else {
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title shows something other than no_track, so a
                    // stopped player does not show a stale title.
                    if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                        setTrackTitle(text);
                        return;
                    } else {
                        if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            // A non-null error message replaces the title text.
                            if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
                                final String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
                                if (message != null) {
                                    setTrackTitle(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On connect, it records the service, refreshes the controls and resumes blinking if this
     * playlist is paused. It then reconciles playlists: an empty service receives the local list,
     * while a service holding the same list has its instance adopted here and in the adapter, so
     * both share one object. Finally it handles a pending autoplay once.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                if (localPlaylist == null || localPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                } else if (playlist.isSamePlaylist(localPlaylist)) {
                    // From here on, the activity and the service work on the same Playlist object.
                    playlist = localPlaylist;
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(localPlaylist);
                    }
                }
                // Autoplay is allowed when the service is stopped, or paused on a different
                // playlist, the same rule refreshPlaylistAdapter uses.
                final boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        public final void onServiceDisconnected(final ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared cache file and then merges this
     * activity's own cache file into it. The context menu download, cancel and delete actions use
     * the bound service directly and otherwise fall back to intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Radio173893_cache.dat");
        }

        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Dropped together with the binding.
            pendingCacheLoad = null;
        }
    };

    /**
     * Publishes the local playlist through the manager's static slot before starting the SAVE
     * action, because the manager takes the playlist from there; the reply is a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.action.SAVE", null, this,
                Radio173893_PlaylistManager.class);
        intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173893_playlist.json");
        Radio173893_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        } else {
            this.playTrackAt(trackIndex);
            Radio173893.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry is added with its action as the group id and the track index as the item id;
     * onContextItemSelected switches on the group and reads the index back. The track info entry
     * needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 50 is the request code used for the write-settings screen. The result code is ignored,
        // because the grant is checked directly; the flow resumes only when both pending values
        // are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts the current track of this playlist through the service; pause and stop send
     * their actions. Previous and next go to the service only when it is playing this list;
     * otherwise they move the local selection and repaint. The shuffle and repeat indicators cycle
     * their modes.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Play resumes at the playlist's current index, or track 0 when there is no
                    // playlist.
                    final int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    Radio173893.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist, it
                // starts from OFF.
                final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action; id -1 and unknown groups go
     * to the base class, and every handled group returns true. Groups 1 to 3 set sounds through
     * the permission flow. Group 11 downloads with autoplay, 12 downloads, 13 cancels, 14 and 15
     * play, 16 pauses, 17 stops, 18 resets progress and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Storing the item and showing dialog 3 is enough to start the fetch, because
            // onPrepareDialog for id 3 begins it.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        pendingTrackItem = selected;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                // Write-settings access is checked first; storage permission follows in
                // setSoundWithPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildNowPlayingText(selected);
                            // An empty text falls back to the station name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Distinct request codes keep each PendingIntent from matching an earlier
                        // one built from an equal intent, because extras are ignored in that
                        // match.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = selected.title;
                        final Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173893_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
                        }
                        // A second PendingIntent that reloads the saved playlist travels inside
                        // the play intent.
                        final Intent loadIntent = Radio173893_PlaylistManager.createLoadIntent(this, "Radio173893_playlist.json");
                        playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the same URI and autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            Radio173893.getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            final Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(selected.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (this.playlist != null && cacheService != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(itemId);
                Radio173893.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only on the track that is current in the list the service is
                // playing.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setPaused(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current track, the service is reset as well as the stored progress;
                    // for any other track, only the cache progress is set to 0, which needs a
                    // bound cache service.
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setPaused(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            final Intent deleteIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(selected.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Inflates the control bar from its stub, wires the buttons and the list, and restores dialog
     * and title state. It then decides whether to autoplay and how to obtain the playlist: load or
     * expand through the manager, build from resources now, or wait for a manager job already
     * running.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio173893_activity_title);
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = StationNames.getDefaultId(this);
        }
        boolean hideProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // hideProgress becomes true when a track info dialog was showing or a fetch was
            // pending.
            hideProgress |= showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hideProgress |= pendingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            progressPendingAction = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean playermode = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The autoplay extra is read only on a fresh create, so a recreation does not start
            // the track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            playermode = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = savedInstanceState == null && !playermode;
        // When the manager is already loading or expanding, no new job is started; its broadcast
        // will deliver the playlist. Only the refresh-item flags are restored, and the animation
        // resumes if expansion is running.
        if (!Radio173893_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173893_track_types, R.array.Radio173893_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a maximum age of 0 is passed instead when a track info
                // dialog was showing or pending.
                final long nominalAge = !showingTrackInfo && !hideProgress ? 86400000L : 0L;
                this.loadPlaylist(nominalAge);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // no manager round trip.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio173893/radio_playlist_23";
                final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio173893_track_files, R.array.Radio173893_track_titles, R.array.Radio173893_track_descriptions, R.array.Radio173893_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173893_track_types, R.array.Radio173893_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio173893_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity has focus.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Id 2 builds the track info alert and keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill. Id 3 builds the indeterminate progress dialog, whose cancel aborts
     * the running fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if (id != 3) {
			if (id != 2) {
				dialog = super.onCreateDialog(id);
			} else {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int which) {
								// Cleared so a recreated activity does not show the dialog again.
								showingTrackInfo = false;
							}
						})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
                        .create();
			}
		} else {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public final void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
		}
		return dialog;
	}

    /**
     * The share item is always shown as an action when shareInMenu is set, and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, in which case a deferred
     * animation is replayed now that the item exists. The base class's three-argument overload
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPendingAction) {
                this.startRefreshAnimation();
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
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Interrupts a running info fetch and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

    /**
     * Shuffle choices report unhandled so the base class also sees them, and repeat choices do so
     * when there is no playlist. The method returns true when handled here, otherwise whatever the
     * base class returns.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                Radio173893.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track: {
                // This action only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                } else {
                    handled = false;
                    break;
                }
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, unless it is the no_track string,
                // followed by the current item's URL. Otherwise it uses the local current item,
                // and finally the station name. A playing item "Song" with URL u shares the
                // listening_to text for "Song", then a space, then u.
                if (audioService != null && audioService.isActive()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves scroll position and track state each time the activity leaves the foreground.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

	/**
	 * For id 2, it fills the title and shows each of the artist, album, year, status and
	 * description sections (heading, divider and text) only when its value is non-empty. For id 3,
	 * it starts the fetch for pendingTrackItem: stream info for live streams, asset tags for
	 * assets and file tags otherwise. Each result reaches showTrackInfo through its listener.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					// An empty or null title shows the track_has_no_title text.
					view.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (view != null) {
						view.setText(trackDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the dialog has laid out
							// its text.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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

					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream URI that hasNewBadHtml rejects skips the network fetch and shows
					// the dialog with empty info.
					if (hasNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio173893StreamInfoListener(this, item));
						pendingTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					this.showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingTrackItem = item;
				final InfoCallback listener = new Radio173893TagInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					pendingTask = assetTask;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// An asset path is prefixed with the playlist folder: folder "radio" and
						// URI "a.mp3" open "radio/a.mp3".
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Radio173893AssetInfoFailedRunnable(this, item));
						}
					}
					return;
				}
				FileInfoTask fileTask = new FileInfoTask(listener);
				pendingTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}
			// Without an item, a runnable that reports missing track info is posted.
			if (handler != null) {
				handler.post(new Radio173893NoTrackInfoRunnable(this));
			}
		}

	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 set the matching sound type for the stored track only when the first
     * result is a grant. Other codes go to the base class. The pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. After an expansion, the playlist is
        // expanded again; after a save, it is reloaded if the saved file is at most 24 hours
        // (86400000 ms) old.
        if (playlistExpandable) {
            AdManager.onRestart();
            final PlaylistStatus status = Radio173893_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that this instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is captured live from
	 * the scroll view while the info dialog is showing; otherwise no offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPendingAction);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

    /**
     * Reads the player type preference, binds the audio service unless it is bound or binding is
     * already under way, and registers each of the three receivers once. The controls are
     * refreshed at the end.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioStarting) {
            audioStarting = true;
            final Intent startIntent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
            // Intents added to an IntentFilter carry the default category, so the filter names it
            // too in order to match them.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlevan.lisbonradios.Radio173893.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache sync. It unbinds and resets both binding flags so the next onStart binds again,
     * and unregisters the receivers. Cached views are dropped so later lookups find the current
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio173893_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarting = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch other than white paints the control bar background; the title color then goes to
     * applyToolbarColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultRgb, int titleColor) {
        if (defaultRgb != Color.WHITE) {
            toolbarColor = defaultRgb;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to install the layout that holds the recycler, the controls
        // stub and the ad container.
        this.setContentView(R.layout.audio_main);
    }

}
