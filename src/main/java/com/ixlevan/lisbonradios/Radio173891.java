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
 * Radio station list activity with the audio playback controls.
 */
public class Radio173891 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	int stationNameId = -1;

	/** Pending permission request type and track index... */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

	/** The type of player to use. */
	private PlayerType playerType = PlayerType.STREAM;

	/** A re-used toast instance, so toasts requested in rapid order replace
	 * each other instead of piling up. */
	private Toast toast = null;

	/** Toolbar colors... */
	private int toolbarColor;
	/**
	 * ARGB white with alpha 0xDF, 223 of 255, about 87 percent opaque.
	 */
	private int textColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/** The playlist data. */
	private Playlist playlist;

	/** Flag indicating whether the audio service is bound */
	private boolean serviceBound = false;

	/** Flag indicating whether a bind request was made for the audio service. */
	private boolean serviceBindRequested = false;

	/** Flag indicating whether the cache service is bound */
	private boolean cacheBound;

	/** The audio service. */
	private AudioService audioService;

	/** */
	private ImageButton playButton;

	/** */
	private ImageButton pauseButton;

	/** */
	private ImageButton stopButton;

	/** Time display text. */
	private TextView timeCurrentView;

	/** Track name display text. */
	private TextView trackTitleView;

	/** Seek bar. */
	private SeekBar seekBar;

	/** Flag indicating whether tone controls should be available.  Call
	 * isCellular() to determine if controls should really be shown. */
	private boolean ringtoneEnabled = false;

	/** Flag indicating whether tone controls should be available. */
	private boolean notificationEnabled = false;

	/** Flag indicating whether tone controls should be available. */
	private boolean alarmEnabled = false;

	/** Flag indicating whether share controls should be available. */
	private boolean shareEnabled = true;

	/** Flag indicating whether to show the share action button. */
	private boolean showShareAction = true;

	/** Refresh menu action. */
	private MenuItem refreshItem;

	/** Flag indicating whether the playlist can be expanded. */
	private boolean playlistExpandable;

	/** Flag indicating whether a refresh action button should be displayed. */
	private boolean needRefreshAction;

	/** Action bar progress toggle. */
	private boolean progressActive;

	/** Audio cache service. */
	private AudioCacheService audioCacheService;

	/** Blink controller.  Blinks duration text view. */
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each run flips the time view's visibility, so one blink takes two runs. Callers that
		// stop the blinker set the view back to VISIBLE.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/** Flag indicating whether the status text should be showing or hiding for
	 * the blink routine. */
	private boolean statusVisible = false;

	/** Last set status text. */
	private String statusText;

	/** Cache item fetcher, released when the cache service disconnects. */
	private AudioCacheApi cacheItemFetcher;

	/** Track index to auto-play as set by an incoming intent or
	 * -1 if no track is set. */
	private int autoPlayTrack = -1;

	/** Flag indicating the playlist should automatically start playing if
	 * it can. */
	private boolean autoPlay;

	/** Flag indicating whether the activity is retaining its configuration. */
	private boolean retainingConfig;

	/** An instance of an android handler. */
	private final Handler handler = new Handler();

	/** Local broadcast manager. */
	private LocalBroadcastManager localBroadcastManager;

	/** The gui updater broadcast receiver for the audio service. */
	private Radio173891.AudioServiceReceiver audioServiceReceiver;

	/** The set ringtone broadcast receiver. */
	private Radio173891.SetRingtoneReceiver setRingtoneReceiver;

	/** The broadcast receiver for the playlist manager service. */
	private Radio173891.PlaylistManagerReceiver playlistManagerReceiver;

	/** The AsyncTask responsible for syncing the playlist data with the
	 * audio cache. */
	private Radio173891.CacheSyncTask cacheSyncTask;

	/** Last screen rotation setting. */
	private int lastRotation = -1;

	/** Last bad html site seen. */
	volatile String lastBadHtml;

	/**
	 * Handler used when clicking on a track in the playlist.
	 */
	@Override
	public final void onItemClick(int position) {

		// Ignore clicks on headers...

		if (position < 0) {
			// Negative positions are header rows.
			return;
		}

		// Start playing the track at the clicked position...

		playTrackAt(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handler for creating context menus.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Item ids carry the playlist position. The group ids are Menu.FIRST (1) ringtone, 2
		// notification, 3 alarm, 4 share and 6 track info.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item == null) {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			else {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			// Ringtones are offered only on cellular devices, the same rule setItemAsTone
			// enforces.
			if (ringtoneEnabled && isCellular()) {
				menu.add(Menu.FIRST, position, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(Menu.FIRST + 1, position, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(Menu.FIRST + 2, position, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(Menu.FIRST + 3, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the context menu selections.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The item id is the playlist position. An id of -1 is left to super.
		if (id != -1) {
			Intent share;

			// Respond to the clicked media item...

			switch (item.getGroupId()) {
				case (Menu.FIRST + 5): {

					// Get the track info...

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							// Dialog 3 is the progress dialog. Its onPrepareDialog starts the
							// fetch for trackInfoItem and later opens dialog 2.
							showDialog(3);
						}
					}
					break;
				}
				case (Menu.FIRST): {
					if (ringtoneEnabled) {
						// A tone needs write settings access first and storage access after it.
						// Each step resumes the next through the pending fields.
						if (canWriteSettings()) {
							handleStoragePermission(1, id);
						}
						else {
							requestWriteSettingsPermission(1, id);
						}
					}
					break;
				}
				case (Menu.FIRST + 1): {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, id);
						}
						else {
							requestWriteSettingsPermission(2, id);
						}
					}
					break;
				}
				case (Menu.FIRST + 2): {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, id);
						}
						else {
							requestWriteSettingsPermission(3, id);
						}
					}
					break;
				}
				case (Menu.FIRST + 3): {
					if (shareEnabled) {
						share = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(id);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											StationNames.getName(this, this.stationNameId));
								}
								share = new Intent(Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (share != null) {
							startActivity(share);
						}
					}
					break;
				}
				case 11: {

					// Download the specified item into the cache and play it
					// when done...

					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

								// Create the play action intent...

								int playId = RequestCodes.next();

								Playlist playlist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", id);
								playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
								if (playlist != null) {
									playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX", Radio173891_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
								}

								// Create the playlist service intent...

								Intent pmCacheIntent = Radio173891_PlaylistManager.createLoadIntent(this, "Radio173891_playlist.json");
								// A second unique code for the same reason. It keeps this load
								// request apart from the play request and from earlier ones.
								PendingIntent pmPendingIntent = PendingIntent.getService(this, RequestCodes.next(), pmCacheIntent, 0);
								playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT", pmPendingIntent);

								// Create a pending intent the cache service uses to
								// start playback once it is finished downloading the
								// selected item...

								PendingIntent pendingIntent = PendingIntent.getService(this, playId, playIntent, 0);
								if (pendingIntent != null) {
									// When the cache service is bound it is called directly.
									// Otherwise it is started with an intent that carries the same
									// URI, autoplay flag and pending intent, so both paths start
									// playback the same way once the download ends.
									if (this.audioCacheService != null) {

										// The cache service is bound...

										this.audioCacheService.download(
												audioItem.uri,
												false,
												true,
												pendingIntent);
									}
									else {
										Intent iCacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										iCacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
										iCacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
										iCacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(iCacheIntent);
									}
									buildEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				}
				case 12: {

					// Download the specified item into the cache...

					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								Intent intent;
								if (this.audioCacheService != null) {
									this.audioCacheService.requestDownload(audioItem.uri);
								}
								else {
									intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 13: {

					// Cancel the download of the specified item...

					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {

					// Play this track...

					playTrackAt(id);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				case 17:
				case 18: {

					// Pause, stop, or reset the current track...

					boolean complete = false;
					if (this.audioService != null && this.playlist != null) {
						Playlist servicePlaylist = this.audioService.getPlaylist();
						// Pause, stop and reset act only when the service is on this playlist and
						// on this very track.
						if (this.playlist.isSamePlaylist(servicePlaylist) && this.playlist.isCurrentIndex(id)) {
							switch (item.getGroupId()) {
								case 16: {
									this.audioService.playerType = 3;
									this.audioService.setPaused(false);

									// Send the pause command...

									Intent iPause = new Intent(this.audioService.getPauseAction(),
											null, this, this.audioService.getClass());
									startService(iPause);

									break;
								}
								case 17: {
									this.audioService.playerType = 3;
									this.audioService.setPaused(false);

									// Send the stop command...

									Intent iStop = new Intent(this.audioService.getStopAction(),
											null, this, this.audioService.getClass());

									startService(iStop);

									break;
								}
								case 18: {
									this.audioService.playerType = 3;
									this.audioService.setPaused(false);
									this.audioService.reset();
									if (this.audioCacheService != null) {
										this.audioCacheService.setItemProgress(this.playlist.getItemKey(id), 0);
									}
									complete = true;
									break;
								}
							}
						}
						else if (item.getGroupId() == 18 && this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getItemKey(id), 0);
							complete = true;
						}
						if (complete) {
							// The list is redrawn so rows show the cleared progress.
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {

					// Delete the specified item from the cache...

					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(id);
						if (audioItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCached(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					// Unknown groups go to super. Known groups report handled even when nothing
					// could be done.
					return super.onContextItemSelected(item);
			}

			// Done!

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 *
	 */
	@Override
	protected String getActivityTypeForAnalytics() {

		// Get the type string...

		return "Radio";
	}

	/**
	 *
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173891_activity_title);
	}

	/**
	 * Builds the event name string.
	 */
	private static String buildEventName() {

		// Get the type string...

		String typeString = "Radio".toLowerCase();

		// Return the event string...

		return typeString + "_event";
	}

	/**
	 *
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	/**
	 *
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 *
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when the activity is first created.
	 * @param savedInstanceState If the activity is being re-initialized after
	 *     previously being shut down then this Bundle contains the data it most
	 *     recently supplied in onSaveInstanceState(Bundle).  Note: Otherwise it
	 *     is null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the local broadcast manager instance...

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the activity title...

		setToolbarTitle(R.string.Radio173891_activity_title);

		// Instantiate the audio controls...

		ViewStub bufferRegion = (ViewStub) findViewById(R.id.music_controls);
		if (bufferRegion != null) {
			bufferRegion.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps the id of its own root view.
			bufferRegion.setInflatedId(View.NO_ID);
			// When inflation yields nothing, the stub is hidden so it takes no space.
			if (bufferRegion.inflate() == null) {
				bufferRegion.setVisibility(View.GONE);
			}
		}

		// Attach the click handlers...

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// Get the recycler view instance...

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

		// Use a fixed size layout for the list view...

		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Look up the current station name...

		if (this.stationNameId == -1) {
			// -1 means not looked up yet, so the station id is resolved only once per instance.
			this.stationNameId = StationNames.getDefaultId(this);
		}

		// Restore the saved instance state...

		boolean gettingNewTrackInfo = false;
		if (savedInstanceState != null) {

			// Get the flag indicating that we were showing the track info
			// dialog to begin with...

			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Every key read here must match the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Getting track info for the given track...

			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				gettingNewTrackInfo = true;
			}

			// Track info static strings...

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The beginning track title...

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			// Get the refresh progress visibility flag...

			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Get the flag indicating whether this playlist was expandable...

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check the activity intent...

		boolean fromNotification = false;
		Intent aIntent = getIntent();
		if (aIntent != null) {

			// See if a track should be auto-played...

			if (savedInstanceState == null) {
				this.autoPlayTrack = aIntent.getIntExtra("AutoPlayTrack", -1);
			}

			// See if we are here from a notification intent...

			fromNotification = aIntent.getBooleanExtra("fromNotification", false);
		}

		// Specify auto play if we are not here from a notification or a
		// simple device rotation...

		this.autoPlay = savedInstanceState == null && !fromNotification;

		// See if the playlist manager is already loading...

		if (!Radio173891_PlaylistManager.isLoadingOrExpanding(this)) {

			// Determine whether this playlist supports expanding or not...

			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio173891_track_types,
					R.array.Radio173891_track_files);
			if (this.playlistExpandable) {

				// Show the refresh action...

				this.needRefreshAction = true;

				long maxAgeMillis;

				if (this.showingTrackInfo || gettingNewTrackInfo) {

					// Don't check for a new list when the track info
					// dialog is popped up...

					maxAgeMillis = 0;
				}
				else {

					// The default, one day...

					maxAgeMillis = 86400000L;
				}
				// The age is in milliseconds. 86400000 is 24 × 60 × 60 × 1000, one day.
				loadPlaylistIfStale(maxAgeMillis);
			}
			else {

				// Build the playlist from the resources...

				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio173891/radio_playlist_21";
				Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
						R.array.Radio173891_track_files,
						R.array.Radio173891_track_titles,
						R.array.Radio173891_track_descriptions,
						R.array.Radio173891_track_types);
				tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaybackMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.id = this.getClass().getName();

				// Set the playlist...

				this.playlist = tracksExpander.build();

				// Wake up the adapter...

				refreshAdapter();
			}
		}
		else {
			// After a restore the bundle already holds both flags, so only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {

				// Determine whether this playlist supports expanding or not...

				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio173891_track_types,
						R.array.Radio173891_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Shows the progress now, or defers it through progressActive until the menu item
			// exists.
			if (Radio173891_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Set application volume control to be controlled by the music
		// channel by default...

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize the content ad module...

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the detected screen rotation...

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the theme toolbar color settings to this activity...

		applyToolbarColors(-1);
	}

	/**
	 * Handle storage permissions for when a tone is to be installed.
	 * @param ringtoneType The request type: 1 ringtone, 2 notification
	 * sound, 3 alarm sound.
	 * @param track The playlist track index to install.
	 */
	private void handleStoragePermission(final int ringtoneType, int track) {

		// Stored before any check so the rationale dialog, the permission result and the write
		// settings screen can all resume this request later. Every path that ends the request puts
		// both back to -1.
		this.pendingPermissionType = ringtoneType;
		this.pendingPermissionTrack = track;

		// The request code handed to requestPermissions is the tone type itself (1 ringtone, 2
		// notification, 3 alarm), and onRequestPermissionsResult maps it back to a RingtoneManager
		// type. The track index travels in pendingPermissionTrack because the result carries only
		// the code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation, then request the permission...

				showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:

								// Request the permission...

								ActivityCompat.requestPermissions(Radio173891.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:

								// Leave the user alone...

								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else {

				// No explanation needed, so we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {

			// Permission has already been granted...

			switch (ringtoneType) {
				case 1: {
					setItemAsTone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setItemAsTone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setItemAsTone(track, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingPermissionType = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	/**
	 * Ask the user for the permission to write system settings.
	 * @param requestCode The request type: 1 ringtone, 2 notification
	 * sound, 3 alarm sound.
	 * @param track The playlist track index to install.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int track) {
		this.pendingPermissionType = requestCode;
		this.pendingPermissionTrack = track;

		// Draw up a permission request dialog for the user...

		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:

							// Open the system settings screen for this app...

							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:

							// Leave the user alone...

							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			});
	}

	/**
	 * Get the current shuffle mode.
	 * @return shuffle mode.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode playbackMode = null;
		if (playbackMode == null) {
			if (this.playlist != null) {
				playbackMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				playbackMode = this.audioService.getShuffleMode();
			}
			else {
				playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackMode;
	}

	/**
	 * Save the current position of the list by getting the adapter index of
	 * the top visible item in the current recycler view layout.
	 */
	void saveListPosition() {
		if (this.layoutManager != null) {
			// NO_POSITION comes back when no row is fully visible, for example with an empty list
			// or a single row taller than the list.
			int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

			// Use the first item if nothing is completely visible...

			if (topIndex == RecyclerView.NO_POSITION) {
				topIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// listIndex is read back by restoreScrollPosition. commit writes synchronously
					// before onPause returns.
					editor.putInt("listIndex", topIndex);

					// Save the playlist player state...

					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					// Finish off the save...

					editor.commit();
				}
			}
		}
	}

	/**
	 * Restore the current position of the list.
	 */
	void restoreScrollPosition() {

		// Get the shared preferences for this activity...

		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {

			// Restore the list position...

			int topIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(topIndex);
			}
		}
	}

	/**
	 * Returns true if the audio service is playing this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 *
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save the list position...

		saveListPosition();

		// Clear the retaining config flag...

		this.retainingConfig = false;
	}

	/**
	 * Called to retrieve per-instance state from an activity before being
	 * killed so that the state can be restored in onCreate(Bundle).
	 * @param state Where to save the instance state.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Save the track info item being fetched...

		if (this.trackInfoItem != null) {
			// A pending fetch is saved so onCreate can resume it and pass a maximum age of 0
			// instead of one day.
			state.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		// Save the last bad html we saw...

		state.putString("LastBad7Html", this.lastBadHtml);

		// Flag indicating we were showing the track info dialog at the
		// time...

		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		// Save the track info dialog scroll location if we are
		// showing the dialog...

		if (this.showingTrackInfo && this.trackInfoView != null) {

			// Find the scrollable content view...

			View view = this.trackInfoView.findViewById(R.id.scrollview);
			// The scroll position is refreshed only while the dialog shows. Otherwise the last
			// known value is saved.
			if (view != null) {

				// Store it away in the bundle...

				this.trackInfoScrollY = view.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		// Track info dialog static strings...

		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);

		// Record whether refresh action progress wheel is visible...

		state.putBoolean("StartProgressWhenActionReady", this.progressActive);
		state.putBoolean("NeedRefreshAction", this.needRefreshAction);

		// Record the playlist expandability flag...

		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		// Save the track status text...

		state.putString("StatusText", this.statusText);
	}

	/**
	 * Connection to the audio cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {

			// Bind the audio cache service...

			Radio173891.this.audioCacheService =
					(AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// The activity switches to the shared cache file first, then folds its own file into
			// it.
			Radio173891.this.cacheBound = true;

			// Switch to the audio cache and merge this activity's cache into it...

			Radio173891.this.audioCacheService.switchTo("audio_cache.dat");
			Radio173891.this.audioCacheService.mergeAndDelete("Radio173891_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			Radio173891.this.cacheBound = false;
			// Only the binding flag and the fetcher are reset on disconnect.
			Radio173891.this.cacheItemFetcher = null;
		}
	};

	/**
	 * Builds the "listening to" text for the given item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						// Example: title "Song", album "Live", artist "Band", year "1999" give
						// "Song (Live, Band, 1999)". Without an album they give "Song (Band,
						// 1999)". With no album, artist or year there are no brackets at all.
						name += album;
						if (hasArtist) {
							name += ", " + artist;
						}
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasYear) {
						name += year;
					}
					name += ")";
				}

				// Append the uri where the item has one to share...

				if (item.hasUrl()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
				text = name;
			}
			else {
				// Without a title the URI is used alone. When both are empty the text is "".
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to format, even when text is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Get the shared audio preferences.
	 * @return The shared preferences instance.
	 */
	private SharedPreferences getPrefs() {
		// This named file is shared by every activity that opens it, and it is separate from the
		// per-activity file behind getPreferences.
		return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 *
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 *
	 */
	@Override
	public void onDestroy() {

		// Cancel the track info task...

		if (this.trackInfoTask != null) {
			// cancel(true) may interrupt a fetch that is still running. The task is dropped so
			// nothing refers to it after destruction.
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		// Null the track info item...

		this.trackInfoItem = null;

		// Release the audio service...

		this.audioService = null;

		super.onDestroy();
	}

	/**
	 *
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 *
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Radio173891_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// A list the manager has already expanded is rebuilt instead of loaded. Only a
				// SAVED status gets the age check.
				generatePlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// The same one-day limit as onCreate: 24 × 60 × 60 × 1000 = 86400000 ms.
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	/**
	 * Flags that the activity is retaining its configuration.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 *
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 *
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Determine the audio player type...

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service if it isn't bound yet...

		if (!this.serviceBound && !this.serviceBindRequested) {
			// serviceBindRequested stops a second bindService while the first connection is still
			// pending. onStop clears both flags after unbinding so the next onStart binds again.
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the audio service receiver if it is null...

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create the ringtone service receiver if it is null...

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		// Create the playlist manager receiver if it is null...

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.ixlevan.lisbonradios.Radio173891.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173891.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173891.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Update the buttons...

		updatePlaybackUi();
	}

	/**
	 * Called when the activity is no longer visible to the user.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save an expandable playlist unless the playlist manager is
		// already saving it...

		if (this.playlistExpandable && !Radio173891_PlaylistManager.isSavingOrExpanding(this)) {
			// Saving on every stop captures track and mode changes made while the list was
			// visible. It is skipped while the manager is already saving.
			savePlaylist();
		}

		// Cancel the cache sync task (if it is still running)...

		if (this.cacheSyncTask != null) {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stopped
			// activity is not redrawn.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbind the service...

		if (this.serviceBound) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		// Unregister for broadcast notifications from the audio service...

		if (this.audioServiceReceiver != null) {
			// Each receiver field is nulled after unregistering because onStart registers only
			// when the field is null.
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// Unregister for broadcast notifications from the ringtone service...

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		// Unregister for broadcast notifications from the playlist manager...

		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Release the views that are looked up again later...

		this.trackTitleView = null;
		this.seekBar = null;

		// Hide the refresh action...

		hideRefreshAction();
	}

	/**
	 * Listener that receives toolbar palette colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int title, int text) {
		// A title color of -1 means no swatch color, and the control background is left unchanged.
		if (title != -1) {
			this.toolbarColor = title;
			LinearLayout cLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (cLayout != null) {
				cLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		// Paint the buttons...

		applyToolbarColors(text);
	}

	/**
	 * Applies the text color to the audio controls.  A color of -1 takes
	 * the color from the toolbar theme.
	 */
	private void applyToolbarColors(int text_color) {
		// -1 means take the color from the toolbar theme. Opaque white, 0xFFFFFFFF, is also -1 as
		// an int, so it takes the same path. Without a toolbar style the previous textColor stays.
		if (text_color == -1) {

			// Get the reference to the toolbar from the theme...

			int toolbarStyleResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarStyleResource != 0) {
				text_color = ThemeUtils.getTextColor(
						ThemeUtils.obtainTheme(this, toolbarStyleResource));
				this.textColor = text_color;
			}
		}
		else {
			this.textColor = text_color;
		}
		// The secondary color equals the text color unless the theme provides a toolbar style.
		this.secondaryColor = this.textColor;

		// Get the reference to the toolbar from the theme...

		int toolbarStyleResource = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarStyleResource != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.obtainTheme(this, toolbarStyleResource), this.textColor);
		}

		// Set the primary text color...

		ImageView iView;
		iView = (ImageView) findViewById(R.id.play);
		if (iView != null) {
			iView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		iView = (ImageView) findViewById(R.id.pause);
		if (iView != null) {
			iView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		iView = (ImageView) findViewById(R.id.stop);
		if (iView != null) {
			iView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set this item as a sound to be used for the specified tone type.
	 * @param track The track index to make the new tone.
	 * @param type The ringtone, notification, or alarm sound type.
	 */
	private void setItemAsTone(final int track, final int type) {

		// Check for external storage first (required for this operation)...

		if (isExternalStorageMounted()) {
			AudioItem audioItem = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(track)) {
					audioItem = this.playlist.getItem(track);
				}
				if (audioItem != null) {
					// Live streams have no file, so they are refused as tones.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						// A do/while(false) block gives the checks a place to break out of.
						do {

							// Ringtones are not intended for devices without
							// a phone radio...

							if (!isCellular() && type == RingtoneManager.TYPE_RINGTONE) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								break;
							}

							// Call the ringtone service intent...

							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						while (false);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the name of the tone type.
	 * @param type The ringtone, notification, or alarm sound type.
	 * @return The name of the tone type.
	 * @throws IllegalArgumentException on bad type argument.
	 */
	private String getToneTypeName(final int type) {
		int nameResource;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				nameResource = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				nameResource = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				nameResource = R.string.alarm_sound;
				break;
			}
			default: {

				// Invalid type...

				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
		return getString(nameResource);
	}

	/**
	 * Connection to the audio service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {

			// Bind the service...

			Radio173891.this.audioService = (AudioService)
					((ServiceBinder) service).serviceReference.get();
			Radio173891.this.serviceBound = true;
			updatePlaybackUi();

			// Start blinking again if the service is paused on this playlist...

			if (Radio173891.this.audioService != null && isPlayingThisPlaylist()
					&& Radio173891.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Radio173891.this.blinker != null) {
					Radio173891.this.blinker.start();
				}
			}

			// Make sure the service and this activity share the playlist...

			if (Radio173891.this.playlist != null && Radio173891.this.audioService != null) {
				Playlist servicePlaylist = Radio173891.this.audioService.getPlaylist();
				// An empty service playlist is replaced by this one. A non-empty one is taken over
				// only when it is the same playlist, so the activity shows the service's current
				// track and state instead of its own copy.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Radio173891.this.playlist.isSamePlaylist(servicePlaylist)) {

						// Take over the service's playlist...

						Radio173891.this.playlist = servicePlaylist;
						Radio173891.this.audioService.playerType = 3;
						Radio173891.this.audioService.setPaused(false);

						// Set the new playlist into the adapter...

						PlaylistAdapter adapter = (PlaylistAdapter)
								Radio173891.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {

					// Send the current playlist to the service...

					Radio173891.this.audioService.setPlaylist(Radio173891.this.playlist);
					Radio173891.this.audioService.playerType = 3;
					Radio173891.this.audioService.setPaused(false);
				}

				// Start playing if auto-play is needed...

				boolean canAutoPlay = Radio173891.this.audioService.isStopped() || (Radio173891.this.audioService.isPaused()
						&& !Radio173891.this.playlist.isSamePlaylist(Radio173891.this.audioService.getPlaylist()));
				if (Radio173891.this.autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(Radio173891.this.autoPlayTrack);
					}
					Radio173891.this.autoPlayTrack = -1;
					Radio173891.this.autoPlay = false;
					return;
				}
				if (Radio173891.this.autoPlay) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					Radio173891.this.autoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			Radio173891.this.serviceBound = false;
		}
	};

	/**
	 * Play the track at the specified playlist index.
	 * @param track The track index to play.
	 */
	private void playTrackAt(final int track) {

		// Set the track index...

		if (this.playlist != null) {
			this.playlist.setCurrentIndex(track);
		}

		// Get the adapter and the AudioItem...

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (audioItem != null && this.audioService != null) {

			// Supply the audio service with the playlist...

			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setPaused(false);

			// Play with intent so audio keeps playing after the activity stops...

			Intent intent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", track);
			startService(intent);

			// Null out the track title view...

			this.trackTitleView = null;

			// Rebind the service if it isn't bound yet...

			if (!this.serviceBound) {
				// When the service is not bound, the play intent also serves as the bind intent.
				// The UI update is then left to onServiceConnected.
				this.serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * The OnClickListener interface.
	 * @param view The view that was clicked.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {

					// Start the service with the current track...

					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;

					Intent intent = new Intent(this.audioService.getPlayAction(),
							null, this, this.audioService.getClass());
					intent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {

				// Use GUI to pause audio...

				if (this.audioService != null) {
					Intent iPause = new Intent(this.audioService.getPauseAction(), null,
							this, this.audioService.getClass());
					startService(iPause);
				}
			}
			else if (id == R.id.stop) {

				// Use GUI to stop audio...

				if (this.audioService != null) {
					Intent iStop = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					startService(iStop);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {

					// Let the service go to the previous track...

					Intent iPrevious = new Intent(this.audioService.getPreviousAction(), null,
							this, this.audioService.getClass());
					startService(iPrevious);
				}
				else {

					// Previous track...

					if (this.playlist != null) {
						this.playlist.previous();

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
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {

					// Let the service go to the next track...

					Intent iNext = new Intent(this.audioService.getNextAction(), null,
							this, this.audioService.getClass());
					startService(iNext);
				}
				else {

					// Next track...

					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);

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
			else if (id == R.id.indicator_shuffle){
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {

					// Toggle into shuffle mode...

					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {

					// Toggle into sequential mode...

					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				switch (this.playlist != null && this.playlist.repeatMode != null
						? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case ALL_TRACKS: {

						// Toggle into off mode...

						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					case ONE_TRACK: {

						// Toggle into repeat all mode...

						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case OFF: {

						// Toggle into repeat single mode...

						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the track info dialog (2) and the progress dialog (3).
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Both OK and cancel clear showingTrackInfo. onPrepareDialog fills
								// the view only while it is true, and onSaveInstanceState stops
								// recording the scroll position.
								Radio173891.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								Radio173891.this.showingTrackInfo = false;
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
					public final void onCancel(DialogInterface dialogInterface) {
						if (Radio173891.this.trackInfoTask != null) {
							Radio173891.this.trackInfoTask.cancel(true);
							Radio173891.this.trackInfoTask = null;
							Radio173891.this.trackInfoItem = null;
							// removeDialog drops the managed progress dialog so the next
							// showDialog(3) creates a new one.
							Radio173891.this.removeDialog(3);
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

	/**
	 * Fills the track info dialog, or starts fetching the track info for the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Empty or null strings hide their section below. The title falls back to the no-title
			// text instead.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
							? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist...

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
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

				// Album...

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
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

				// Year...

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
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

				// Shoutcast...

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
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

				// Description...

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position...

						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted because scrollTo has no effect before the ScrollView has laid
							// out its new text. The restore only happens when a description is
							// shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio173891.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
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
		}
		else if (id == 3) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {

					// Fetch the stream metadata unless this stream failed last time...

					if (isDifferentFromLastHtml(item.uri)) {
						// Kept in trackInfoItem so onSaveInstanceState can carry the pending fetch
						// across a restart.
						this.trackInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new Radio173891StreamInfoListener(this, item));
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				this.trackInfoItem = item;
				InfoCallback tagListener = new Radio173891TagInfoCallback(this, item);
				if (item.isAsset()) {

					// Read the tags from the bundled asset...

					AssetInfoTask assetTask = new AssetInfoTask(tagListener);
					this.trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
						// empty folder leaves the uri unchanged.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException exception) {
						exception.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new Radio173891AssetInfoFailedRunnable(this, item));
						}
						return;
					}
				}
				FileInfoTask urlTask = new FileInfoTask(tagListener);
				this.trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to fetch, the progress dialog is removed. The removal is posted so it
			// runs after this prepare call returns.
			if (this.handler != null) {
				this.handler.post(new Radio173891NoTrackInfoRunnable(this));
			}
		}
	}

	/**
	 * Initialize the contents of the activity's options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present...

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show the Share action in the action bar instead of just in the
		// overflow...

		if (this.showShareAction) {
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

		// Keep or remove the refresh action...

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			// progressActive is set when showRefreshAction ran before the menu existed. It is
			// applied now that the item is available.
			if (this.progressActive) {
				showRefreshAction();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 *
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu selections.
	 * @param item The menu item that was selected.
	 * @return boolean Return false to allow normal menu processing to
	 * proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection...

		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					applyRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					applyRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					applyRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {

				// Get the name of the currently selected item in the
				// audio service...

				String nowPlayingName = "";
				if (this.audioService != null && this.audioService.isActive()) {

					// Get the currently playing track name...

					String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						// The no-track placeholder is never shared as a title.
						String noTrackText = getString(R.string.no_track);
						if (!trackTitle.equals(noTrackText)) {
							nowPlayingName = getString(R.string.listening_to, trackTitle);
						}
					}

					// Get the currently playing selection...

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasUrl()) {
							if (nowPlayingName.length() > 0) {
								nowPlayingName = nowPlayingName + " ";
							}
							nowPlayingName = nowPlayingName + audioItem.uri;
						}
					}
				}

				// Otherwise use the current playlist item...

				else if (this.playlist != null) {
					AudioItem currentItem;
					int trackIndex = this.playlist.getCurrentIndex();
					// -1 means no current track, so the station name is used instead.
					if (trackIndex != -1) {

						// Get the current track...

						currentItem = this.playlist.getCurrentItem();
						nowPlayingName = buildNowPlayingText(currentItem);
					}
				}

				// Fall back on the station name...

				if (nowPlayingName.length() == 0) {
					String listeningToThis = getString(R.string.listening_to, StationNames.getName(this, this.stationNameId));
					nowPlayingName = listeningToThis;
				}

				// Show the sharing chooser...

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingName);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				applyShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				applyShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent iStop = new Intent(this.audioService.getStopAction(), null,
							this, this.audioService.getClass());
					startService(iStop);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {

				// Save the current list position...

				saveListPosition();

				// Rebuild the playlist...

				generatePlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 *
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Asks the playlist manager service to expand the playlist.
	 */
	private void generatePlaylist() {
		Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173891.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio173891_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio173891/radio_playlist_21";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaybackMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = this.getClass().getName();

		// A template playlist carrying name, modes and owner goes to the manager through a static
		// setter. The intent carries only array resource ids and the file name. That file name
		// must match the one used by the LOAD and SAVE requests.
		Radio173891_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio173891_track_files);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio173891_track_titles);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio173891_track_descriptions);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio173891_track_types);

		// Save the playlist after expanding...

		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
				"Radio173891_playlist.json");
		// The progress shown below stays until a PLAYLIST_EXPANDED broadcast, or an ERROR
		// broadcast with ERROR_EXPANDING status, hides it.
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Call the intent...

		startService(intent);

		// Show a refresh progress wheel while we wait...

		showRefreshAction();
	}

	/**
	 * Asks the playlist manager service to save the playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.lisbonradios.Radio173891.PlaylistManager.action.SAVE", null, this,
				Radio173891_PlaylistManager.class);
		intent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173891_playlist.json");
		// The list goes to the manager statically, as in generatePlaylist. Only the file name
		// travels in the intent.
		Radio173891_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Refreshes the adapter from the playlist and starts auto-play if needed.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		// Set the adapter with the new items...

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, this.playlist,
					R.layout.audio_list_row_radio173891));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// Restore the scroll position in the recycler view...

		restoreScrollPosition();

		if (this.playlist != null && this.audioService != null) {
			// An explicit track starts only when the service is stopped, or paused on another
			// playlist. Reopening the activity while this list plays or is paused therefore does
			// not restart it. The trigger is cleared either way.
			if (this.autoPlayTrack >= 0) {
				boolean stillCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				// Start playing if the service is stopped, or paused on
				// another playlist...

				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !stillCurrent)) {
					playTrackAt(this.autoPlayTrack);
				}

				// Clear the auto play track trigger...

				this.autoPlayTrack = -1;
			}
			else {
				// Nothing more to do without autoPlay. While audioService is null this whole block
				// is skipped, so both auto-play values survive for onServiceConnected.
				if (!this.autoPlay) {
					return;
				}
				boolean stillCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !stillCurrent)) {
					playTrackAt(0);
				}
			}
			this.autoPlay = false;
		}
	}

	/**
	 * Set the shuffle mode to the specified mode.
	 * @param shuffleMode Sequential or shuffle mode.
	 * @param message Optional message to show, may be null.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

		// Set the mode into the playlist...

		if (this.playlist != null) {
			// Both instances are updated because the service may hold its own Playlist object for
			// the same list.
			this.playlist.shuffleMode = shuffleMode;
		}

		// Set the mode into the audio service playlist...

		Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		// Save the shuffle mode in the preferences...

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored as the enum name, so it must be read back with valueOf on the same enum.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Show the toast...

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Set the repeat mode to the specified mode.
	 * @param repeatMode The repeat mode.
	 * @param message Optional message to show, may be null.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {

		// Set the mode into the audio service...

		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		// Set the mode into the playlist...

		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the repeat mode in the preferences...

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored as the enum name, like the shuffle mode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show the toast...

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Clears the pending track info and shows the track info dialog for the
	 * item with the given stream metadata.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio173891.this.removeDialog(3);
					applyTrackInfo(item, metadata);
					Radio173891.this.trackInfoScrollY = 0;
					Radio173891.this.showingTrackInfo = true;
					Radio173891.this.showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info strings from the item and its stream metadata.
	 */
	private void applyTrackInfo(AudioItem item, TrackInfo2 metadata) {
		String shoutcast;
		// This is a reference comparison with the instance empty() returns. Anything else is
		// treated as real metadata.
		if (metadata != null && metadata != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Station" and song title "Song" give "Station", two line
			// separators, then "Song". An empty song title leaves the item title alone.
			this.trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else {
			this.trackInfoTitle = item.title;
			shoutcast = "";
		}
		this.trackInfoShoutcast = shoutcast;
		// Blank artist, album and year make onPrepareDialog hide those sections for streams.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * Create a confirm dialog showing the specified message with an OK
	 * and a cancel button.
	 * @param message The message to show on the dialog.
	 * @param mainListener The listener for when the OK and CANCEL buttons
	 * are clicked.
	 * @param cancelListener The listener for when the dialog is cancelled.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener mainListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, mainListener)
			.setNegativeButton(android.R.string.cancel, mainListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Shows a toast message.
	 * @param text The text to show.
	 */
	private void showToast(String text) {
		if (text != null) {
			int len = text.length();
			if (len > 0) {
				// The toast is created once with empty text and reused. setText then replaces the
				// message so rapid calls do not pile up.
				if (this.toast == null) {
					this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (this.toast != null) {
					this.toast.setText(text);
					this.toast.show();
				}
			}
		}
	}

	/**
	 * Returns true if the external storage is mounted; false otherwise.
	 * @return true if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns true if the device has a phone radio (or the telephony
	 * service is unavailable).
	 * @return true if cellular.
	 */
	private boolean isCellular() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as cellular, so the ringtone option stays available
		// in that case.
		boolean cellular = telephonyManager == null ||
				telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
		return cellular;
	}

	/**
	 *
	 */
	private boolean isDifferentFromLastHtml(String requestItem) {
		// A null URI returns false, so a live item without a URI always gets empty metadata.
		return requestItem != null && !requestItem.equals(this.lastBadHtml);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track where the service plays the same list.
	 */
	private void setServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds this exact instance, no index mapping is needed and only
				// the playback state is copied.
				if (!servicePlaylist.equals(this.playlist)) {
					// A service playing another playlist is left untouched and keeps its own list.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the service's current track in the new playlist...

					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// the service plays. Otherwise the item is searched in the new list, first by
					// item and then by URI. A result of -1 leaves the new list's index unchanged.
					if (trackIndex == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem currentAudio = this.audioService.getCurrentItem();
						if (currentAudio != null) {
							trackIndex = newPlaylist.indexOf(currentAudio);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentAudio.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's play state so rows drawn from it match the
				// player.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * radio must be assigned before execute(). doInBackground dereferences it and reads the
	 * activity's fields off the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		/** The activity whose playlist and cache are synced. */
		Radio173891 radio;

		/**
		 * Syncs the cache states of the playlist items with the files on
		 * the disk and with the audio service state.
		 * @param params Unused.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean hasChanges = false;
			if (this.radio.playlist != null && this.radio.audioCacheService != null) {
				boolean onWifi = NetworkUtils.isStorageReady();
				boolean automaticDownload = NetworkUtils.isDownloadAllowed();

				if (this.radio.audioService != null) {
					boolean activePlaylist =
							radio.playlist.isSamePlaylist(
									this.radio.audioService.getPlaylist());

					// Find the selected item...

					AudioItem itemSelected;
					if (activePlaylist) {
						itemSelected = this.radio.audioService.getCurrentItem();
					}
					else {
						itemSelected = AudioItem.empty();
					}

					// Get the number of items in the playlist...

					int playlistSize = this.radio.playlist.size();
					// isCancelled is checked on every item so that onStop's cancel(true) ends the
					// scan early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = this.radio.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isSelected = audioItem.isSameAs(itemSelected);

							// Check if the item is being tracked in the cache...

							boolean isTrackingMedia = this.radio.audioCacheService.isTracked(fromUri);
							if (isTrackingMedia) {
								CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached) {
									// The cached flag is cleared when off Wi-Fi, when the file
									// name is null or empty, or when the file no longer exists.
									if (!onWifi || this.radio.audioCacheService == null ||
											cacheItem.fileName == null ||
											cacheItem.fileName.length() == 0 ||
											!(new File(this.radio.audioCacheService.getItemPath(cacheItem.fileName))).exists()) {

										// The cached file is gone...

										this.radio.audioCacheService.setItemFlag(fromUri, false);
										hasChanges = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item that is not flagged gets its flag back
									// when on Wi-Fi with its file present. Otherwise it falls back
									// to NONE. Both outcomes count as a change.
									if (onWifi && this.radio.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(this.radio.audioCacheService.getItemPath(cacheItem.fileName))).exists()) {
										this.radio.audioCacheService.setItemFlag(fromUri, true);
									}
									else {
										this.radio.audioCacheService.setItemState(
												fromUri, CacheItem.CacheState.NONE);
									}
									hasChanges = true;
								}

								// Look up the cache state again...

								CacheItem.CacheState cacheState = cacheItem.state;

								// Resume queued downloads...

								if (automaticDownload && cacheState == CacheItem.CacheState.QUEUED) {
									// Queued downloads resume only when automatic download is on,
									// and only for downloadable items that are not live streams.
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											this.radio.audioCacheService.requestDownload(audioItem.uri);
										}
									}
								}

								// Stop items that are no longer playing...

								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// Items left in a PLAYING or STREAMING state are set to
									// STOPPED unless they are the service's current item in this
									// playlist.
									if (!activePlaylist || !isSelected) {
										this.radio.audioCacheService.setItemState(
												fromUri, CacheItem.CacheState.STOPPED);
										hasChanges = true;
									}
								}
							}

							// Sync the selected item with the player state...

							if (activePlaylist && isSelected) {
								AudioCacheService cacheService = this.radio.audioCacheService;
								CacheItem.CacheState cacheState;
								if (this.radio.audioService.isPlaying()) {
									if (this.radio.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (this.radio.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
								else {
									// When the player is neither playing nor paused, the selected
									// item's cache state is left as it is.
									continue;
								}

								// Update the cache item state...

								cacheService.setItemState(fromUri, cacheState);
								hasChanges = true;
							}
						}
					}
				}

				// The audio service is not available yet...

				else {
					int playlistSize = this.radio.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
						AudioItem audioItem = this.radio.playlist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isTrackingMedia = this.radio.audioCacheService.isTracked(fromUri);
							if (isTrackingMedia) {
								CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached) {
									if (!onWifi || this.radio.audioCacheService == null ||
											cacheItem.fileName == null ||
											cacheItem.fileName.length() == 0 ||
											!(new File(this.radio.audioCacheService.getItemPath(cacheItem.fileName))).exists()) {
										this.radio.audioCacheService.setItemFlag(fromUri, false);
										hasChanges = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (onWifi && this.radio.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											(new File(this.radio.audioCacheService.getItemPath(cacheItem.fileName))).exists()) {
										this.radio.audioCacheService.setItemFlag(fromUri, true);
									}
									else {
										this.radio.audioCacheService.setItemState(
												fromUri, CacheItem.CacheState.NONE);
									}
									hasChanges = true;
								}
							}
						}
					}
				}
			}
			else if (this.radio.playlist != null) {
				AudioCacheService cacheService = this.radio.audioCacheService;
			}

			// Return the changed status...

			return hasChanges;
		}

		/**
		 * Refreshes the list when anything changed.
		 * @param result The result of doInBackground.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean hasChanges = (Boolean) result;
			// result is the Boolean from doInBackground. The list is redrawn only when something
			// changed and the task was not cancelled.
			if (!isCancelled() && hasChanges && this.radio.recyclerView != null) {
				RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Cache service broadcast receiver class.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Audio service broadcast receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receives the audio service state, position, text and error
		 * broadcasts.
		 * @param context The context of the receiver.
		 * @param intent The broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts for another playlist are dropped so the controls only reflect this list.
			// isPlayingThisPlaylist needs a bound service, so broadcasts that arrive before the
			// connection are ignored too.
			if (!isPlayingThisPlaylist()) {

				// Don't handle another playlist...

				return;
			}
			if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
				intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException when the STATE extra is absent and
				// IllegalArgumentException for a name that is not a PlaybackState. The sender must
				// always include a valid name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
				switch (state) {
					case Paused: {
						updatePlayPauseButtons(false);
						// Paused makes the time blink. Every other state stops the blinking and
						// leaves the time visible.
						if (Radio173891.this.blinker != null) {
							Radio173891.this.blinker.start();
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (Radio173891.this.blinker != null) {
							if (Radio173891.this.timeCurrentView != null) {
								Radio173891.this.blinker.stop();
								Radio173891.this.timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							// A new track starts from zero, so the seek bar and time reset to
							// 0:00.
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing: {

						// Update the seek position...

						Radio173891.this.updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (Radio173891.this.blinker != null) {
							if (Radio173891.this.timeCurrentView != null) {
								Radio173891.this.blinker.stop();
								Radio173891.this.timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Stopped: {

						// Make sure the seek bar is at zero...

						if (seekBar == null) {
							// onStop nulls seekBar, and this is the only place it is looked up
							// again.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (Radio173891.this.blinker != null) {
							if (Radio173891.this.timeCurrentView != null) {
								Radio173891.this.blinker.stop();
								Radio173891.this.timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// Blank out the track text unless it is "no track"...

						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}

				// Show the currently playing item in the list as well...

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition = intent.getIntExtra(
						"com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {

					// Keep the text blank while the service is stopped...

					if (audioService != null) {
						// While the service is stopped, new text is replaced by blank unless the
						// title shows the no-track text. In that case the new text is shown.
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(
									getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do...
			}
			else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {

				// Show the error...

				String errorMessage = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Shows the pause button while playing this playlist and the play
	 * button otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingPart = playing && isPlayingThisPlaylist();

		// Paint the gui media player controls...

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			// Pause shows only while this playlist is the one playing. In every other case play
			// shows.
			if (playingPart) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playingPart) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 *
	 */
	private void setTimeText(String timeText) {
		// Looked up on demand because the view reference is not set in onCreate.
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Receiver for the set ringtone service broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do...
			}
			else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do...
			}
		}
	}

	// Refresh progress...

	/**
	 * Shows the refresh progress, or remembers to show it once the menu
	 * item exists.
	 */
	private void showRefreshAction() {
		// With a menu item the progress is applied at once and the flag cleared. Without one the
		// flag is remembered for onCreateOptionsMenu and saved across restarts.
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.progressActive = false;
		}
		else {
			this.progressActive = true;
		}
	}

	/**
	 *
	 */
	private void hideRefreshAction() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressActive = false;
	}

	/**
	 * Update the layout to match the current audio service state.
	 */
	void updatePlaybackUi() {
		if (this.audioService != null && isPlayingThisPlaylist()) {
			boolean hasData = this.audioService.isActive();
			if (hasData) {
				// The title is written only after onStop or playTrackAt released the view.
				// Otherwise the broadcast receiver keeps it current.
				if (Radio173891.this.trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				String timeText = "0:00";
				// A position of -1 is treated as unknown and shown as 0:00.
				if (seekPosition != -1) {
					timeText = TimeFormatter.format(seekPosition);
				}
				setTimeText(timeText);
				if (audioService.isPlaying()) {
					if (Radio173891.this.timeCurrentView != null) {
						// Starts the once-a-second refresh only while playing.
						Radio173891.this.timeCurrentView.postDelayed(Radio173891.this.progressUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Sets the track title.
	 */
	private void setTrackTitle(final String text) {
		Radio173891.this.statusText = text;
		if (Radio173891.this.trackTitleView == null) {
			Radio173891.this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (Radio173891.this.trackTitleView != null) {
			Radio173891.this.trackTitleView.setText(text);
		}
	}

	/**
	 * Updates the play time once a second while the audio is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (Radio173891.this.seekBar != null) {
					int streamPosition = audioService.getPosition();
					if (streamPosition != -1) {
						Radio173891.this.seekBar.setProgress(streamPosition);
						setTimeText(TimeFormatter.format(streamPosition));
					}
					else {
						Radio173891.this.seekBar.setProgress(streamPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The runnable posts itself again after 1000 ms while playing and stops
						// once playback ends. It uses the seek bar's queue when the bar exists and
						// the time view's otherwise.
						Radio173891.this.seekBar.postDelayed(Radio173891.this.progressUpdater, 1000);
					}
					return;
				}
				int streamPosition = audioService.getPosition();
				if (streamPosition != -1) {
					setTimeText(TimeFormatter.format(streamPosition));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					Radio173891.this.timeCurrentView.postDelayed(Radio173891.this.progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 *
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 *
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 *
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 *
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handle external storage permission request results.
	 * @param requestCode The request code passed in requestPermissions.
	 * @param permissions The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty grantResults array means the request was interrupted, and it is treated
				// the same as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsTone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsTone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsTone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, including request codes handed to super, so a stale track
		// index is never applied to a later request.
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Receiver class for receiving notifications from the playlist manager
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * @param context The context of the receiver.
		 * @param intent The broadcast message to be processed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.lisbonradios.Radio173891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Determine if the service plays this playlist or none...

				boolean wasPlaying = false;
				// wasPlaying is decided before playlist is replaced, against the old list. A
				// service with no playlist counts as playing this one.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					wasPlaying = true;
				}

				// Set the playlist modes to the saved modes...

				Playlist.RepeatMode rMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode sMode = getPlaybackMode();

				// Reload the playlist...

				Playlist loaded = Radio173891_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;

					// Set the audio player...

					setServicePlaylist(playlist);

					// Load the adapter...

					refreshAdapter();

					// Save the playlist...

					savePlaylist();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the buttons...

					Radio173891.this.updatePlaybackUi();

					// Start blinking again if paused on this playlist...

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Radio173891.this.blinker != null) {
							Radio173891.this.blinker.start();
						}
					}
				}
				return;
			}

			if ("com.ixlevan.lisbonradios.Radio173891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Generate a new playlist...

				generatePlaylist();
				return;
			}

			// Hide the refresh progress wheel and reload the playlist data...

			if ("com.ixlevan.lisbonradios.Radio173891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					wasPlaying = true;
				}

				// Set the playlist modes to the saved modes...

				Playlist.RepeatMode rMode = getPlaylistRepeatMode();
				Playlist.ShuffleMode sMode = getPlaybackMode();

				// Reload the refreshed playlist...

				Playlist loaded = Radio173891_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;

					// Set the audio player...

					setServicePlaylist(playlist);

					// Load the adapter...

					refreshAdapter();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Hide the refresh action...

				hideRefreshAction();
				return;
			}

			if (!"com.ixlevan.lisbonradios.Radio173891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.lisbonradios.Radio173891.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
				if (errorMessage != null) {
					// valueOf throws IllegalArgumentException for a STATUS string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
					switch (status) {
						case ERROR_EXPANDING: {

							// Hide the refresh item...

							hideRefreshAction();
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
	 * Get the playlist repeat mode.
	 * @return Repeat mode.
	 */
	private Playlist.RepeatMode getPlaylistRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Asks the playlist manager to load the saved playlist unless it is
	 * older than the given age.
	 */
	private void loadPlaylistIfStale(long checkInterval) {
		Intent loadIntent = new Intent("com.ixlevan.lisbonradios.Radio173891.PlaylistManager.action.LOAD", null, this,
				Radio173891_PlaylistManager.class);
		loadIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
				"Radio173891_playlist.json");
		// Sent as a long in milliseconds. onCreate passes 0 while the track info dialog is
		// involved.
		loadIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", checkInterval);
		startService(loadIntent);
	}

	/**
	 * Continues a pending tone request once the write settings screen
	 * returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 matches the startActivityForResult call in
		// requestWriteSettingsPermission. The settings screen returns no grant result, so
		// canWriteSettings is asked again. The pending tone request resumes only when both pending
		// values are still set; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
					handleStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
				}
			}
			else {

				// Clear the pending permission type and track...

				this.pendingPermissionType = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true if the app may write system settings.
	 */
	private boolean canWriteSettings() {
		boolean result;
		// Settings.System.canWrite exists from API 23. Below that the write settings grant comes
		// with installation, so the check passes.
		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}
		return result;
	}
}
