/*
 * Shows a radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService, keeping the play, pause and stop buttons, track title, time text and seek bar in
 * step with it. Loading, expanding and saving the playlist are handed to
 * Radio173895_PlaylistManager as service intents, and the results come back as local broadcasts
 * that PlaylistManagerReceiver turns into a new playlist, which is synced with the service and
 * shown. onStart binds the audio service and registers the three receivers, and onStop undoes
 * both, so UI updates from broadcasts arrive only while the activity is started. Autoplay is
 * driven by the autoPlayTrack and shouldAutoPlay flags, which are consumed once by
 * onServiceConnected or refreshList. Setting a sound first walks through the write-settings and
 * storage permission steps, using pendingRequestCode and pendingRequestType. Track info is fetched
 * by a task while dialog 3 shows progress, then shown in dialog 2.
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

public class Radio173895 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * 3600000 ms is one hour, so the product is 86,400,000 ms. It is sent as the MAX_AGE_MILLISECS
	 * extra of the LOAD request; onCreate sends 0 instead when track info was showing or being
	 * fetched.
	 */
	private final static long PLAYLIST_CACHE_MILLISECS = 3600000 * 24;	// 24 hours

	private static boolean restoreEnabled = true;
	/**
	 * Static, so one helper is shared by every instance; here it answers isParentReachable.
	 */
	private static AndromoActivity.AndromoHelper andromoHelper =
			new AndromoActivity.AndromoHelper();

	private int toolbarColor;
	/**
	 * These three flags start false, so the ringtone, notification and alarm entries are added to
	 * the item context menu, and acted on in onContextItemSelected, only if something sets them
	 * true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	/**
	 * Gates both the share entry in the item context menu and its handling in
	 * onContextItemSelected.
	 */
	private boolean shareAllowed = true;
	/**
	 * When false, the share action is removed from the options menu entirely instead of being
	 * shown in the toolbar.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * True when the track arrays need expanding by the playlist manager. It decides in onCreate
	 * between a manager load and an inline build, gates the save in onStop and the reload in
	 * onRestart, and is kept across recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start that did not come from a notification; onServiceConnected or
	 * refreshList clears it after trying track 0, so autoplay is attempted at most once.
	 */
	private boolean shouldAutoPlay;

	/**
	 * True while the track info dialog (id 2) is meant to be up; onSaveInstanceState stores it,
	 * and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are filled by showTrackInfo, read by onPrepareDialog for dialog 2, and
	 * saved and restored under matching keys so the dialog content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's ScrollView; refreshed from the view only while the dialog
	 * is showing, reset to 0 for each new info result.
	 */
	int trackInfoScrollY;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so it can be
	 * saved under StatusText and shown again in onCreate.
	 */
	private String statusText;
	/**
	 * Item whose info is being fetched. onCreate treats a restored non-null value as a fetch in
	 * progress and loads the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * URL of the last live stream whose info fetch failed; hasNewBadHtml compares against it to
	 * skip refetching, and it is saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Root of the inflated info dialog layout; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Whether the options menu keeps the refresh item; when false the item is removed and
	 * refreshMenuItem stays null.
	 */
	private boolean needRefresh;
	/**
	 * Records a refresh-progress request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can show the progress once the item is created.
	 */
	private boolean progressWhenReady;
	boolean activityPaused;
	/**
	 * Null whenever the refresh item is not in the menu; showRefreshProgress and
	 * hideRefreshProgress then only update progressWhenReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 means not yet set; onCreate replaces it with StationNames.getDefaultId, and the share
	 * code passes it to StationNames.getName to build fallback text.
	 */
	int accentColor = -1;
	/**
	 * Holds the sound type (1 ringtone, 2 notification, 3 alarm) of a pending set-sound request,
	 * which is also the permission request code; -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist index of the pending set-sound request; -1 when nothing is pending. Every
	 * path that ends or abandons the request resets both fields together.
	 */
	private int pendingRequestType = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra on a fresh start, -1 otherwise; it takes
	 * priority over shouldAutoPlay and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	private AudioCacheApi cacheRequest;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared by cacheConnection; cacheRequest is also dropped when the cache service
	 * disconnects.
	 */
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * Color.WHITE is 0xFFFFFFFF, so subtracting 0x20000000 gives 0xDFFFFFFF: white with alpha
	 * 0xDF. applyToolbarColors keeps this value when the theme yields no text color.
	 */
	private int toolbarTextColor = Color.WHITE - 0x20000000;
	private int toolbarAccentColor = Color.WHITE - 0x20000000;
	/**
	 * Set when the service connects; together with serviceBindRequested it stops onStart from
	 * issuing a second bind while one is pending or active. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Blink phase: when true the next tick makes the time view visible again, when false it hides
	 * it.
	 */
	private boolean titleFlashing = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity; showTrackInfo and onPrepareDialog post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Running info fetch; cancelled by onDestroy and by cancelling the progress dialog, and
	 * cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Rotation of the default display, recorded once in onCreate.
	 */
	private int displayRotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder binder)
		{
			// Takes the service from the binder's serviceReference; the steps below still
			// null-check audioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Refreshes the controls now that a service exists, before the playlist is reconciled
			// below.
			updatePlaybackUi();

			// If the service is paused on this playlist, the time text starts blinking again so a
			// rebound activity still shows the paused state.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() ==
							AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// Reconciles playlists: a service with no or an empty playlist is given this one; a
			// service already playing the same playlist wins, and its copy, with its current index
			// and state, replaces the local one and is handed to the adapter. A different
			// non-empty service playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist playlistCopy =
						audioService.getPlaylist();

				if (playlistCopy == null ||
						playlistCopy.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPaused(false);
				} else if (playlist.isSamePlaylist(playlistCopy)) {
					playlist = playlistCopy;
					audioService.playerType = 3;
					audioService.setPaused(false);
					PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistCopy);
					}
				}
				// Autoplay is allowed when the service is stopped, or paused on some other
				// playlist. A service paused on this same playlist blocks it.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the intent wins over track 0. Both flags are cleared even
				// when canAutoPlay is false, so the attempt is made only once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				} else if (shouldAutoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag changes; the audioService reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio173895_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cache request belongs to the bound cache service, so it is dropped along with
			// the connection.
			cacheRequest = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. start() is called when playback
	 * pauses.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run()
		{
			// The blinker can tick before setTimeText has looked the view up, so a missing view
			// skips the tick.
			if (timeCurrentView != null) {
				// Shows the view when titleFlashing is true and hides it otherwise, then flips the
				// flag, so consecutive ticks alternate visible and invisible.
				timeCurrentView.setVisibility(titleFlashing
						? View.VISIBLE : View.INVISIBLE);
				titleFlashing = !titleFlashing;
			}
		}
	});

	/**
	 * Polls the service position once a second. It posts itself again only while isPlaying is
	 * true, so a pause or stop ends the loop after the current tick; a position of -1 is shown as
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reposts on the seek bar when there is one and on the time view
						// otherwise, so the loop runs on whichever control exists.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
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

	/**
	 * Receives the service's local broadcasts; onStart registers it for the five actions it
	 * checks, and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			/*
			 * Completely ignore the broadcasts that are generated by players
			 * attached to a playlist other than the one associated with this
			 * activity.
			 */
			if (!isPlayingThisPlaylist()) {
				// The check runs before the action is read, so even an error from another
				// playlist's player leaves this screen unchanged.
				return;
			}

			if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
				// The STATE extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws for any other value, including null.
				final AudioService.PlaybackState playbackState =
						AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
					// Preparing counts as playing for the buttons, stops any pause blink with the
					// time view left visible, and resets progress to 0:00 before the new track
					// starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					// onStop nulls seekBar, so it is looked up again before being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stopped player keeps the no-track message but blanks any other title,
						// such as the last track name.
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// updatePlaybackUi restarts the once-a-second progress loop that pausing
						// or stopping ended.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						// Paused shows the play button and starts blinking the time text; the
						// blink stops again on Preparing, Stopped or Playing.
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					default:
						break;
				}
				// Any state change redraws every row so each reflects the new playback state;
				// recyclerView is set in onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0 and is shown as the formatted start
					// position.
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (
					"com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText =
						intent.getStringExtra(
								"com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");

				// Missing or empty text becomes the no-track message. Otherwise, when the service
				// is stopped and the current title is anything other than that message, the title
				// is blanked: a stopped player titled with a track name stays blank rather than
				// showing the new text.
				if (nowPlayingText == null ||
						nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() ==
								AudioService.PlaybackState.Stopped &&
						statusText != null &&
						(!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
				// An error without a message leaves the current title as it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results; registered in onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's playlist
				// with the old local one; a service with no playlist counts as playing this one.
				boolean playingThisPlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist()
												.isSamePlaylist(playlist));
				// The loaded playlist gets repeat OFF from getDefaultRepeatMode and the shuffle
				// mode from preferences, overriding whatever it carried.
				Playlist.RepeatMode repeatMode =
						getDefaultRepeatMode();
				Playlist.ShuffleMode playbackOrder =
						getPlaybackMode();
				Playlist loadedPlaylist =
						Radio173895_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					// Syncing before refreshList lets the list show the service's current track.
					// savePlaylist then publishes the new object through the manager's slot and
					// asks it to save.
					syncWithServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Same pause blink restart as in onServiceConnected, now that the playlist is
					// the one the service may be playing.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() ==
									AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When there is nothing to load, the playlist is rebuilt by expansion from
				// resources, and the spinner is shown.
				expandPlaylist();
			} else if ("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED but without savePlaylist, since the expand request
				// already asked for saving after expanding; the spinner is hidden even when no
				// playlist came back.
				boolean playingThisPlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist()
												.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode =
						getDefaultRepeatMode();
				Playlist.ShuffleMode playbackOrder =
						getPlaybackMode();
				Playlist loadedPlaylist =
						Radio173895_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playbackOrder;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS key uses the shared PlaylistManager prefix, not the Radio173895 one;
				// valueOf throws on a name that is not a PlaylistStatus. Only ERROR_EXPANDING
				// changes the screen, by hiding the spinner.
				String status =
						intent.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Builds share text as title, then artist, album and year in parentheses with absent parts
	 * skipped, then the uri when the item has one. Example: title Jazz, no artist, album Live,
	 * year 1999 gives Jazz (Live, 1999). An item without a title falls back to its uri, and a null
	 * item to an empty string; every result is wrapped in the listening_to format.
	 */
	private String nowPlayingText(AudioItem playlistItem)
	{
		String text = "";

		if (playlistItem != null) {
			String simpleTitle = playlistItem.title;

			if (simpleTitle != null &&
					simpleTitle.length() > 0) {
				String artistTitle = simpleTitle;
				String artist = playlistItem.artist;
				String album = playlistItem.album;
				String year = playlistItem.year;
				boolean hasArtist = artist != null &&
						artist.length() > 0;
				boolean hasAlbum = album != null &&
						album.length() > 0;
				boolean hasYear = year != null &&
						year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					artistTitle = simpleTitle + " (";

					if (hasArtist) {
						artistTitle += artist;

						if (hasAlbum) {
							artistTitle += ", ";
							artistTitle += album;
						}
						if (hasYear) {
							artistTitle += ", ";
							artistTitle += year;
						}
					} else if (hasAlbum) {
						artistTitle += album;

						if (hasYear) {
							artistTitle += ", ";
							artistTitle += year;
						}
					} else if (hasYear) {
						artistTitle += year;
					}
					artistTitle += ")";
				}

				// artistTitle always holds at least the title here, so the uri is separated by a
				// space.
				if (playlistItem.hasUrl()) {
					text = (artistTitle.length() > 0
							? artistTitle + " "
							: artistTitle) + playlistItem.uri;
				} else {
					text = artistTitle;
				}
			} else if (playlistItem.uri != null &&
					playlistItem.uri.length() > 0) {
				text = playlistItem.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request first, so the permission callback and the rationale dialog can find it.
	 * Without storage permission, it either explains and then asks, or asks directly, using the
	 * sound type as the request code that onRequestPermissionsResult switches on. With permission
	 * it sets the sound at once.
	 */
	private void startSetSound(int ringtoneType, final int playlistItemIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingRequestType = playlistItemIndex;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which)
							{
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode still equals ringtoneType here unless
										// another request replaced it while the dialog was open.
										ActivityCompat.requestPermissions(
												Radio173895.this,
												new String[]
														{ Manifest
																  .permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining clears the pending pair, so neither the
										// permission callback nor onActivityResult replays it.
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
								}
							}},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						Radio173895.this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Maps the sound type to its RingtoneManager constant: 1 ringtone, 2 notification, 3
			// alarm; any other value does nothing but still clears the pending pair.
			switch (ringtoneType) {
				case 1:
					setRingtone(playlistItemIndex,
							RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(playlistItemIndex,
							RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(playlistItemIndex,
							RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Does nothing unless the service is on this playlist. The title is set only when
	 * trackTitleView is null, which happens after onStop or playTrack cleared it. The progress
	 * loop is started only while playing, and the buttons always follow isPlaying.
	 */
	void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				setTimeText(seekPosition !=
						-1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(
							progressRunnable,
							1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs the base activity setup first; it calls setContentView, so the views looked up
		// below exist.
		super.onCreate(savedInstanceState);

		localBroadcastManager =
				LocalBroadcastManager.getInstance(
						this);
		setToolbarTitle(R.string.Radio173895_activity_title);

		// Replaces the stub with the radio_controls layout; NO_ID leaves the inflated root with
		// the id from that layout, and a failed inflate hides the stub.
		ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.radio_controls);
			playerStub.setInflatedId(View.NO_ID);
			View inflatedView = playerStub.inflate();
			if (inflatedView == null) {
				playerStub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only if not yet set; each non-null one routes clicks to
		// onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// Later code reads recyclerView and its adapter without null checks, so the layout must
		// provide R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = StationNames.getDefaultId(this);
		}

		boolean playingTrack = false;

		// A restored trackInfoItem means an info fetch was running; playingTrack records that, so
		// the playlist is loaded with a max age of 0.
		if (savedInstanceState != null) {
			boolean showingItem =
					savedInstanceState.getBoolean("ShowingTrackInfo");

			showingTrackInfo = showingItem;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(
					"GettingTrackInfo");
			if (trackInfoItem != null) {
				playingTrack = true;
			}
			trackInfoTitle =
						savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady =
					savedInstanceState.getBoolean(
							"StartProgressWhenActionReady");
			needRefresh =
					savedInstanceState.getBoolean(
							"NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Autoplay comes from the intent only on a fresh creation; after recreation it is -1,
			// so a rotation does not restart playback.
			autoPlayTrack =
					savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			if (intent.getBooleanExtra("fromNotification", false)) {
				fromNotification = true;
			}
		}
		// Example: a launch with fromNotification true, or any recreation, leaves shouldAutoPlay
		// false.
		shouldAutoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is requested by a LOAD with its cache
		// age, while a plain one is built here from the resource arrays and shown at once. When
		// the manager is busy, its result arrives later as a broadcast; only the flags and spinner
		// are set now.
		if (!Radio173895_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Radio173895_track_types,
							R.array.Radio173895_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Example: with track info showing, the max age is 0 instead of 86,400,000 ms.
				long maxAgeMillis = (showingTrackInfo || playingTrack) ?
						0 : PLAYLIST_CACHE_MILLISECS;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173895/radio_playlist_25";
				Playlist.PlaylistExpander expander1 =
						expander.addTracks(this,
						R.array.Radio173895_track_files,
						R.array.Radio173895_track_titles,
						R.array.Radio173895_track_descriptions,
						R.array.Radio173895_track_types);
				expander1.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander1.shuffleMode = getPlaybackMode();
				expander1.repeatMode = Playlist.RepeatMode.OFF;
				// The id is this class's name, the same value expandPlaylist gives its shell, so
				// playlists built either way carry the same id.
				expander1.id = getClass().getName();
				playlist = expander1
						.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Radio173895_track_types,
								R.array.Radio173895_track_files);
				// On a fresh start during a manager operation, the refresh item is kept only for
				// expandable playlists.
				needRefresh = playlistExpandable;
			}
			if (Radio173895_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Passing -1 makes applyToolbarColors take the text color from the toolbar theme.
		applyToolbarColors(-1);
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

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the material style name.
		return andromoHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * False when either side is missing; otherwise it compares with the service's playlist, which
	 * may itself be null.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null && playlist != null) {
			Playlist playlistCopy = audioService.getPlaylist();
			return playlist.isSamePlaylist(playlistCopy);
		}
		return false;
	}

	/**
	 * Accepts only the three RingtoneManager types and throws for any other value; callers pass
	 * those constants.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int soundTypeId = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypeId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException(
						"Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(soundTypeId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With sharing enabled the share action is always shown in the toolbar with the share
		// icon; otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is possible, and a progress request made
		// before the menu existed is shown now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio173895_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private static String getAnalyticsEventName()
	{
		// Always returns radio_event.
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before expanding, so refreshList can restore it
				// when the expanded playlist arrives.
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				// handled stays false for both shuffle items, so the item is also passed to the
				// base class.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// With an active service, the message is listening_to with the now-playing text,
			// omitted when it is the no-track message, plus the current item's uri if it has one.
			// Otherwise the playlist's current item goes through nowPlayingText. An empty result
			// falls back to the station name.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
							trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to,
								trackTitle);
					}
					AudioItem currentItem =
							audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					AudioItem currentItem =
							playlist.getCurrentItem();
					message = nowPlayingText(currentItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							StationNames.getName(
									this, accentColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			}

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
				// This item only shows a message; it does not move the list.
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.stop: {
				// Stop is sent as the service's stop action through startService; without a bound
				// service nothing is sent, but the item still counts as handled.
				if (audioService != null) {
					Intent stopIntent =
							new Intent(
									audioService.getStopAction(),
									null,
									Radio173895.this,
									audioService.getClass());

					startService(stopIntent);
				}
				handled = true;
				break;
			}

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a playlist shell with path, modes and id but no tracks, publishes it as the manager's
	 * current playlist, and sends EXPAND with the resource ids of the four track arrays and the
	 * file to save to. PlaylistManagerReceiver handles PLAYLIST_EXPANDED and ERROR for this
	 * request; the spinner shows until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
				new Intent("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.action.EXPAND",
					null,
					getApplicationContext(),
					Radio173895_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173895/radio_playlist_25";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Playlist playlistData = expander
			.build();
		// The shell goes through the manager's static current-playlist slot, not through the
		// intent.
		Radio173895_PlaylistManager.setCurrentPlaylist(
				playlistData);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio173895_track_files);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio173895_track_titles);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio173895_track_descriptions);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio173895_track_types);
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
				"Radio173895_playlist.json");
		// Asks for saving after expansion, which is why the PLAYLIST_EXPANDED branch does not call
		// savePlaylist.
		expandIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		showRefreshProgress();
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object after adoption, then stores its name, where getPlaybackMode reads it first. The toast
	 * shows only for a non-empty status, so the menu's null status shows none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playbackOrder,
								String status)
	{
		if (playlist != null) {
			playlist.shuffleMode = playbackOrder;
		}
		Playlist playlistCopy;
		if (audioService != null) {
			playlistCopy = audioService.getPlaylist();
		} else {
			playlistCopy = null;
		}
		if (playlistCopy != null) {
			playlistCopy.shuffleMode = playbackOrder;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored in the named preference file returned by getAudioPreferences; commit writes
				// synchronously.
				editor.putString("PLAYLIST_MODE",
						playbackOrder.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist and stores its name under REPEAT_MODE in
	 * the same preference file; the toast follows the same non-empty rule as setShuffleMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
	{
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
				editor.putString(
						"REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	/**
	 * One handler serves both buttons and tells them apart by the which argument; dismissing by
	 * back or outside touch goes to cancelHandler instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener handler,
								   DialogInterface.OnCancelListener cancelHandler)
	{
		AlertDialog.Builder builder =
				new AlertDialog.Builder(
						Radio173895.this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null) {
			int id = view.getId();

			// Play hands the current playlist to the service and plays its current index, or index
			// 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startPlayingIntent = new Intent(
							audioService.getPlayAction(),
							null,
							Radio173895.this,
							audioService.getClass());

					startPlayingIntent.putExtra(
							"com.ixlevan.lisbonradios.extra.TRACK_INDEX",
							playlist != null ?
									playlist.getCurrentIndex() : 0);
					startPlayingIntent.putExtra(
							"com.ixlevan.lisbonradios.extra.PLAYER_TYPE",
							3);
					startService(startPlayingIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startPlayingIntent = new Intent(
							audioService.getPauseAction(),
							null,
							Radio173895.this,
							audioService.getClass());

					startService(startPlayingIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent;
					stopIntent =
							new Intent(
									audioService.getStopAction(),
									null,
									Radio173895.this,
									audioService.getClass());

					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist it moves to the previous track; otherwise
				// only the local selection moves and the list is redrawn, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent pauseIntent =
							new Intent(
									audioService.getPreviousAction(),
									null,
									Radio173895.this,
									audioService.getClass());

					startService(pauseIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as previous: service next when playing this playlist, otherwise a
				// manual advance of the local selection.
				if (isPlayingThisPlaylist()) {
					Intent pauseIntent =
							new Intent(
									audioService.getNextAction(),
									null,
									Radio173895.this,
									audioService.getClass());

					startService(pauseIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles based on the stored mode from getPlaybackMode rather than the playlist
				// field, and shows a toast naming the new state.
				if (getPlaybackMode() ==
						Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
				// current mode counts as OFF, so the first tap selects ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(
										R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as -1 for no position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * The menu group id names the action and the item id carries the list position;
	 * onContextItemSelected decodes both. Positions outside the playlist produce no menu items.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);

		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Group 6 opens track info and is offered only when the item exists.
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs telephony; notification and alarm entries need only their
		// flags.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundAllowed) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int playlistItemIndex = item.getItemId();

		// Item id -1 carries no list position, so it goes to the base class.
		if (playlistItemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		boolean handled = true;

		switch (item.getGroupId()) {
			case 1:
				// The sound groups 1 to 3 check the write-settings grant first; without it the
				// user is sent to grant it, and onActivityResult resumes with the stored pending
				// pair.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						startSetSound(1, playlistItemIndex);
					} else {
						requestWriteSettings(1, playlistItemIndex);
					}
				}
				break;

			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						startSetSound(2, playlistItemIndex);
					} else {
						requestWriteSettings(2, playlistItemIndex);
					}
				}
				break;

			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						startSetSound(3, playlistItemIndex);
					} else {
						requestWriteSettings(3, playlistItemIndex);
					}
				}
				break;

			case 4:
				// Shares the chosen item's text from nowPlayingText; an empty message falls back
				// to the station name, and a missing playlist or item shows an error instead.
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem =
								playlist.getItem(playlistItemIndex);
						if (audioItem != null) {
							String message = nowPlayingText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										StationNames.getName(
												this, accentColor));
							}
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(playlistItemIndex);
					if (audioItem != null) {
						// Download-then-play applies only to downloadable items that are not live
						// streams; others are ignored silently.
						if (audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// since intents differing only in extras would otherwise match the
							// same PendingIntent.
							int requestCode = RequestCodes.next();
							Playlist playlistCopy = playlist;
							String title = audioItem.title;
							Intent playIntent =
									new Intent(
											"com.ixlevan.lisbonradios.audio.action.PLAY",
											null,
											this,
											AudioService.class);

							playIntent.putExtra(
									"com.ixlevan.lisbonradios.extra.TRACK_INDEX",
									playlistItemIndex);
							playIntent.putExtra(
									"com.ixlevan.lisbonradios.extra.PLAYER_TYPE",
									3);
							if (playlistCopy != null) {
								playIntent.putExtra(
										"com.ixlevan.lisbonradios.extra.PLAYLIST_ID",
										playlistCopy.id);
							}
							playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
									Radio173895_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE", title);
							}

							// A nested PendingIntent lets the play request reload this activity's
							// saved playlist file.
							Intent loadIntent =
									Radio173895_PlaylistManager.createLoadIntent(
											this,
											"Radio173895_playlist.json");
							playIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(),
											loadIntent, 0));
							PendingIntent playPendingIntent =
									PendingIntent.getService(
											this,
											requestCode,
									playIntent,
									0);
							if (playPendingIntent != null) {
								// A bound cache service downloads directly with the play intent;
								// otherwise a DOWNLOAD intent with AUTOPLAY true and the same play
								// intent starts the cache service.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri,
											false, true,
											playPendingIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);

									downloadIntent.putExtra(
											"com.ixlevan.lisbonradios.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra(
											"com.ixlevan.lisbonradios.extra.AUTOPLAY",
											true);
									downloadIntent.putExtra(
											"com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT",
											playPendingIntent);

									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(playlistItemIndex);
					// Queues a download without autoplay, through the bound cache service when
					// there is one, otherwise through a DOWNLOAD intent with AUTOPLAY false.
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							downloadIntent.putExtra(
									"com.ixlevan.lisbonradios.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra(
									"com.ixlevan.lisbonradios.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						} else {
							audioCacheService.requestDownload(audioItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem =
							playlist.getItem(playlistItemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15: {
				playTrack(playlistItemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: {
				Intent startPlayingIntent = null;

				// Pause is sent only when the service plays this playlist and the chosen item is
				// its current one; otherwise the selection does nothing.
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(
								audioService.getPlaylist()) &&
						playlist.isCurrentIndex(playlistItemIndex)) {
					audioService.playerType = 3;
					audioService.setPaused(false);
					startPlayingIntent = new Intent(
							audioService.getPauseAction(),
							null,
							Radio173895.this,
							audioService.getClass());
				}
				if (startPlayingIntent != null) {
					startService(startPlayingIntent);
				}
				break;
			}

			case 17: {
				Intent stopIntent = null;

				// Stop follows the same guard as pause: service on this playlist and the chosen
				// item current.
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(
								audioService.getPlaylist()) &&
						playlist.isCurrentIndex(playlistItemIndex)) {
					audioService.playerType = 3;
					audioService.setPaused(false);
					stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							Radio173895.this,
							audioService.getClass());
				}
				if (stopIntent != null) {
					startService(stopIntent);
				}
				break;
			}

			case 18: {
				boolean updateAdapter = false;

				// For the service's current item the player is reset and its stored progress
				// zeroed; for any other item only the cache progress is zeroed, which needs a
				// bound cache service. The list is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(
									audioService.getPlaylist()) &&
							playlist.isCurrentIndex(playlistItemIndex)) {
						audioService.playerType = 3;
						audioService.setPaused(false);
						audioService.reset();
						if (audioCacheService != null) {
							String url = playlist.getItemKey(playlistItemIndex);
							audioCacheService.setItemProgress(url, 0);
						}
						updateAdapter = true;
					} else if (audioCacheService != null) {
						String url = playlist.getItemKey(playlistItemIndex);
						audioCacheService.setItemProgress(url, 0);
						updateAdapter = true;
					}
					if (updateAdapter) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(playlistItemIndex);
					if (audioItem != null) {
						// Deletes the cached file directly when the cache service is bound,
						// otherwise through a DELETE intent that starts it.
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.ixlevan.lisbonradios.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							deleteIntent.putExtra(
									"com.ixlevan.lisbonradios.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			case 6:
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(playlistItemIndex);
					if (audioItem != null) {
						// Stores the item, then shows progress dialog 3, whose onPrepareDialog
						// starts the fetch for it.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;

			default:
				// Unknown groups fall through to the base class.
				handled = false;
		}

		if (handled) {
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime grant for system settings, so writing is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending pair, then asks the user to open the system write-settings screen for
	 * this package with request code 50; onActivityResult checks that code and replays
	 * startSetSound.
	 */
	private void requestWriteSettings(int ringtoneType, final int playlistItemIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingRequestType = playlistItemIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				});
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The item is saved only while a fetch is in progress; onCreate uses its presence to
		// detect that.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the dialog only while it is showing; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the list scroll position each time the activity leaves the foreground.
		saveScrollPosition();
		activityPaused = false;
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running info fetch so it does not deliver to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable playlists: status EXPANDED expands again, SAVED reloads with the 24-hour
		// max age, and other statuses change nothing.
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status =
					Radio173895_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_CACHE_MILLISECS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		Intent startPlayingIntent = null;
		// Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service if
		// needed, and the request flag prevents a second bind before the connection arrives.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			startPlayingIntent =
					new Intent("com.ixlevan.lisbonradios.audio.action.START",
							null,
							this,
							AudioService.class);
			startPlayingIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE",
					3);
			bindService(startPlayingIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, matching onStop, which
		// unregisters and nulls it. The action strings must match those compared in the onReceive
		// methods.
		if (audioServiceReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");

			filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}
		// Brings the controls up to date with a service kept from an earlier start; before the
		// first connection audioService is null and this does nothing.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saves the expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable &&
				!Radio173895_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancelling stops the cache sync loop at its next item and keeps onPostExecute from
		// redrawing.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only when bound, then clearing both flags, lets the next onStart bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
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

		// The view references are dropped, so setTrackTitle and the Stopped branch look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	private boolean hasNewBadHtml(String html)
	{
		// Returns true only for a non-null URL that differs from the last URL whose stream info
		// failed with -1 or -3.
		if (html == null) {
			// Example: with lastBadHtml at URL A, A returns false and URL B returns true.
			return false;
		}
		if (html.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(
				this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types used by startSetSound; on a grant the sound is
		// set for the pending index. A denial sets nothing, and the pending pair is cleared in
		// every case, including unrelated codes passed to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] ==
								PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestType,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
			// Dialog 2 shows the track info layout; OK and cancel both clear showingTrackInfo, so
			// a later recreation does not treat the dialog as open.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(
								this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}

			// Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
			// fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}

			default:
				dialog =
					super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// onPrepareDialog runs on every showDialog, so each showDialog(3) starts a new fetch and
		// each showDialog(2) refills the views.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 3: {
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					// For live streams, stream info is fetched unless this URL is the last one
					// whose fetch failed; in that case empty info is shown at once. TrackLoadCallback
					// records the URL of a fetch that failed with -3 or -1.
					if (audioItem.type.isLiveStream()) {
						if (hasNewBadHtml(audioItem.uri)) {
							trackInfoItem = audioItem;
							StreamInfoTask streamInfoTask =
									new StreamInfoTask(new TrackLoadCallback(this, audioItem));
							this.trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { audioItem.uri });
						} else {
							showTrackInfo(audioItem,
									TrackInfo2.empty());
						}
						break;
					}
					trackInfoItem = audioItem;

					InfoCallback listener = new TrackInfoCallback(this, audioItem);

					// Asset paths are prefixed with the playlist folder when it is non-empty:
					// folder music and uri a.mp3 give music/a.mp3.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String url = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder)
									? folder + "/" + url : url;
							// openFd throws IOException when the asset cannot be opened; the fetch
							// state is then cleared and a reset task is posted.
							AssetFileDescriptor fd = getAssets().openFd(path);
							assetInfoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();

							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoResetTask(this, audioItem));
							}
						}
					} else {
						// Non-asset items are read by a file info task from their uri.
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[] { audioItem.uri });
					}
				} else {
					// Without an item to fetch, an error task is posted instead.
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
			}

			case 2: {
				// Filled only while the info is meant to be showing. The title falls back to the
				// no-title message; each of artist, album, year, stream info and description shows
				// its heading, divider and text only when non-empty, otherwise all three are
				// hidden.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (titleText != null) {
						titleText.setText(
								trackInfoTitle != null &&
										trackInfoTitle.length() > 0 ?
										trackInfoTitle :
										getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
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
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
							if (scrollView != null) {
								// Scrolling is posted so it runs after layout has measured the
								// text; a ScrollView clamps scrollTo to its content, so an earlier
								// call could not reach the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0,
												trackInfoScrollY);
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
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	private void setTrackTitle(String title)
	{
		// The text is recorded even when the view is missing, so it can still be saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text)
	{
		// The time view is looked up lazily, since it may not exist when this is first called.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Clears the fetch state at once, then posts the UI work: the progress dialog is removed, the
	 * trackInfo fields are filled, and dialog 2 is shown, where onPrepareDialog reads those
	 * fields.
	 */
	void showTrackInfo(final AudioItem audioItem,
						   final TrackInfo2 trackInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String info;
					// != compares references, so only the very object returned by
					// TrackInfo2.empty() counts as empty.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");
						// A non-empty song title is appended after two line separators below the
						// item title; otherwise only the item title is used.
						trackInfoTitle = trackInfo.getSongTitle().length() > 0
								? audioItem.title + newLine + newLine + trackInfo.getSongTitle()
								: audioItem.title;
						// A non-zero status is reported as online and 0 as offline, followed by
						// listener counts and bitrate, each on its own line.
						info = getString(trackInfo.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine;
						info += getString(
								R.string.metadata_current_listeners,
								trackInfo.currentListeners,
								trackInfo.uniqueListeners) + newLine;
						info += getString(
								R.string.metadata_peak_listeners,
								trackInfo.peakListeners) + newLine;
						info += getString(
								R.string.metadata_max_listeners,
								trackInfo.maxListeners) + newLine;
						info += getString(
								R.string.metadata_bitrate,
								trackInfo.bitrate);
						trackInfoShoutcast = info;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so those sections are hidden; the
					// description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/*
	 * Takes over the selection and playback state of the service's playlist
	 * when the service plays the same playlist, then hands the playlist to
	 * the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds some other playlist, the method returns without handing this one
		// over. When the service's index does not point at its current item, that item is looked
		// up in the new playlist by item and then by uri. Example: service index -1 with its
		// current item at position 4 of the new list gives the new list index 4.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds the activity's own playlist object, the index
				// search is skipped and only the state is copied.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFileOnDisk(String fileName)
	{
		// False when the cache service is unbound or the name is empty; otherwise the file at the
		// service's item path must exist.
		return audioCacheService != null && fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Sets the current index even without a service, then takes the item from the adapter; nothing
	 * plays when the adapter or item is missing.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem playlistItem;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			playlistItem = (AudioItem)adapter.getItem(position);
		} else {
			playlistItem = null;
		}
		if (playlistItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setPaused(false);
				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());

				playIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX",
						position);
				startService(playIntent);
				// Dropping the title view lets updatePlaybackUi set the new now-playing text.
				trackTitleView = null;

				// Without a bound service the play intent is also used to bind, and
				// onServiceConnected then updates the UI.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(
							playIntent,
							serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing on this playlist; the play button takes the
		// opposite visibility, so exactly one of the two is visible when both exist.
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		// Always OFF; loaded playlists get this regardless of the stored REPEAT_MODE.
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * The stored mode wins; without one the local playlist's mode is used, then the service's,
	 * then SEQUENTIAL. valueOf throws if the stored string is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getPlaybackMode()
	{
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode playbackMode =
				savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (playbackMode == null) {
			if (playlist != null) {
				playbackMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playbackMode =
						audioService.getShuffleMode();
			} else {
				playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackMode;
	}

	void restoreScrollPosition()
	{
		// getPreferences(0) opens this activity's private preference file; a missing index scrolls
		// to the top.
		SharedPreferences prefs = getPreferences(0);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	void saveScrollPosition()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible and is saved as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);
					// The playback state and current track are stored next to the scroll index
					// when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String status)
	{
		if (status != null && status.length() > 0) {
			// A single Toast is reused, so rapid toggles replace its text instead of queueing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(status);
				toast.show();
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Sends LOAD for the saved file with the given max age; the receiver handles PLAYLIST_LOADED
	 * and PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent stationRequest =
				new Intent("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.action.LOAD",
					null,
					this,
					Radio173895_PlaylistManager.class);
		stationRequest.putExtra(
				"com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
				"Radio173895_playlist.json");
		stationRequest.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(stationRequest);
	}

	private void savePlaylist()
	{
		Intent saveRequest =
				new Intent("com.ixlevan.lisbonradios.Radio173895.PlaylistManager.action.SAVE",
					null,
					this,
					Radio173895_PlaylistManager.class);
		saveRequest.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME",
				"Radio173895_playlist.json");
		// The playlist to save goes through the manager's static slot before SAVE is sent.
		Radio173895_PlaylistManager.setCurrentPlaylist(
				playlist);
		startService(saveRequest);
	}

	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as item click and context menu
		// listener; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio173895);

			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Same autoplay rule as onServiceConnected; whichever of the two first sees both a
		// playlist and a service consumes the flags. Without a service, the flags stay for the
		// connection callback.
		if (playlist != null && audioService != null) {
			boolean sameAsService = false;
			if (autoPlayTrack >= 0) {
				sameAsService = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameAsService)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (shouldAutoPlay) {
				sameAsService = playlist.isSamePlaylist(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameAsService)) {
					playTrack(0);
				}
			} else {
				return;
			}
			shouldAutoPlay = false;
		}
	}

	/**
	 * With the refresh item present its action view is expanded; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		// Clears the remembered request even without a menu item, so a later menu creation does
		// not show progress.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes back from the write-settings screen; with the grant the pending request
		// continues to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingRequestType != -1) {
					startSetSound(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for the ringtone type. Each failure shows its own message; otherwise
	 * SetRingtoneService gets the item, folder and type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;

				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() &&
							ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int titleTextColor)
	{
		// -1 means no primary color, leaving the controls background unchanged.
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout musicControls =
					(LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleTextColor);
	}

	private void applyToolbarColors(int toolbarTextColor)
	{
		// With -1 the text color comes from the toolbar theme when that attribute resolves;
		// otherwise the field keeps its current value, at first 0xDFFFFFFF.
		if (toolbarTextColor == -1) {
			int toolbarTheme =
					ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarTextColor = ThemeUtils
									   .getTextColor(ThemeUtils.obtainTheme(this,
									   toolbarTheme));
				this.toolbarTextColor = toolbarTextColor;
			}
		} else {
			this.toolbarTextColor = toolbarTextColor;
		}
		toolbarAccentColor = this.toolbarTextColor;
		// The accent color defaults to the text color and takes the theme's secondary color when a
		// toolbar theme exists.
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(
					this, toolbarTheme), this.toolbarTextColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, and the title and time text take the
		// same color.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(this.toolbarTextColor);
		}
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(this.toolbarTextColor);
		}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(this.toolbarTextColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/*
	 * Brings the cache states of the playlist items in line with the files
	 * on disk and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The task reads all activity state through this reference, including while running in the
		 * background.
		 */
		Radio173895 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist activityPlaylist = activity.playlist;
			boolean changed = false;
			// With no playlist or no bound cache service the task reports no change.
			if (activityPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkUtils.isStorageReady();
				boolean networkAvailable = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// isCurrent only takes effect together with playingThisPlaylist, so items of a
					// playlist the service is not playing are never marked current.
					AudioItem currentItem = playingThisPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A cached flag is dropped when storage is unavailable or the file
								// is missing; a DOWNLOADED item not yet flagged is flagged if its
								// file exists, otherwise reset to NONE.
								if (cacheItem.cached) {
									if (!(storageAvailable &&
											activity.isCachedFileOnDisk(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable &&
											activity.isCachedFileOnDisk(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are requested again only with the network available
								// and only when downloadable and not live; items left in PLAYING
								// or STREAMING that are no longer current become STOPPED.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.requestDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!playingThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused; a stopped service leaves its state
							// unchanged.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run: a valid cached file is skipped,
					// and non-DOWNLOADED uncached items are left alone.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (storageAvailable &&
											activity.isCachedFileOnDisk(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable &&
											activity.isCachedFileOnDisk(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// changed is true when any cache item was updated, including by the per-item state
			// updates.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Redraws the list only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
