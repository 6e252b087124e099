/*
 * Drives one radio playlist screen: it builds or loads the station list, shows it in a
 * RecyclerView, and turns play, pause, stop, previous and next into startService intents for
 * AudioService, which it binds in onStart. AudioService, the playlist manager service and the
 * ringtone service answer through local broadcasts, and the three inner receivers registered in
 * onStart and unregistered in onStop turn them into button, title, seek bar and blink updates. The
 * playlist field is shared with the service: when a list arrives, syncWithServicePlaylist and the
 * bind callback decide whether the service adopts it and carry over its current index and playback
 * state. Row context menus lead to track info dialogs, share intents, AudioCacheService downloads
 * and sound assignment, which passes through the write-settings and storage permission flows with
 * pendingType and pendingTrackIndex holding the request.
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
 * Implements the click listener for the control buttons and the PlaylistAdapter callbacks for row
 * clicks and row context menus, so the adapter reports back into this activity.
 */
public class Radio173890
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * File name handed to the playlist manager for load, save and expand requests and for the load
	 * intent attached to download-then-play; all of these must use the same name for a saved list
	 * to be found again.
	 */
	private static final String PLAYLIST_FILENAME = "Radio173890_playlist.json";
	/**
	 * Extra key and value that tag play and start intents as coming from this screen; the value
	 * equals the playerType of 3 that this class writes into the service.
	 */
	private static final String PLAYER_TYPE_KEY = "com.ixlevan.lisbonradios.extra.PLAYER_TYPE";
	private static final int PLAYER_TYPE_VALUE = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a stored sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	//***********************************************************************
	// static fields
	//***********************************************************************

	private static AndromoActivity.AndromoHelper navigationHelper = new AndromoActivity.AndromoHelper();

	//***********************************************************************
	// instance fields
	//***********************************************************************
	private int toolbarColor;   // background color of the music controls
	private String statusText;   // the text last shown as the track title
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; control paths check
	 * it for null because clicks can arrive before binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * When this is null, download, queue and delete requests fall back to intents sent to
	 * AudioCacheService instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Created in onCreate, before onStart registers the receivers on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track info dialog (id 2), inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info description; saved across recreation and reset to 0
	 * each time a new info dialog is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown in the track info dialog; an empty or null value hides its heading, rule and
	 * text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while an info lookup is pending for this item; saved as a parcelable so the lookup
	 * can start again after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Kept so cancelling the progress dialog or onDestroy can cancel the running lookup.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewHtml: a live stream whose uri equals this value skips the stream lookup and
	 * shows empty info.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track arrays need expanding by the playlist manager; chooses between the
	 * manager path and building the list directly in onCreate, and gates saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a first launch not started from a notification; consumed once by
	 * updatePlaylistView or the bind callback, whichever runs when both the list and the service
	 * are present.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item; null until the options menu is created, and stays null when refresh is
	 * removed from it.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a refresh progress request made before refreshItem existed, so onCreateOptionsMenu
	 * can show it; saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog should be visible; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the fields only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The list the adapter shows; it can be replaced by the service's own instance when both
	 * describe the same playlist, so index changes are seen by both.
	 */
	private Playlist playlist;
	private AudioCacheApi pendingRequest;

	/**
	 * seekBar and trackTitleView are cleared in onStop, so later calls look the views up again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;   // usually used for elapsed time of the current track
	private TextView trackTitleView;   // usually used for the title of the current track
	/**
	 * Play and pause are swapped by updatePlayPauseButtons so only one of them shows at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 marks the value as unset; onCreate fills it from StationNames.getDefaultId, and the share
	 * paths pass it to StationNames.getName for fallback text.
	 */
	int themeColor = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index carried through the
	 * permission flows; -1 means no request is waiting.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;  // the last playback mode set by the user
	/**
	 * One Toast is reused so a new mode message replaces the shown one.
	 */
	private Toast toast = null;
	/**
	 * Tint of the control icons and title text, overwritten by applyToolbarColors.
	 */
	private int primaryColor = -536870913;
	/**
	 * Derived from primaryColor and the toolbar theme in applyToolbarColors.
	 */
	private int secondaryColor = -536870913;

	/**
	 * audioBound is true between onServiceConnected and unbind or disconnect; audioBindRequested
	 * keeps onStart from binding a second time while a bind is pending.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	/**
	 * Decide which context menu entries are added and acted on; as set here only share is enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Toggled by the blink runnable to alternate showing and hiding the elapsed time.
	 */
	private boolean blinkOn = false;

	/**
	 * Bound to the thread that creates the activity, so runnables posted to it run there and can
	 * touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 when no display was available.
	 */
	private int rotation = -1;
	/**
	 * A value of 0 or more overrides autoPlayPending and is consumed once.
	 */
	private int autoPlayTrack = -1;   // for autoplaying a certain track in certain cases

	//***********************************************************************
	// inner classes
	//***********************************************************************

	/**
	 * A BroadcastReceiver for receiving broadcasts from the SetRingtoneService.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * A BroadcastReceiver for receiving broadcasts from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A BroadcastReceiver for receiving broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {
		/**
		 * Dispatches on the broadcast action; each branch returns after its own update, so one
		 * intent drives at most one branch.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlayingPlaylist()) return;  // not playing this playlist; ignore

			// state changed:
			// * update buttons
			// * activate/deactivate blinker
			// * update track title
			if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
				// The state arrives as an enum constant name; valueOf throws on a null or unknown
				// name, so the service must send a PlaybackState name.
				String stateName = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE_KEY, 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing already shows the pause button and a zero position, so the
					// controls look active before audio starts.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}

					// The title is blanked only when it holds real text; a null title or the
					// no-track placeholder is kept.
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					// updatePlaybackUi also posts progressUpdater, so elapsed time starts ticking
					// here.
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Paused shows the play button and blinks the elapsed time as the pause
					// indicator.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				// Every state change redraws all rows so they reflect the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// The same position goes to the seek bar and, through TimeFormatter, to the elapsed
			// time text.
			if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}

				return;
			}

			//
			// the service has a new value for the now playing text
			//
			if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Missing or empty text becomes the no-track placeholder; if the service is
				// stopped while a real title shows, the title is blanked instead of taking the new
				// text.
				String text = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");

				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getState();

					if (state == AudioService.PlaybackState.Stopped) {
						if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
				return;
			}

			if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// A broadcast without a message leaves the title unchanged.
			if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * A BroadcastReceiver for receiving broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A loaded list replaces playlist with the stored shuffle mode and repeat OFF, is
			// synced with the service, shown, and saved back through the manager.
			if ("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// notify the audioService if loading the updated playlist will be necessary
				boolean needToUpdateService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat restarts as OFF on each load; the shuffle mode comes from preferences
				// through getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();

				// The manager hands the list over through its static current playlist, not the
				// intent; null means nothing came back and the update is skipped.
				Playlist trackList = Radio173890_PlaylistManager.getCurrentPlaylist();

				if (trackList != null) {
					playlist = trackList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					syncWithServicePlaylist(playlist);

					// update the view
					updatePlaylistView();

					// save the updated playlist
					savePlaylist();

					// needToUpdateService was computed before playlist was replaced, so the
					// service only adopts the new list when it had none or already played this
					// playlist.
					if (needToUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// update the controls
					updatePlaybackUi();

					// The pause blink is reapplied here, since updatePlaybackUi only sets the
					// buttons, title and time.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the track arrays are expanded through the
				// manager instead.
				expandPlaylist();
			} else if ("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// notify the audioService if loading the updated playlist will be necessary
				boolean needToUpdateService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Mirrors the loaded branch but skips saving, because expandPlaylist already asks
				// the manager to save after expanding.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode mode = getPlaylistMode();

				Playlist trackList = Radio173890_PlaylistManager.getCurrentPlaylist();

				if (trackList != null) {
					playlist = trackList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					syncWithServicePlaylist(playlist);

					// update the view
					updatePlaylistView();

					if (needToUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh spinner ends whether or not a list came back.
				hideRefreshItem();
			} else if ("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is a PlaylistStatus name; only ERROR_EXPANDING changes the UI, by
				// ending the refresh spinner.
				String statusName = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshItem();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A ServiceConnection for the AudioService
	 */
	private ServiceConnection audioConnection =
			new ServiceConnection() {
				// Takes the service, refreshes the controls, reconciles the two playlists and runs
				// any pending auto-play; updatePlaylistView is the other place auto-play can fire,
				// when the list arrives after binding.
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					// Later steps still check audioService for null in case the reference yields
					// none.
					audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
					audioBound = true;

					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					if (playlist != null && audioService != null) {
						Playlist trackList = audioService.getPlaylist();

						// A service with no list or an empty one adopts this list; if it already
						// holds the same playlist, this activity switches to the service's
						// instance so both share one object and current index.
						if (trackList == null || trackList.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
							audioService.setPaused(false);
						} else {
							if (playlist.isSamePlaylist(trackList)) {
								playlist = trackList;
								audioService.playerType = 3;
								audioService.setPaused(false);

								PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

								if (adapter != null) {
									adapter.setPlaylist(trackList);
								}
							}
						}

						// Auto-play takes over only when the service is stopped, or paused on
						// another playlist; a paused session of this playlist is left for the
						// user. The pending request is consumed either way.
						boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
						if (autoPlayTrack >= 0) { // autoPlayTrack overrides autoPlayPending
							if (canAutoPlay)
								playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							if (canAutoPlay)
								playTrack(0);
							autoPlayPending = false;
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					// Only the flag is cleared; audioService keeps its reference until onDestroy.
					audioBound = false;
				}
			};

	/**
	 * A ServiceConnection for the AudioCacheService
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
					// cacheBound mirrors the connection; a disconnect also drops pendingRequest.
					cacheBound = true;
					// switch to the shared cache file
					audioCacheService.switchTo("audio_cache.dat");
					// attempt to restore from the old Radio173890 cache file
					audioCacheService.mergeAndDelete("Radio173890_cache.dat");
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					cacheBound = false;
					pendingRequest = null;
				}
			};

	/**
	 * The Runnable that blinks the timeCurrentView.
	 */
	private BlinkController blinker = new BlinkController(
			new Runnable() {
				// Each call flips the elapsed time between visible and invisible; stopBlinking
				// forces it back to visible.
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			}
	);

	/**
	 * The Runnable that updates elapsed time.
	 */
	private Runnable progressUpdater =
			new Runnable() {
				@Override
				public void run() {
					// Shows the current position and reposts itself after 1000 ms only while the
					// service is playing, so the loop ends by itself after a pause or stop; a
					// position of -1 shows 0:00.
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

							if (audioService.isPlaying()) {
								// Reposting through a view keeps the runnable on the UI thread.
								seekBar.postDelayed(progressUpdater, 1000);
							}
						} else {
							int position = audioService.getPosition();

							if (position != -1) {
								setTimeText(TimeFormatter.format(position));
							} else {
								setTimeText("0:00");
							}

							if (audioService.isPlaying()) {
								timeCurrentView.postDelayed(progressUpdater, 1000);
							}
						}
					}
				}
			};

	//***********************************************************************
	// protected methods - abstract and pseudo-abstract
	//***********************************************************************

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Radio173890_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes)) ;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int colorIndex, int color) {
		// A colorIndex of -1 leaves the controls background alone; any other value is stored and
		// used as the background color, and the icon tint is then reapplied from color.
		if (colorIndex != -1) {
			toolbarColor = colorIndex;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(color);
	}

	@Override
	protected void setContentView() {
		// onCreate later fills the music_controls stub of this layout with radio_controls.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// returning from the system screen that grants permission to write settings
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			// Back from the write-settings screen: if writing is now allowed the stored request
			// continues to the storage permission step, otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes each control by view id; play hands the whole playlist to the service before starting
	 * it, so a stale service list is replaced.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();

		//
		// Play button
		//
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Without a playlist the index defaults to 0; a list whose current index is 4
				// starts at track 4.
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra(PLAYER_TYPE_KEY, PLAYER_TYPE_VALUE);

				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}

			return;
		}

		//
		// Pause button
		//
		if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}

			return;
		}

		//
		// Stop button
		//
		if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			return;
		}

		//
		// Prev button
		//
		if (viewId == R.id.prev) {
			// Previous and next go through the service only while it plays this playlist;
			// otherwise they move the local current index and redraw the rows without starting
			// audio.
			boolean playing = isPlayingPlaylist();   // decide whether the playlist is currently playing

			if (playing) {
				// isPlayingPlaylist already guarantees audioService is non-null here.
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio173890.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		}

		//
		// Next button
		//
		if (viewId == R.id.next) {
			boolean playing = isPlayingPlaylist();   // decide whether the playlist is currently playing

			if (playing) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio173890.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		}

		//
		// shuffle indicator
		//
		if (viewId == R.id.indicator_shuffle) {
			// The stored mode is taken as the current one; SEQUENTIAL goes to SHUFFLE with the on
			// message, any other mode back to SEQUENTIAL.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		//
		// repeat indicator
		//
		if (viewId == R.id.indicator_repeat) {

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF, so with no playlist every tap selects ONE_TRACK.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

					break;
				}

				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

					return;
				}

				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

					break;
				}

				default:
					break;
			}
		}
	}

	/**
	 * Builds the controls, restores dialog and refresh state, decides auto-play, then either
	 * defers to the playlist manager or builds the list directly; playback waits for onStart to
	 * bind the service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// use the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio173890_activity_title);

		// With an inflated id of -1 the inflated root keeps the id given in radio_controls; if
		// inflation yields nothing the stub is hidden.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(-1);

			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up after the stub inflates, since they live in radio_controls.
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

		// The RecyclerView's own size does not depend on its contents.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 is the unset marker, so the default is resolved only once.
		if (themeColor == -1)
			themeColor = StationNames.getDefaultId(this);

		// restore saved state
		if (savedInstanceState != null) {
			// Keys mirror onSaveInstanceState; LastBad7Html holds lastFailedUrl.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// The last title is shown at once instead of waiting for a service broadcast.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// for the first run, autoPlay is always true unless the intent is from a notification
		Intent intent = getIntent();
		boolean startedFromNotification = false;

		if (intent != null) {
			// The requested track is read only on a fresh launch, so recreation does not replay
			// it.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launcher start sets autoPlayPending; opening from the notification or after
		// recreation leaves it false.
		autoPlayPending = (savedInstanceState == null && !startedFromNotification);

		// While the manager is still loading or expanding, no new request is sent; its outcome is
		// left to the manager's broadcasts.
		if (Radio173890_PlaylistManager.isLoadingOrExpanding(this)) {
			// restore the expandable state if this is a first run
			if (savedInstanceState == null) {
				// On a first run both flags take the same value; after recreation they come from
				// the saved state.
				playlistExpandable = refreshNeeded = Playlist.isExpandable(this,
						R.array.Radio173890_track_types, R.array.Radio173890_track_files);
			}

			if (Radio173890_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio173890_track_types, R.array.Radio173890_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// Maximum age of the saved list: 0 while a track info dialog is showing or
				// pending, otherwise 86400000 ms, that is 24 hours.
				startPlaylistLoad(showingTrackInfo || trackInfoItem != null ? 0L : 86400000L);
			} else {
				// A non-expandable list is built at once from the four resource arrays and shown
				// with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173890/radio_playlist_20";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio173890_track_files,
						R.array.Radio173890_track_titles,
						R.array.Radio173890_track_descriptions,
						R.array.Radio173890_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the playlist id; expandPlaylist sets the same id.
				tracks.id = getClass().getName();
				playlist = tracks.build();
				updatePlaylistView();
			}
		}

		// play audio volume for this app by default, instead of phone ringing volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// cache the display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the text color of the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Id 2 is the track info dialog, id 3 the indeterminate progress shown while info is fetched;
	 * onPrepareDialog fills or starts each one whenever it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's fields.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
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
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Cancelling the progress cancels the lookup and removes the
								// dialog, so the next showDialog(3) builds it afresh.
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}
							}
						}
				);
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// A visible share item is pinned to the action bar with its icon; otherwise it is removed.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh stays only for expandable playlists; a progress request made before the menu
		// existed is shown now that refreshItem is known.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showRefreshItem();
			}

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info lookup and drops the service reference; unbinding has already
	 * happened in onStop.
	 */
	@Override
	public void onDestroy() {
		// cancel any pending task for getting track info
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(Radio173890.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// The scroll position is saved first because the expanded list reaches
			// updatePlaylistView, which restores it.
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			// Menu choices set repeat and shuffle without a toast; repeat entries need a playlist
			// to count as handled.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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

			// Built from the service's now-playing text plus the current item's uri while the
			// service is active, else from the local current item; empty text falls back to the
			// station name.
			case R.id.share: {
				String text = "";

				if (audioService != null && audioService.isActive()) {
					String itemTitle = audioService.getNowPlayingText();

					if (itemTitle != null
							&& itemTitle.length() > 0
							&& !itemTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, itemTitle);
					}

					AudioItem nowPlaying = audioService.getCurrentItem();

					if (nowPlaying != null && nowPlaying.hasUrl()) {
						if (text.length() > 0) {
							text += " ";
						}

						// A title T with a uri U gives the listening_to text for T, a space, then
						// U.
						text += nowPlaying.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// audioService is unavailable
					text = getNowPlayingText(playlist.getCurrentItem());
				}

				// getNowPlayingText always returns the formatted listening_to string, so mainly
				// the service branch can leave this empty.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}

			default:
				break;
		}

		// Unhandled items, including the shuffle entries which leave handled false, go to the
		// superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved on each pause so a recreated list can scroll back to the same row.
		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * For id 2 copies the stored info into the dialog, hiding each heading, rule and text whose
	 * value is empty; for id 3 starts the lookup matching trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// track info dialog
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					// An empty title shows the no-title string instead of hiding the row.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						// restore the saved scroll position once the layout is done
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog lays out the new text;
							// before layout the saved offset could be lost.
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
							);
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

				return;
			}

			return;
		}

		// getting track info progress dialog
		if (id == 3) {
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;

				// Live streams use the stream lookup unless their uri equals lastFailedUrl, in
				// which case empty info is shown at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio173890StreamInfoListener(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				trackInfoItem = item;
				// Non-stream items share one tag callback; assets are read through the
				// AssetManager, other uris directly.
				InfoCallback listener = new Radio173890TagInfoCallback(this, item);

				// asset file: read the track info from the asset
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;   // cache for cancelling later

					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets sit under the playlist folder when one is set: folder a and uri
						// b.mp3 give a/b.mp3, while a null or empty folder uses the uri alone.
						String assetFile = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFile)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Radio173890AssetInfoFailedRunnable(this, item));
						}

						return;
					}
				}

				// other files: read the track info from the uri
				FileInfoTask fileTask = new FileInfoTask(listener);
				infoTask = fileTask;
				fileTask.execute(new String[]{item.uri});
				return;
			}

			// With no item there is nothing to fetch, so the no-info runnable is posted.
			if (handler != null) {
				handler.post(new Radio173890NoTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// called with the result of a request for permission to write to external storage
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		// Request codes are the pending sound types, and type 3 (alarm) maps to setSoundFromTrack
		// type 4; granting request 3 sets track pendingTrackIndex as the alarm sound.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, 1);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, 2);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, 4);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared after any result, granted or not, including codes passed
		// to the superclass.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, an already expanded list in the manager is expanded again and a
	 * saved one reloads with the 24-hour limit; other statuses are left alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// try to restart playlist expansion if needed
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Radio173890_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// save the track info dialog state, including its scroll position while it is showing
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is saved only while a lookup is pending; onCreate reads null when the key is
		// absent.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live offset is read only while the dialog shows; otherwise the key is missing and
		// onCreate falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the AudioService and registers receivers for broadcasts from the
	 * AudioService, the SetRingtoneService and the playlist manager.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; the flag blocks a second bind from a
		// later onStart while this one is pending.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;

			Intent startIntent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra(PLAYER_TYPE_KEY, PLAYER_TYPE_VALUE);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);   // automatically starts the service
		}

		// Each receiver is created and registered only when absent, and onStop unregisters and
		// nulls it, so registrations pair one to one.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter expanderFilter = new IntentFilter("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.broadcast.PLAYLIST_LOADED");
			expanderFilter.addAction("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			expanderFilter.addAction("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.broadcast.PLAYLIST_SAVED");
			expanderFilter.addAction("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			expanderFilter.addAction("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.broadcast.ERROR");
			expanderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, expanderFilter);
			}
		}

		// audioService keeps its last reference after onStop, so the controls can refresh before
		// the new bind completes.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist, unbinds the AudioService and unregisters the BroadcastReceivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio173890_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both bind flags are cleared so the next onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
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

		// Dropping these views makes later setTrackTitle, updatePlaybackUi and resetProgress calls
		// look them up again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and forgets a pending show.
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	//***********************************************************************
	// public methods - interface implementations
	//***********************************************************************

	/**
	 * Responds to a click on an item in this list by starting playback from it.
	 * Required by {@link PlaylistAdapter.ItemClickListener}.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// position is used as the ID for the MenuItems, since it is unique in this playlist

	/**
	 * Called by the PlaylistAdapter to let this activity create a context menu.
	 * Required by {@link PlaylistAdapter.ContextMenuListener}.
	 *
	 * @param menu a newly created empty {@link Menu} object.
	 * @param position the list position the menu refers to
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as item id and the action as group id, which
		// onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; isPhoneCapable treats a missing
			// TelephonyManager as capable.
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//***********************************************************************
	// public methods - overrides
	//***********************************************************************

	// for the ringtone, notification sound and alarm sound options, take the appropriate action as needed
	// for use with the PlaylistAdapter, the id will always be a track index
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Items with id -1 go to the superclass untouched.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();

		switch (group) {
			case 1: {         // ringtone

				if (!ringtoneAllowed) {
					break;
				}

				// Sounds need write-settings first; without it requestWriteSettings stores the
				// request and onActivityResult resumes it.
				if (canWriteSettings()) {
					setSoundWithPermission(1, id);
				} else {
					requestWriteSettings(1, id);
				}

				break;
			}

			case 2: {      // notification

				if (!notificationAllowed) {
					break;
				}

				if (canWriteSettings()) {
					setSoundWithPermission(2, id);
				} else {
					requestWriteSettings(2, id);
				}

				break;
			}

			case 3: {     // alarm

				if (!alarmAllowed) {
					break;
				}

				if (canWriteSettings()) {
					setSoundWithPermission(3, id);
				} else {
					requestWriteSettings(3, id);
				}

				break;
			}

			case 4: {     // share
				if (!shareAllowed) {
					break;
				}

				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem track = playlist.getItem(id);

					if (track != null) {
						String text = getNowPlayingText(track);

						if (text.length() == 0) {
							text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}

					else {
						Toast.makeText(Radio173890.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				// error message and Toast
				else {
					Toast.makeText(Radio173890.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}

				break;
			}

			// Stores the item and shows the progress dialog, whose onPrepareDialog starts the
			// lookup.
			case 6: {      // track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);

					if (track != null) {
						trackInfoItem = track;
						showDialog(3);
					}
				}

				break;
			}

			// The play intent carries the track index, playlist id, manager prefix, title and a
			// PendingIntent to load PLAYLIST_FILENAME; it is then wrapped as a PendingIntent and
			// handed to the cache download with autoplay set.
			case 11: {     // download, then play
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(id);

					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes. Otherwise
						// an earlier one with the same action and component but different extras
						// would be reused.
						int key = RequestCodes.next();

						Playlist trackList = playlist;
						String trackTitle = item2.title;
						Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);

						playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", id);
						playIntent.putExtra(PLAYER_TYPE_KEY, PLAYER_TYPE_VALUE);

						if (trackList != null) {
							playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", trackList.id);
						}

						playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173890_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", trackTitle);
						}

						Intent loadPlaylistIntent = Radio173890_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// The nested load intent also takes its own request code from
						// RequestCodes.
						playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, key, playIntent, 0);

						if (playPendingIntent != null) {
							// With the cache service bound the call is direct; otherwise a
							// DOWNLOAD intent with the uri and autoplay extras starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(item2.uri, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(Radio173890.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12: {      // queue for download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(id);

					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Queueing matches download-then-play but with autoplay false and no play
						// intent.
						if (audioCacheService == null) {
							Intent queueIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							queueIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item2.uri);
							queueIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
							startService(queueIntent);
						} else {
							audioCacheService.requestDownload(item2.uri);
						}
					}
				}

				break;
			}

			case 13: {     // cancel
				// Cancelling needs a bound cache service; without one this entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(id);

					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}

				break;
			}

			case 14:
			// Both entries simply call playTrack for the row.
			case 15: {     // start over || restart
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: {     // pause
				// Pause and stop act only when the row is the current track of the playlist the
				// service plays.
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setPaused(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}

			case 17: {     // stop
				if (audioService != null
						&& playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setPaused(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			// Reset clears the row's stored progress, and also resets the service when it is the
			// playing track; the list is redrawn only if something was reset, so a non-current row
			// with no bound cache service changes nothing.
			case 18: {     // reset playback
				if (audioService != null && playlist != null) {
					boolean reset = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setPaused(false);
						audioService.reset();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
						}

						reset = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
							reset = true;
						}
					}

					if (reset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19: {     // remove
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(id);

					if (item2 != null) {
						if (audioCacheService == null) {
							Intent removeIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", item2.uri);
							startService(removeIntent);
						} else {
							audioCacheService.deleteCached(item2.uri);
						}
					}
				}

				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}// end switch (group)

		// Every group handled above reports the item as consumed, even when a disabled flag made
		// it break early.
		return true;
	}

	//***********************************************************************
	// private methods
	//***********************************************************************

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	// -1 uses the primary color of the toolbar theme
	private void applyToolbarColors(int color) {
		// -1 takes the text color of the toolbar theme; if the theme attribute is missing,
		// primaryColor keeps its previous value.
		if (color == -1) {
			int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (resId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, resId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

		// secondaryColor starts as primaryColor and is refined from the theme when available; the
		// controls below use primaryColor only.
		secondaryColor = primaryColor;

		int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, resId), primaryColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);

		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);

		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		TextView elapsedTimeView = (TextView) this.findViewById(R.id.time_current);

		if (elapsedTimeView != null) {
			elapsedTimeView.setTextColor(primaryColor);
		}

		ImageView stopView = (ImageView) this.findViewById(R.id.stop);

		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings() {
		// Before Android M write-settings is granted at install, so it counts as available.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// No TelephonyManager counts as phone capable; PHONE_TYPE_NONE does not.
		return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPlayingPlaylist() {
		// True only when the service holds a list that isSamePlaylist matches with the local one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A null uri is never new; any other uri is new unless it equals lastFailedUrl.
	 */
	private boolean isNewHtml(String urlString) {
		if (urlString == null)
			return false;
		return (!urlString.equals(lastFailedUrl));
	}

	/**
	 * Needs a bound cache service and a non-empty name, then checks the file at the service's item
	 * path.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Builds title (artist, album, year) from the non-empty tags, appends the uri when the item
	 * has one, and wraps the result in listening_to; title T with only year Y gives T (Y).
	 */
	private String getNowPlayingText(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);   // exists but empty is same as no tag
				boolean hasYear = (year != null && year.length() > 0);   // exists but empty is same as no tag

				// Artist A and year Y without an album give T (A, Y); album and year give T
				// (album, Y).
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
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}

					title += item.uri;
				}

				result = title;
			}
			else {
				// Without a title only the uri is used; a null item or empty uri yields
				// listening_to with an empty argument.
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		return (getString(R.string.listening_to, result));
	}

	// hide the refresh progress
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		// Also cancels a show requested before the menu existed.
		progressPending = false;
	}

	// show the refresh progress, or remember to do so once the menu has been created
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The time view is forced visible so stopping mid-blink does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * Empty messages are ignored; the Toast is created once and only its text changes later.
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
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// check for the permission to write to external storage, start the request flow if needed,
	// and call setSoundFromTrack once the permission is available
	private void setSoundWithPermission(int type, int trackIndex) {
		// Stored first so the rationale dialog and onRequestPermissionsResult can find the
		// request.
		pendingType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale a confirm dialog comes first; OK requests the
			// permission with the sound type as request code, and any other choice or cancel
			// clears the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio173890.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
										break;
									}

									default: {
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// With storage already granted the sound is set at once; type 3 (alarm) maps to 4, and
			// unknown types do nothing.
			switch (type) {
				case 1: {
					setSoundFromTrack(trackIndex, 1);
					break;
				}

				case 2: {
					setSoundFromTrack(trackIndex, 2);
					break;
				}

				case 3: {
					setSoundFromTrack(trackIndex, 4);
					break;
				}

				default:
					break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException, so callers map
	 * alarm from 3 to 4 first.
	 */
	private String getSoundTypeName(int type) {
		int id = 0;

		switch (type) {
			case 1: {
				id = R.string.ringtone;
				break;
			}

			case 2: {
				id = R.string.notification_sound;
				break;
			}

			case 4: {
				id = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(id);
	}

	/**
	 * The list is published through the manager's static current playlist before SAVE starts,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.action.SAVE", null, this, Radio173890_PlaylistManager.class);
		saveIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio173890_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * OK opens the system write-settings screen for this package under
	 * WRITE_SETTINGS_REQUEST_CODE; any other outcome clears the request.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		pendingType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								settingsIntent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
								startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
								break;
							}

							default: {
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	// check if storage is writeable before attempting to build a file
	// the SetRingtoneService builds the file and reports errors with broadcasts
	private void setSoundFromTrack(int trackIndex, int type) {
		// Checks run in order: storage mounted, playlist present, index valid, then live streams
		// and ringtones on devices without telephony are refused, each failure with a toast.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An invalid index such as -1 yields null and the could-not-get toast.
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			} else if (!isPhoneCapable() && (type == 1)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				// The service receives the item, the playlist folder to locate it, and the sound
				// type.
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			}
		}
	}

	/**
	 * The stored PLAYLIST_MODE name wins; without it the mode comes from the local list, then the
	 * service, then SEQUENTIAL. valueOf throws on a stored name that is not a constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getAudioPrefs();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;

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

	private SharedPreferences getAudioPrefs() {
		// Holds the repeat and shuffle choices; scroll state uses getPreferences instead.
		return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local list, stores it as REPEAT_MODE with a blocking
	 * commit, then toasts any message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// quick visual feedback
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle is written into the service's playlist object as well as the local one, then stored
	 * as PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// quick visual feedback
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Scrolls to the first fully visible row stored by saveScrollPosition, or to row 0 when none
	 * was stored.
	 */
	void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	/**
	 * NO_POSITION, when no row is fully visible, is stored as 0; the playback state and current
	 * track are stored too when a list exists.
	 */
	void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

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

	// update the track title and elapsed time, schedule the next time update while playing,
	// and update the play/pause buttons
	void updatePlaybackUi() {
		// Acts only when the service plays this playlist.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				// The title is pushed only when trackTitleView is null, which happens after onStop
				// or playTrack drop it; otherwise the shown title is left alone.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// the audio is still playing: set a delayed task to update elapsed time
				if (audioService.isPlaying() && timeCurrentView != null) {
					// Starts the progressUpdater loop, which keeps reposting while the service
					// plays.
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			// setup play/pause buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only when asked and the service plays this playlist; show true for
	 * another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean show) {
		boolean isPlaying = (show && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText keeps the text even without a view, so it can be saved and shown after
	 * recreation.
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

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME, passing the maximum acceptable age in
	 * milliseconds.
	 */
	private void startPlaylistLoad(long milliseconds) {
		Intent getIntent = new Intent("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.action.LOAD", null, this, Radio173890_PlaylistManager.class);
		getIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		getIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
		startService(getIntent);
	}

	/**
	 * Publishes a list template with this screen's id, path and modes as the manager's current
	 * playlist, sends the resource array ids to expand and save, and shows the spinner until
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ixlevan.lisbonradios.Radio173890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173890_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173890/radio_playlist_20";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio173890_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173890_track_files);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173890_track_titles);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173890_track_descriptions);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173890_track_types);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshItem();
	}

	/**
	 * Moves the local current index, then hands the whole list to the service and starts it at
	 * index; if the adapter has no item there nothing plays.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setPaused(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the title view makes the next updatePlaybackUi push the new title.
			trackTitleView = null;

			// When unbound, the play intent is also used to bind, and the bind callback refreshes
			// the UI.
			if (!audioBound) {
				audioBindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter on first call and swaps the list afterwards, restores the scroll
	 * position, then runs pending auto-play when the service is present; otherwise the request
	 * waits for onServiceConnected.
	 */
	private void updatePlaylistView() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio173890
					)
			);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean listsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());

				// Same rule as the bind callback: play only when stopped, or paused on another
				// playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean listsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so autoPlayPending is left unchanged.
				return;
			}

			autoPlayPending = false;
		}
	}

	// hand the new playlist to the service, keeping the user's position and the playback state
	// when the service already plays a matching playlist
	private void syncWithServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.prepare();

				// When the service list is another instance: a different playlist ends the sync
				// with the service list kept, while a matching one has its current track located
				// in the new list.
				if (!serviceList.equals((Object) playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}

					int trackIndex = serviceList.getCurrentIndex();

					// If the service's index no longer points at the playing item, the new list is
					// searched by item, then by uri, so a reordered list finds the playing station
					// at its new row.
					if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();

						if (nowPlaying != null) {
							trackIndex = newList.indexOf(nowPlaying);

							if (trackIndex == -1) {
								trackIndex = newList.indexOfUri(nowPlaying.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes the service's playback state before the service adopts it.
				newList.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	// show a dialog based on the track info
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The lookup is over, so its task and item are cleared at once; the dialog swap is posted
		// so it runs on the handler's thread.
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3);   // getting track info
							setTrackInfo(item, info);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);

							isNewHtml(item.uri);
						}
					}
			);
		}
	}

	/**
	 * Stream info puts the song title under the item title after a blank line and fills the stream
	 * section with status, listeners and bitrate; empty info keeps just the title. Artist, album
	 * and year are cleared, so onPrepareDialog hides them.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;

		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle()
					: item.title;
			shoutcast =
					getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// brings the cache states of the playlist items in line with the cached files and the playback state
	final class CacheSyncTask
			extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Walks every item tracked by the cache service and corrects its flags and states; returns
		 * true when anything changed so onPostExecute redraws the list.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean updated = false;

			if (playlist != null && audioCacheService != null) {
				// An item keeps or gains its cached flag only when onWifi holds and its file
				// exists; shouldQueue decides whether queued items are requested again.
				boolean onWifi = NetworkUtils.isStorageReady();
				boolean shouldQueue = NetworkUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean isPlayingCacheItem = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist plays, nowPlaying is the empty item, so no row counts
					// as now playing.
					AudioItem nowPlaying = isPlayingCacheItem ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlaying);

							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);

								// A cached item loses its flag unless onWifi holds and the file
								// exists; a DOWNLOADED item gains the flag under the same test, or
								// drops to NONE.
								if (cacheItem.cached) {
									if (!(onWifi && cacheFileExists(cacheItem.fileName))) {
										audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWifi && cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}

									updated = true;
								}

								// if needed, requeue pending items
								CacheItem.CacheState state = cacheItem.state;

								// Queued downloadable, non-stream items are requested again;
								// PLAYING or STREAMING items that are not the current one become
								// STOPPED.
								if (shouldQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.requestDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlayingCacheItem || !isNowPlaying)) {
									audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current item follows the service: STREAMING or PLAYING while
							// playing, PAUSED while paused, even when the cache service does not
							// track it.
							if (isPlayingCacheItem && isNowPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}

									updated = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}

				// no audio service
				else {
					// Without the service only the cached flag and DOWNLOADED state are
					// reconciled; playback states stay as they are.
					int count = playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);

								if (cacheItem.cached) {
									if (onWifi && cacheFileExists(cacheItem.fileName)) {
										continue;
									}

									audioCacheService.setItemFlag(uri, false);
								}
								// not a persistent item
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (onWifi && cacheFileExists(cacheItem.fileName)) {
										audioCacheService.setItemFlag(uri, true);
									} else {
										audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}

								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled run or no change leaves the list as it is.
			if (!isCancelled() && result && playlistView != null) {
				// at least one item was updated
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
