/*
 * Shows a list of radio tracks in a RecyclerView, with play, pause and stop buttons that drive a
 * bound AudioService through start-service intents, plus a track-info dialog and a per-row context
 * menu for ringtones, sharing and caching. onCreate either builds the playlist at once from
 * resource arrays or asks Radio173874_PlaylistManager to load a saved JSON copy or expand it, and
 * the result comes back as a local broadcast. onStart binds the audio service and registers
 * receivers for playback, ringtone and playlist events, and onStop saves, unbinds and unregisters.
 * The receivers and the service connection share the playlist, audioService and the autoplay
 * flags, and whichever of them runs with both playlist and service present starts autoplay. Track
 * info uses two dialogs: id 3 shows progress while a background task reads metadata, and id 2
 * shows the result.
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
 * The activity is its own click listener for the control buttons, its own row-click listener and
 * its own row context-menu listener for the PlaylistAdapter.
 */
public class Radio173874 extends AndromoActivity
		implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;
	/**
	 * Shared helper; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.AndromoHelper activityHelper = new AndromoActivity.AndromoHelper();

	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultId, and the share actions
	 * pass it to StationNames.getName for their fallback text.
	 */
	int accentColor = -1;
	/**
	 * The last text passed to setTitleText. It is saved with the instance state and compared with
	 * the no_track string to decide whether a stop clears the title.
	 */
	private String statusText;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Kind of ringtone request waiting for a permission or settings result (the context-menu
	 * groups 1, 2 or 3); -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;

	/**
	 * Holds the track position that goes with permissionRequestCode; both are reset to -1 together
	 * once the request finishes or is dismissed.
	 */
	private int ringtoneType = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;

	private Toast toast = null;

	/**
	 * Overwritten by applyColors, which tints the controls with these values.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Set by playbackConnection; onStop checks it before unbinding.
	 */
	private boolean serviceBound = false;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound = false;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A cache sync task that onStop cancels and drops.
	 */
	private CacheSyncTask cancelableTask;

	/**
	 * Feature switches that decide which entries onCreateItemContextMenu adds and which
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareVisible = true;

	/**
	 * The refresh menu item, kept only while the menu has one; null makes showRefreshAction and
	 * hideRefreshAction touch only progressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the refresh progress was asked for before the menu existed, so onCreateOptionsMenu
	 * applies it later.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; set when the playlist can be expanded.
	 */
	private boolean refreshNeeded;

	private boolean playlistExpandable;

	private Playlist playlist;

	/**
	 * True on a fresh launch not opened from a notification; the first playlist-and-service moment
	 * then plays track 0.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
	 * cleared once used.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	/**
	 * Visibility phase toggled on each blink tick of the time label.
	 */
	private boolean blinkState = false;
	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Lowercases the activity type to form the event name, giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Created with the activity, so runnables posted from task callbacks run on the thread that
	 * owns the views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Polls the service position once a second while it plays, updating the seek bar if present
	 * and the time label otherwise; it reposts itself only while isPlaying is true, so it stops on
	 * its own after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int milliseconds = audioService.getPosition();

					// A position of -1 is shown as "0:00" rather than formatted.
					if (milliseconds != -1) {
						seekBar.setProgress(milliseconds);
						setTimeText(TimeFormatter.format(milliseconds));
					} else {
						seekBar.setProgress(milliseconds);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int milliseconds = audioService.getPosition();

					if (milliseconds != -1)
						setTimeText(TimeFormatter.format(milliseconds));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds an empty playlist with the same path, shuffle, repeat and id that onCreate uses,
	 * registers it with the manager, then starts the manager's EXPAND action with the resource
	 * array ids so the manager fills the tracks in. The result comes back as PLAYLIST_EXPANDED,
	 * whose handler hides the refresh progress shown at the end here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio173874_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173874/radio_playlist_4";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		// Reads the shuffle mode from the current playlist, the service or the SEQUENTIAL default,
		// so a refresh keeps the mode in use.
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the playlist id, which isSamePlaylist comparisons and the service rely
		// on to match this screen's list.
		expander.id = (getClass().getName());
		Playlist expandingPlaylist = expander.build();

		Radio173874_PlaylistManager.setCurrentPlaylist(expandingPlaylist);

		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio173874_track_files);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio173874_track_titles);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio173874_track_descriptions);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio173874_track_types);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
				"Radio173874_playlist.json");
		// Asks the manager to write the expanded list back to the same JSON file.
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Track-info dialog state: the flag and strings below are what onPrepareDialog writes into
	 * dialog 2, and all are saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched for dialog 3, kept while the task runs so it survives
	 * recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI compared by isNewHtml; a live stream equal to it skips the network fetch. Declared
	 * volatile as it may be read from other threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Asks the manager to load the saved JSON file, passing the maximum age the caller accepts;
	 * success arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.action.LOAD",
				null, this, Radio173874_PlaylistManager.class);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
				"Radio173874_playlist.json");
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Runs when the audio service binds. The service comes from the binder's reference, which may
	 * yield null, hence the checks that follow.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Refreshes the title, time and buttons from the service before the playlist hand-off
			// below.
			updatePlaybackUi();

			if (audioService != null) {
				// A service already paused on this playlist makes the time label blink at once.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null)
							blinkController.start();
					}
				}
			}

			// An empty service gets this playlist; a service on the same playlist keeps its own
			// instance, which this screen then adopts so both share one current index and state.
			if (playlist != null && audioService != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist == null || existingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPaused(false);
				} else {
					if (playlist.isSamePlaylist(existingPlaylist)) {
						playlist = existingPlaylist;
						audioService.playerType = 3;
						audioService.setPaused(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(existingPlaylist);
					}
				}

				// Autoplay runs only when it would not cut into other audio: the service is
				// stopped, or paused on a different playlist. Example: launched with AutoPlayTrack
				// 2 while stopped, this plays track 2 and clears both flags.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track wins over autoPlayOnStart, and both are cleared so autoplay
				// happens once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches the cache service to the shared cache file and merges this screen's own
	 * cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Radio173874_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops the pending loader along with the lost connection.
			pendingLoader = null;
		}
	};

	private AudioCacheApi pendingLoader;

	/**
	 * Tick action for the paused state: flips the time label between visible and invisible each
	 * time the controller runs it.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Routes the control buttons. Play, pause and stop go to the service as intents; previous and
	 * next go to the service only when it is playing this playlist, and otherwise just move the
	 * local current index.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The service is given this playlist before the play intent, so the index sent
					// below refers to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();

					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;

			case R.id.prev:
				// When another playlist is playing, previous moves only this list's selection and
				// redraws it; nothing starts playing.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case R.id.indicator_shuffle:
				// Toggles between the two shuffle modes, toasting the new state.
				Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
				// cycle starts from OFF.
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
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up controls and list, restores dialog and menu state, and starts or joins the
		// playlist load; binding the service waits for onStart.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio173874_activity_title);

		// Inflates the radio control layout into the music_controls slot; NO_ID keeps the ids from
		// that layout, and the slot is hidden if inflation gives nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(android.view.View.GONE);
		}

		// The button fields start null; they are looked up here and later by updateControls if
		// still missing.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Assumes the layout has a recycler view; there is no null check before use.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only fills the accent id when it is still unset.
		if (accentColor == -1)
			accentColor = StationNames.getDefaultId(this);

		// A restored pendingItem means a fetch was running, so it counts as pending track info
		// even when the dialog flag was false.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status text back on the title.
			if (statusText != null)
				setTitleText(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The launch extras count only on a fresh start; after recreation both stay off so a
			// rotation does not restart playback.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch from the launcher gives true, a launch from the notification
		// gives false, and a rotation gives false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// If the manager is idle, this starts the playlist work; if it is busy, the result comes
		// to the receiver that onStart registers.
		if (!Radio173874_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio173874_track_types,
					R.array.Radio173874_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; while track info is shown or
				// pending the call passes 0 instead.
				long maxAge = 24L * 60 * 60 * 1000;
				if (showingTrackInfo || trackInfoPending)
					maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				// A playlist that cannot be expanded is built right here from the resource arrays
				// and shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173874/radio_playlist_4";
				expander = expander.addTracks(this, R.array.Radio173874_track_files,
						R.array.Radio173874_track_titles, R.array.Radio173874_track_descriptions,
						R.array.Radio173874_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = (getClass().getName());
				playlist = expander.build();

				refreshList();
			}
		} else {

			// Only a fresh start recomputes these flags; after recreation the saved state already
			// holds them.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio173874_track_types,
						R.array.Radio173874_track_files);
			}

			// Shows refresh progress while an expansion started earlier is still running.
			if (Radio173874_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Makes the volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyColors take the text color from the toolbar theme.
		applyColors(-1);
	}

	private int displayRotation = -1;

	/**
	 * Dialog 2 shows track details in an inflated view kept in trackInfoView for onPrepareDialog;
	 * dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clearing the flag on OK or cancel stops the dialog from coming back
							// after recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						// Removing the dialog makes the next showDialog(3) build it again.
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Keeps the share item as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or removes it, and
	 * keeps the refresh item only when refreshNeeded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// Applies a refresh progress that was asked for before this menu existed.
			if (progressWhenReady)
				showRefreshAction();
		} else {
			// Without the refresh item, later show and hide calls only change progressWhenReady.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels a running metadata task and drops the service reference before the activity goes
		// away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Fall-through is intended for the shuffle and repeat pairs: the "on" or "single" case sets
	 * its mode and drops into the next case, which picks the default only when none is set yet.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;

		case R.id.refresh:
			// Saves the scroll and track position before starting a new expansion.
			saveState();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;

		case R.id.shuffle_mode_off:
			if (shuffleMode == null)
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			// The shuffle cases leave handled false, so the superclass also sees the item.
			break;

		case R.id.repeat_mode_single:
			repeatMode = Playlist.RepeatMode.ONE_TRACK;

		case R.id.repeat_mode_off:
			if (repeatMode == null)
				repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// The share text takes the service's now-playing text and current track URI while it is
		// active, else the local current track, else the station name. Example: now playing "Song"
		// with a URL track gives the listening_to text for "Song", a space, then the URI.
		case R.id.share:
			String message = "";

			if (audioService != null && audioService.isActive()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.hasUrl()) {
					if (message.length() > 0)
						message = message + " ";
					message = message + currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)
				message = nowPlayingText(playlist.getCurrentItem());

			// An empty message falls back to the station name.
			if (message.length() == 0)
				message = getString(R.string.listening_to, StationNames.getName(this, accentColor));

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll and track position when the screen leaves the foreground.
		saveState();

		retainingInstance = false;
	}

	/**
	 * Runs each time a dialog is shown. For id 2 it fills each section from the trackInfo fields
	 * and hides empty ones; for id 3 it starts the metadata task for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			TextView textView = null;

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the track_has_no_title text instead.
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
						: (getString(R.string.track_has_no_title)));
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// An artist, album, year, Shoutcast or description section shows its heading, divider
			// and text only when its string is non-empty.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(android.view.View.VISIBLE);
				if (line != null)
					line.setVisibility(android.view.View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(android.view.View.GONE);
				if (line != null)
					line.setVisibility(android.view.View.GONE);
				if (textView != null)
					textView.setVisibility(android.view.View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(android.view.View.VISIBLE);
				if (line != null)
					line.setVisibility(android.view.View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(android.view.View.GONE);
				if (line != null)
					line.setVisibility(android.view.View.GONE);
				if (textView != null)
					textView.setVisibility(android.view.View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(android.view.View.VISIBLE);
				if (line != null)
					line.setVisibility(android.view.View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(android.view.View.GONE);
				if (line != null)
					line.setVisibility(android.view.View.GONE);
				if (textView != null)
					textView.setVisibility(android.view.View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(android.view.View.VISIBLE);
				if (line != null)
					line.setVisibility(android.view.View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(android.view.View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(android.view.View.GONE);
				if (line != null)
					line.setVisibility(android.view.View.GONE);
				if (textView != null)
					textView.setVisibility(android.view.View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(android.view.View.VISIBLE);
				if (line != null)
					line.setVisibility(android.view.View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(android.view.View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog's layout, when scrollTo
						// has content to move over.
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (heading != null)
					heading.setVisibility(android.view.View.GONE);
				if (line != null)
					line.setVisibility(android.view.View.GONE);
				if (textView != null)
					textView.setVisibility(android.view.View.GONE);
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are queried over the network unless their URI matches lastBadHtml,
				// in which case the dialog opens at once with empty info.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						StreamInfoTask.TrackListener callback = new Radio173874StreamInfoListener(this, item);

						StreamInfoTask streamTask = new StreamInfoTask(callback);
						pendingTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;

					// Non-stream items are read from the app's assets or from a file path, and
					// both report to the same callback.
					InfoCallback callback = new Radio173874TagInfoCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(
								callback);
						pendingTask = assetTask;
						try {
							String path = item.uri;
							// The playlist folder is prefixed to the asset path when set; example:
							// folder "f" and uri "a.mp3" open "f/a.mp3".
							String dataPath = playlist != null ? playlist.folder : null;
							if (dataPath != null && !"".equals(dataPath)) {
								path = dataPath + "/" + path;
							}

							assetTask
									.execute(new AssetFileDescriptor[] {
											getAssets().openFd(
													path)
									});
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// info dialog opens with the item's own title and description.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null)
								handler.post(new Radio173874AssetInfoFailedRunnable(this, item));
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// With no item to query, a runnable is posted instead of starting a task.
				handler.post(new Radio173874NoTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Maps the request codes 1, 2 and 3 to ringtone types 1, 2 and 4 and applies the type to the
	 * track saved in ringtoneType. Example: code 3 granted gives setAsRingtone(index, 4), the
	 * alarm sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(ringtoneType, 1);
			break;

		case 2:

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(ringtoneType, 2);
			break;

		case 3:

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(ringtoneType, 4);
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared whatever the outcome, including for codes handled by the
		// superclass.
		permissionRequestCode = -1;
		ringtoneType = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is brought up to date from the manager's
	 * status: re-expanded if it was expanded, or reloaded with the one-day age limit if it was
	 * saved.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Radio173874_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24L * 60 * 60 * 1000);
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
		// Set when the framework keeps the instance across a configuration change; onPause clears
		// it.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; they must stay in step with those reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is read only while it is showing; otherwise the last stored
		// value is saved.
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds the service and registers receivers; the matching teardown is in onStop.
		super.onStart();

		// Refreshes the player type from the podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection is still on its way.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once, on the local broadcast manager, and only if onStop has
		// not left one in place.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.lisbonradios.Radio173874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Updates the controls from a service that may already be bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		// Saves, cancels, unbinds and unregisters in the reverse of onStart's setup.
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio173874_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cancelableTask != null) {
			cancelableTask.cancel(true);
			cancelableTask = null;
		}

		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			// Clearing bindRequested lets the next onStart bind again.
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drops the cached views so the next use looks them up again.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Takes the status bar color as the controls' background. The toolbarColor parameter hides the
	 * field of the same name, so applyColors gets the parameter and the field gets statusBarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(final int statusBarColor, final int toolbarColor) {
		if (statusBarColor != -1) {

			this.toolbarColor = statusBarColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(this.toolbarColor);
		}

		applyColors(toolbarColor);
	}

	/**
	 * True when the service is bound and its playlist matches this screen's by isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private int toolbarColor;

	@Override
	protected void onUserLeaveHint() {
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private boolean bindRequested;

	/**
	 * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is set only when
	 * titleView is null, which is the case after playTrack or onStop reset it, so a newer status
	 * text is not overwritten.
	 */
	void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (titleView == null)
					setTitleText(audioService.getNowPlayingText());

				int milliseconds = audioService.getPosition();
				setTimeText(milliseconds != -1 ? TimeFormatter.format(milliseconds) : "0:00");

				// Starts the one-second position poll while playing.
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			} else {
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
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

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the service's current
	 * track; leaves the service alone while it holds a different playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// Only a playlist instance other than this screen's is merged; a different
				// playlist in the service is left alone by the return below.
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept when the item there is still the service's
					// current item; otherwise the current item is looked up in the new list, first
					// by item and then by URI. Example: index 3 holds a different item, the
					// current one is found at 5, so the new list is set to 5.
					int index = serviceList.getCurrentIndex();

					if ((index == -1)
							|| (!AudioItem.areSame(
									serviceList.getItem(index),
									audioService.getCurrentItem()))) {
						index = -1;

						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
					}

					// An index that was not found (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is carried into the new list.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded list replaces this screen's list, a load
	 * failure falls back to expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or the same one.
				boolean playingThis = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService
								.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist is swapped, so the old list's shuffle mode carries
				// over; repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist currentPlaylist = Radio173874_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// The freshly loaded list is written back to the JSON file.
					savePlaylist();

					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								// Resumes the blinking time label if the service is paused on this
								// list.
								if (blinkController != null)
									blinkController.start();
							}
						}
					}
				}
			} else if ("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playingThis = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService
								.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist currentPlaylist = Radio173874_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			} else if ("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// Enum.valueOf throws when the status text is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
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

	/**
	 * Mirrors service broadcasts in the controls, and ignores all of them while the service is
	 * playing some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
				intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

				switch (state) {
				// On stop: zero the seek bar and time, show play, stop blinking with the label
				// visible, and blank the title unless it is the no_track text.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);

					setTimeText("0:00");

					updateControls(false);

					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;

				case Playing:
					updatePlaybackUi();

					updateControls(true);

					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// On pause the play button returns and the time label starts blinking.
				case Paused:
					updateControls(false);

					if (blinkController != null) {
						blinkController.start();
					}
					break;

				// While preparing, the controls look like playing and the position restarts at
				// "0:00".
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}

					updateControls(true);

					if (blinkController != null && currentTimeView != null) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null)
						seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				}

				// Redraws the rows so their per-track status follows the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					int position = intent.getIntExtra(
							"com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setTimeText(TimeFormatter.format(position));
				} else {

					int position = intent.getIntExtra(
							"com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");

				// Empty text shows no_track; new text that arrives while stopped, with a title
				// other than no_track, blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& (!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}

				setTitleText(nowPlayingText);
			} else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");

				if (message != null) {
					setTitleText(message);
				}
			}
		}
	}

	/**
	 * Called by onPrepareDialog and by the metadata callbacks. It clears the pending fetch at
	 * once, then on the handler's thread replaces the progress dialog (3) with the info dialog (2)
	 * filled from the item and the stream info.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);

					String shoutcastInfo = "";
					// The empty info is matched by identity; it gives only the item title and an
					// empty Shoutcast section, which onPrepareDialog then hides.
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = (item.title);
					} else {
						String newLine = System.getProperty("line.separator");
						// The stream's song title goes under the item title after a blank line.
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = (item.title + newLine + newLine + info.getSongTitle());
						else
							trackInfoTitle = (item.title);

						// The Shoutcast section lists online status (online when status is
						// non-zero), current and unique listeners, peak, maximum and bitrate, one
						// per line.
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						shoutcastInfo = shoutcastInfo + newLine;

						shoutcastInfo = shoutcastInfo
								+ getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners);
						shoutcastInfo = shoutcastInfo + newLine;

						shoutcastInfo = shoutcastInfo
								+ getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastInfo = shoutcastInfo + newLine;

						shoutcastInfo = shoutcastInfo
								+ getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastInfo = shoutcastInfo + newLine;

						shoutcastInfo = shoutcastInfo
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked, so those sections stay hidden for this
					// item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = (item.description);

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and the local list and stores it under "REPEAT_MODE";
	 * menu calls pass a null message, so only the button path toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Applies the shuffle mode to the local list and to whatever playlist the service holds, and
	 * stores it under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Background check of the cache records against the files on disk and the service's playback,
	 * returning whether any record changed. owner must be set before execute because
	 * doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Radio173874 owner;

		@Override
		protected final Boolean doInBackground(Object[] parms) {
			boolean changed = false;

			if (owner.playlist != null && owner.cacheService != null) {
				boolean hasWiFi = NetworkUtils.isStorageReady();

				boolean hasInternet = NetworkUtils.isDownloadAllowed();

				boolean isPlayingThisPlaylist = false;
				AudioItem audioItem = null;

				// With a service present, records are also matched to playback; without one only
				// the file checks run.
				if (owner.audioService != null) {
					isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					if (isPlayingThisPlaylist) {
						audioItem = owner.audioService.getCurrentItem();
					} else {
						// The empty item stands for "no current track", so isSameAs below gives
						// false for every row.
						audioItem = AudioItem.empty();
					}

					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on each track so onStop's cancel ends the loop early.
						if (isCancelled())
							break;

						AudioItem track = owner.playlist.getItem(i);
						if (track == null)
							continue;

						String id = track.uri;
						boolean isCurrentTrack = track.isSameAs(audioItem);

						if (owner.cacheService.isTracked(id)) {
							CacheItem item = owner.cacheService.getCacheItem(id);

							// A record marked cached loses the flag when the storage check fails
							// or its file is gone.
							if (item.cached) {
								boolean isValid = (hasWiFi) && (owner.cacheService != null)
										&& (item.fileName != null) && (item.fileName.length() > 0)
										&& (new File(owner.cacheService.getItemPath(item.fileName))
												.exists());

								if (!isValid) {
									changed = true;
									owner.cacheService.setItemFlag(id, false);
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isValid = (hasWiFi) && (owner.cacheService != null)
										&& (item.fileName != null) && (item.fileName.length() > 0)
										&& (new File(owner.cacheService.getItemPath(item.fileName))
												.exists());

								if (isValid) {
									owner.cacheService.setItemFlag(id, true);
								} else {
									owner.cacheService.setItemState(id, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState cacheState = item.state;

							// A queued downloadable non-stream track is sent to download when
							// downloads are allowed.
							if ((hasInternet) && (cacheState == CacheItem.CacheState.QUEUED)) {
								if ((track.isDownloadable()) && (!track.type.isLiveStream()))
									owner.cacheService.requestDownload(track.uri);
							} else if ((cacheState == CacheItem.CacheState.PLAYING)
									|| (cacheState == CacheItem.CacheState.STREAMING)) {

								// A PLAYING or STREAMING mark on a track that is not the one now
								// playing is changed to STOPPED.
								if (!isPlayingThisPlaylist || !isCurrentTrack) {
									owner.cacheService.setItemState(id, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

						}

						// The current track of this playlist gets STREAMING, PLAYING or PAUSED to
						// match the service.
						if ((isPlayingThisPlaylist) && (isCurrentTrack)) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setItemState(id, CacheItem.CacheState.STREAMING);
								} else {
									owner.cacheService.setItemState(id, CacheItem.CacheState.PLAYING);
								}

								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setItemState(id, CacheItem.CacheState.PAUSED);

								changed = true;
							}
						}
					}

				} else {

					int count = owner.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem track = owner.playlist.getItem(i);
						if (track == null)
							continue;

						String id = track.uri;
						if (!owner.cacheService.isTracked(id)) {
							continue;
						}

						CacheItem item = owner.cacheService.getCacheItem(id);
						if (item.cached) {
							boolean isValid = (hasWiFi) && (owner.cacheService != null)
									&& (item.fileName != null) && (item.fileName.length() > 0)
									&& (new File(owner.cacheService.getItemPath(item.fileName))
											.exists());

							if (!isValid) {
								changed = true;
								owner.cacheService.setItemFlag(id, false);
							}
						} else if (item.state == CacheItem.CacheState.DOWNLOADED) {

							boolean isValid = (hasWiFi) && (owner.cacheService != null)
									&& (item.fileName != null) && (item.fileName.length() > 0)
									&& (new File(owner.cacheService.getItemPath(item.fileName))
											.exists());

							if (isValid) {
								owner.cacheService.setItemFlag(id, true);
							} else {
								owner.cacheService.setItemState(id, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}

				}

			} else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The list is redrawn only for an uncancelled run that changed something.
			if ((!isCancelled()) && (changed.booleanValue())) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reuses one Toast instance, replacing its text, so quick toggles update a single toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 takes the text color from the toolbar theme; any other value is used as is. The locals
	 * here hide the fields of the same names, which stay untouched.
	 */
	private void applyColors(int statusBarColor) {
		if (statusBarColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this,
						toolbarThemeResId));
		} else
			primaryColor = statusBarColor;

		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(
					this, toolbarThemeResId), primaryColor);

		// SRC_IN tints the icons with the color, keeping their shapes.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(primaryColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds the share text for one track: the title, then artist, album and year in parentheses,
	 * then the URI when the track has a URL, all put into the listening_to string. Example:
	 * "Song", artist "A", year "1999", no album gives "Song (A, 1999)".
	 */
	private String nowPlayingText(AudioItem track) {
		String trackTitle = "";

		if (track != null) {
			trackTitle = track.title;

			// Without a title the URI is used as is, with no details or second URI.
			if (trackTitle == null || trackTitle.length() <= 0) {

				String fileName = track.uri;
				trackTitle = "";
				if (fileName != null && fileName.length() > 0)
					trackTitle = track.uri;
			} else if (track != null) {

				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					trackTitle = trackTitle + " (";
					if (haveArtist) {
						trackTitle = trackTitle + artist;
						if (haveAlbum) {
							trackTitle = trackTitle + ", " + album;
							if (haveYear) {
								trackTitle = trackTitle + ", " + year;
							}
						} else if (haveYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (haveAlbum) {
						trackTitle = trackTitle + album;
						if (haveYear) {
							trackTitle = trackTitle + ", " + year;
						}
					} else if (haveYear) {
						trackTitle = trackTitle + year;
					}

					trackTitle = trackTitle + ")";
				}

				if (track.hasUrl()) {
					if (trackTitle.length() > 0)
						trackTitle = trackTitle + " ";
					trackTitle = trackTitle + track.uri;
				}
			}
		}
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Second step of a ringtone request, after the settings check. If WRITE_EXTERNAL_STORAGE is
	 * missing it asks for it, showing a reason first when the platform advises; the answer goes to
	 * onRequestPermissionsResult. If it is granted, the type is applied at once, mapping 1, 2 and
	 * 3 to 1, 2 and 4.
	 */
	private void requestRingtonePermission(int type, int position) {
		permissionRequestCode = type;
		ringtoneType = position;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; only
						// the positive button asks for the permission, with the stored request
						// code.
						case -2:
							permissionRequestCode = -1;
							ringtoneType = -1;
							break;

						case -1:
							ActivityCompat
									.requestPermissions(
											Radio173874.this,
											new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
											permissionRequestCode);
							break;

						default:
							permissionRequestCode = -1;
							ringtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						ringtoneType = -1;
					}
				});
			} else {
				// Without a rationale the type is used as the request code, which
				// onRequestPermissionsResult maps back.
				ActivityCompat.requestPermissions(
						this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		else {
			switch (type) {
			case 1:
				setAsRingtone(position, 1);
				break;

			case 2:
				setAsRingtone(position, 2);
				break;

			case 3:
				setAsRingtone(position, 4);
				break;
			}

			permissionRequestCode = -1;
			ringtoneType = -1;
		}
	}

	/**
	 * Looks the time label up on first use and keeps it; stays silent when the layout has none.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Must match the code passed to startActivityForResult in requestSettingsPermission and
	 * checked in onActivityResult.
	 */
	private static final int REQUEST_SYSTEM_SETTINGS_CODE = 50;

	private boolean canWriteSettings() {
		// Before Android M there is no runtime check for writing system settings, so it counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Expands the refresh item into its progress view if the menu exists; otherwise it records the
	 * wish so onCreateOptionsMenu applies it.
	 */
	private void showRefreshAction() {
		boolean showing = refreshItem != null;
		if (showing) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		progressWhenReady = (!showing);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173874_activity_title);
	}

	private void hideRefreshAction() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressWhenReady = false;
	}

	/**
	 * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager counts as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");

		return (tm == null || tm.getPhoneType() != 0);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, track not a live
	 * stream, and telephony for type 1; each failure shows its own toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(itemIndex)) {
					track = playlist.getItem(itemIndex);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony()) && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM",
								track);
						intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the types 1, 2 and 4 used by setAsRingtone and throws for any other.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
		case 2:
			resId = R.string.notification_sound;
			break;

		case 1:
			resId = R.string.ringtone;
			break;

		case 4:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * First step when settings are not writable: explains the need, and on OK opens the system
	 * write-settings screen for this package; onActivityResult continues the request.
	 */
	private void requestSettingsPermission(final int type, int index) {
		permissionRequestCode = type;
		ringtoneType = index;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case -2:
					permissionRequestCode = -1;
					ringtoneType = -1;
					break;

				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
					startActivityForResult(intent, 50);
					break;

				default:
					permissionRequestCode = -1;
					ringtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				ringtoneType = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons, which tell themselves apart by the button value.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	private SharedPreferences getPrefs() {
		// A named, private (0) preferences file, separate from the per-activity getPreferences
		// used for the scroll position.
		return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen: if settings are now writable and a request is still
		// pending, go on to the storage-permission step; otherwise drop the request.
		if (requestCode == REQUEST_SYSTEM_SETTINGS_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && ringtoneType != -1) {
					requestRingtonePermission(permissionRequestCode, ringtoneType);
				}
			} else {
				permissionRequestCode = -1;
				ringtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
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
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEvent();

		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the list to the position, then has the service play it with this playlist. The item
	 * comes from the adapter and must exist, and nothing is sent without a service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setPaused(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
				startService(playIntent);

				// Clearing the cached title view lets updatePlaybackUi write the new now-playing
				// text.
				titleView = null;

				// Without a binding, the play intent is also used to bind, and the connection
				// callback then refreshes the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Play and pause swap visibility, and they show "playing" only for this playlist.
	 */
	private void updateControls(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(android.view.View.GONE);
			} else {
				playButton.setVisibility(android.view.View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(android.view.View.VISIBLE);
			} else {
				pauseButton.setVisibility(android.view.View.GONE);
			}
		}
	}

	/**
	 * Records the text as statusText before it is shown, so it is saved even when no title view
	 * exists.
	 */
	private void setTitleText(String titleText) {
		statusText = titleText;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
			titleView.setText(titleText);
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected reads back. Ringtone entries also need telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			int trackIndex = position;
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null) {
					menu.setHeaderTitle(track.title);

					menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if ((ringtoneEnabled) && (hasTelephony())) {
					menu.add(1, trackIndex, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, trackIndex, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, trackIndex, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set when the entry was added.
		int trackIndex = item.getItemId();
		AudioItem track = null;
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			// Group 6 stores the track and shows the progress dialog, whose prepare step starts
			// the fetch.
			case 6:
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
					if (track != null) {
						pendingItem = track;
						showDialog(3);
					}
				}
				break;

			case 1:
				if (ringtoneEnabled) {
					// Settings permission comes first; only when it is held does the
					// storage-permission step run.
					if (canWriteSettings()) {
						requestRingtonePermission(1, trackIndex);
					} else {
						requestSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, trackIndex);
					} else {
						requestSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, trackIndex);
					} else {
						requestSettingsPermission(3, trackIndex);
					}
				}
				break;

			case 4:
				if (shareEnabled) {
					String message = "";
					if (playlist != null) {
						track = playlist.getItem(trackIndex);
						if (track != null) {
							message = nowPlayingText(track);
							if (message.length() == 0)
								message = getString(R.string.listening_to, StationNames.getName(
										this, accentColor));

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);

							startActivity(intent);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only on the current track of the playlist the service is
				// playing.
				if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(trackIndex))) {
					audioService.playerType = 3;
					audioService.setPaused(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17:
				if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
						&& (playlist.isCurrentIndex(trackIndex))) {
					audioService.playerType = 3;
					audioService.setPaused(false);

					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// Resets the saved progress of the track to 0, also resetting the service when it is
			// the track now playing.
			case 18:
				if (audioService != null && playlist != null) {
					boolean cacheRemoved = false;

					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
						audioService.playerType = 3;
						audioService.setPaused(false);
						audioService.reset();

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
						}
						cacheRemoved = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);

						cacheRemoved = true;
					}

					if (cacheRemoved) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Download then play: the play intent is wrapped in a PendingIntent with a fresh
			// request code so it stays distinct from others, and it carries a load intent for the
			// manager. The cache service downloads the track and fires the PendingIntent; if the
			// service is not bound, it is started with DOWNLOAD and autoplay extras.
			case 11:
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
					if ((track != null) && (track.isDownloadable())) {
						if (!track.type.isLiveStream()) {
							int requestIndex = RequestCodes.next();

							Playlist trackList = playlist;
							String trackName = track.title;

							Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX",
									trackIndex);
							playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
							if (trackList != null) {
								playIntent
										.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID",
												trackList.id);
							}
							playIntent
									.putExtra(
											"com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
											Radio173874_PlaylistManager.getActionPrefix());

							if ((trackName != null) && (!trackName.isEmpty())) {
								playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", trackName);
							}
							Intent loadIntent = Radio173874_PlaylistManager
									.createLoadIntent(this, "Radio173874_playlist.json");

							playIntent.putExtra(
									"com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(),
											loadIntent, 0));

							PendingIntent intent = PendingIntent.getService(
									this, requestIndex, playIntent, 0);
							if (intent != null) {
								if (cacheService != null) {
									cacheService.download(track.uri, false, true, intent);
								} else {
									Intent prepCacheIntent = new Intent(
											"com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									prepCacheIntent.putExtra(
											"com.ixlevan.lisbonradios.extra.FROM_URI", track.uri);

									prepCacheIntent.putExtra(
											"com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
									prepCacheIntent.putExtra(
											"com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", intent);
									startService(prepCacheIntent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			// Queues a download of a downloadable non-stream track, through the bound cache
			// service or by starting it.
			case 12:
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
					if ((track != null) && (track.isDownloadable()) && (!track.type.isLiveStream())) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent(
									"com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI",
									track.uri);

							cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						} else {
							cacheService.requestDownload(track.uri);
						}
					}
				}
				break;

			// Cancelling a download needs the bound cache service; without it nothing happens.
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					track = playlist.getItem(trackIndex);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;

			// Deletes the cached copy, through the bound service or by starting it with DELETE.
			case 19:
				if (playlist != null) {
					track = playlist.getItem(trackIndex);
					if (track != null) {
						if (cacheService == null) {
							Intent cacheIntent = new Intent(
									"com.ixlevan.lisbonradios.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI",
									track.uri);
							startService(cacheIntent);
						} else {
							cacheService.deleteCached(track.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			// Handled groups return true even when their checks let nothing happen.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Shows the playlist, creating the adapter the first time and swapping its list afterwards,
	 * then restores the scroll. The autoplay rule matches onServiceConnected, so whichever of
	 * playlist-ready and service-connected comes second starts playback.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173874));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean changed = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && changed)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean changed = !playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && changed)) {
					playTrack(0);
				}
			} else {
				// With neither autoplay flag set, nothing more is done.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Scrolls to the row saved by saveState, or 0 if none was saved.
	 */
	void restoreScroll() {
		int index = 0;
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row (0 if none), plus the playlist's playback state and
	 * current index, in the per-activity preferences.
	 */
	void saveState() {
		if (layoutManager != null) {

			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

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
	 * Falls back from the playlist's mode to the service's mode to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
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

	/**
	 * The intent carries only the file name; the playlist goes to the manager through its static
	 * setter before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173874.PlaylistManager.action.SAVE",
				null, this, Radio173874_PlaylistManager.class);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
				"Radio173874_playlist.json");
		Radio173874_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
