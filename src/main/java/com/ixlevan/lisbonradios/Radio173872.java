/*
 * Shows one radio playlist in a RecyclerView and drives a bound AudioService by sending it action
 * intents. The playlist is either built at once from resource arrays or requested from
 * Radio173872_PlaylistManager. In the second case the manager's load or expand broadcasts replace
 * the playlist field, which is then handed to the service through updateServicePlaylist. onStart
 * binds the service and registers three local receivers; onStop unbinds, unregisters them and
 * saves the playlist. Transport buttons and context menu choices become startService intents, and
 * AudioServiceReceiver mirrors the playback state in the title, time and play/pause buttons. Track
 * info uses managed dialogs: PROGRESS_DIALOG starts a background lookup, and showTrackInfo fills
 * the text and opens TRACK_INFO_DIALOG.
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
 * Serves as its own click listener for the transport buttons, and as the item-click and
 * context-menu listener for PlaylistAdapter rows, so every user action arrives in one of the
 * methods below.
 */
@SuppressWarnings("WeakerAccess")
public class Radio173872 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	////////////////////////////////////////////////////////////////////////////////
	//

	private AudioService audioService;

	/**
	 * Set in cacheServiceConnection.onServiceConnected. Where it is still null, the download and
	 * delete branches fall back to starting AudioCacheService with an intent instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cancelled and cleared in onStop. doInBackground reads the activity's playlist and services
	 * through its own activity field.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * serviceBound runs from onServiceConnected until onServiceDisconnected or the unbind in
	 * onStop. serviceStarted records that a bind has already been requested, so onStart does not
	 * bind a second time while the connection is pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Each receiver is non-null exactly while it is registered with localBroadcastManager. onStart
	 * creates and registers it only when it is null, and onStop unregisters it and sets it back to
	 * null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Starts as Color.WHITE. onCreate replaces it with StationNames.getDefaultId when it is still
	 * white. It is later passed to StationNames.getName to build the fallback share text.
	 */
	int accentColor = Color.WHITE;
	private int toolbarColor;
	/**
	 * Remembers a ringtone request across permission dialogs and the write-settings screen. The
	 * type is 1 ringtone, 2 notification or 3 alarm, and the item is the track position; -1 in
	 * either means nothing is pending. Every path that finishes or abandons a request resets both
	 * to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * Last text given to setTrackTitle, kept even when no title view exists. It is saved under
	 * "StatusText" and shown again in onCreate. The Stopped and NOW_PLAYING_TEXT branches compare
	 * it with the no_track string.
	 */
	private String statusText;
	private static boolean enabled = true;

	/**
	 * Overwritten in onStart from PodcastPreferences.getPlayerType.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single static helper shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.AndromoHelper parentHelper = new AndromoActivity.AndromoHelper();

	//
	////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private Toast toast = null;
	/**
	 * These fixed initial values stand until applyToolbarColors assigns the resolved text and
	 * secondary colors.
	 */
	private int textColor = -536870913;
	private int contrastColor = -536870913;
	/**
	 * These flags gate the context menu entries in onCreateItemContextMenu and their handling in
	 * onContextItemSelected. With the values here, only the share entry is offered.
	 * shareMenuEnabled separately decides whether the options menu keeps its share action.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

    /**
     * Overridden with an empty body and no call to super, so the superclass's handling of this
     * hint does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

	/**
	 * A swatch of -1 leaves the controls background as it is. brightText is passed through
	 * unchanged, so a -1 there makes applyToolbarColors fall back to the toolbar theme's text
	 * color.
	 */
	@SuppressWarnings("UnnecessaryLocalVariable")
	@Override
	protected void onToolbarSwatchReady(int swatch, int brightText)
	{
		if (swatch != -1)
		{
			toolbarColor = swatch;

			// The null check covers a layout in which no view carries the music_controls id.
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);

			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		int textColor = brightText;
		applyToolbarColors(textColor);
	}

	/*
	**	Tints the transport controls. -1 takes the text color from the toolbar theme.
	*/
	private void applyToolbarColors(int newColor) {
		// If the toolbar_theme attribute does not resolve (themeId 0), newColor stays -1 and
		// textColor keeps its previous value.
		if (newColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				int theme = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
				newColor = theme;
				textColor = theme;
			}
		} else {
			textColor = newColor;
		}

		// contrastColor defaults to the text color and is replaced by the theme's secondary color
		// only when the toolbar theme resolves.
		contrastColor = textColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			contrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), textColor);
		}

		// SRC_IN draws the given color only where the icon has pixels, so each button keeps its
		// shape and takes the text color. Each view is null-checked, so a control layout without
		// one of them is simply skipped.
		ImageView imageView;

		imageView = findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(textColor);
		textView = findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(textColor);
		imageView = findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * After the base work, the banner is reloaded into the same contentAdLayout that onCreate
	 * fills.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/*
	**	Blinker code for paused playback.
	*/

	private boolean blinkVisible = false;

	/**
	 * Each time BlinkController runs this, it sets the time view's visibility from blinkVisible
	 * and then flips the flag, so the time alternates between shown and hidden. It is started on
	 * the Paused state and stopped on Preparing, Stopped and Playing, where the view is also
	 * forced visible.
	 */
	private BlinkController blinkHandler = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that builds the activity. It posts the dialog work from showTrackInfo
	 * and the track-info error paths back to that thread.
	 */
	private final Handler handler = new Handler();

	/*
	**	Action upon calling back from the write settings screen.
	*/
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns from the ACTION_MANAGE_WRITE_SETTINGS screen opened by
		// requestWriteSettingsPermission. If the permission is now granted and a request is
		// pending, that request continues with the storage permission check. If it is still
		// denied, the pending request is dropped. super runs for every request code.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request code that onActivityResult uses to recognise the write-settings screen.
	 * PROGRESS_DIALOG and TRACK_INFO_DIALOG are ids for the managed dialogs handled by showDialog,
	 * onCreateDialog and onPrepareDialog.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	static final int PROGRESS_DIALOG = 3;

	/**
	 * displayRotation is read once in onCreate. autoPlayTrack holds the "AutoPlayTrack" launch
	 * extra on a fresh start, or -1 for none. Whichever of onServiceConnected or
	 * refreshPlaylistAdapter first finds both the playlist and the service ready consumes it and
	 * resets it to -1.
	 */
	private int displayRotation = -1;
	private int autoPlayTrack = -1;
	private static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Builds share text as the title, then the present parts of album, artist and year in
	 * parentheses joined by ", ", then the URL after a space when hasUrl is true. For example,
	 * title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". A null item
	 * gives an empty description.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		String title = "";
		String album = "";
		String artist = "";

		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				album = item.album;
				artist = item.artist;
				String year = item.year;
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				description = title;
				// Missing parts are left out together with their separators; for example album "A"
				// and year "Y" with no artist give " (A, Y)".
				if (haveAlbum || haveArtist || haveYear) {
					description += " (";
					if (haveAlbum) {
						description += album;
						if (haveArtist) {
							description += ", " + artist;
							if (haveYear) {
								description += ", " + year;
							}
						} else {
							if (haveYear) {
								description += ", " + year;
							}
						}
					} else {
						if (haveArtist) {
							description += artist;
							if (haveYear) {
								description += ", " + year;
							}
						} else {
							if (haveYear) {
								description += year;
							}
						}
					}
					description += ")";
				}
				if (item.hasUrl()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				// Without a title, only the uri is used; no parenthesised details or second URL
				// are added.
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					description = item.uri;
				} else {
					description = "";
				}
			}
		}
		// The description, even an empty one, is always wrapped in the listening_to format string.
		return getString(R.string.listening_to, description);
	}

	////////////////////////////////////////////////////////////////////////////////

	private View trackInfoView;
	/**
	 * Text for the track-info dialog. showTrackInfo fills it and onPrepareDialog reads it;
	 * onSaveInstanceState and onCreate carry it across recreation. trackInfoScrollY is the
	 * dialog's scroll offset, captured only while the dialog is showing.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * pendingItem is the item whose info is being fetched. The context menu sets it before showing
	 * PROGRESS_DIALOG, and it is saved as "GettingTrackInfo". currentTask is the running lookup,
	 * which progress-dialog cancel and onDestroy cancel.
	 */
	AudioItem pendingItem;
	TrackInfoTask currentTask;
	/**
	 * Compared by isNewHtml; a live stream whose uri equals it skips the network lookup. It is
	 * saved as "LastBad7Html". Being volatile, a write on one thread is seen by the next read on
	 * another.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track-info dialog should be up. The OK button and cancel clear it. It is
	 * saved with the instance state, and in onCreate it makes the playlist load use a maximum age
	 * of 0.
	 */
	boolean showingTrackInfo;

	////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs once the bind from onStart or playTrack completes. It refreshes the UI and resumes
		// the blink if the service is paused on this playlist. If the service already holds a
		// non-empty playlist that isSamePlaylist matches, the activity adopts the service's
		// instance so its current track and state show. If the service holds none, or an empty
		// one, it is given the local playlist. A non-empty but different service playlist is left
		// untouched.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateProgressUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) blinkHandler.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist updatedPlaylist = audioService.getPlaylist();
				if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(updatedPlaylist)) {
						playlist = updatedPlaylist;
						audioService.playerType = 3;
						audioService.setPaused(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(updatedPlaylist);
						}
					}
				} else {
					// The service has no playlist yet, so give it ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPaused(false);
				}
				// Autoplay happens only when the service is stopped, or paused on a different
				// playlist. For example, a service paused on this same playlist is left paused, so
				// reopening the screen does not override the user's pause. Both flags are cleared,
				// so autoplay is attempted once.
				if (autoPlayTrack >= 0) {
					boolean sameAsLastPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameAsLastPlayed)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean sameAsLastPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameAsLastPlayed)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio173872_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingCache = null;
		}
	};

	/*
	**	State to remember across configuration changes/onPause/onStop
	*/

	private boolean configChanging;
	/**
	 * autoPlayPending is true only for a fresh launch that did not come from a notification; it
	 * asks for track 0 once. playlistExpandable says the resource arrays must go through the
	 * playlist manager. needRefresh keeps the refresh menu item. progressWhenReady remembers a
	 * refresh spinner requested before the menu existed.
	 */
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private boolean needRefresh;

	/**
	 * After setPlaylist, the service may hold this same object. It is replaced whenever the
	 * manager broadcasts a loaded or expanded playlist.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private AudioCacheApi pendingCache;

	/**
	 * The seek bar is looked up lazily in the Stopped branch of AudioServiceReceiver and cleared
	 * in onStop. progressUpdater and the receiver handle it being null.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;

	/**
	 * Cached title view. Setting it to null makes the next updateProgressUi fetch the now-playing
	 * text from the service again, because updateProgressUi sets the title only when this field is
	 * null.
	 */
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	//////////////////////////////////////////////////////////////////////////////////
	//
	//	Transport control clicks
	//
	@Override
	public void onClick(View v) {
		// Play gives the service the local playlist and a play intent carrying the current index,
		// or 0 when there is no playlist. Pause and stop only send their actions when the service
		// is bound; otherwise the tap does nothing.
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				startIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", trackIndex);
				startIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
				startService(startIntent);

				analyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else {
			if (id == R.id.pause) {
				if (audioService != null) {
					Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(startIntent);
				}
			} else {
				if (id == R.id.stop) {
					if (audioService != null) {
						Intent startIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(startIntent);
					}
				} else if (id == R.id.prev) {
					// When the service is playing this playlist, previous and next go to the
					// service. Otherwise only the local current index moves and the list is
					// redrawn, so a later play starts from the new track.
					if (isPlayingThisPlaylist()) {
						Intent startIntent = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
						startService(startIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.next) {
					if (isPlayingThisPlaylist()) {
						Intent startIntent = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
						startService(startIntent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (id == R.id.indicator_shuffle) {
					// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF,
					// ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the mode counts as
					// OFF, so the first tap selects ONE_TRACK.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
		}
	}

	/**
	 * The track is looked up through the adapter, so the index must be valid for the adapter.
	 * Nothing is sent unless both the item and the service exist. Clearing trackTitleView makes
	 * the next updateProgressUi reload the title. If the service is not bound yet, the same play
	 * intent is also used to bind, and onServiceConnected then refreshes the UI; otherwise the UI
	 * is refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setPaused(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				startIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceStarted = true;
					bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateProgressUi();
				}
			}
		}
	}

	//
	//////////////////////////////////////////////////////////////////////////////////

	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// The task fields are cleared at once. The view work is posted to handler, so it runs on
		// the handler's thread whichever thread calls this.
		currentTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(PROGRESS_DIALOG);

				// A null info, or the very object TrackInfo2.empty() returns (compared by
				// reference), gives just the item title and an empty status, which hides the
				// status section. Otherwise a non-empty song title is added after two line
				// separators; for example "Radio X", a blank line, then "Artist - Song".
				if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
					String separator = System.getProperty("line.separator");
					if (trackInfo.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// Five status lines: online when status is non-zero and offline when it is
					// zero, then current and unique listeners, peak, maximum and bitrate.
					String status = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ separator + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
							+ separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
							+ separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
							+ separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					trackInfoShoutcast = status;
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are always blanked here, so onPrepareDialog hides those
				// sections. The scroll offset is reset so the new description starts at the top.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);

				isNewHtml(item.uri);
			}
		});
	}

	/*
	**	Content adapter click handler
	*/
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION for a row no longer bound, are
		// ignored.
		if (position >= 0) {
			playTrack(position);
			analyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub must be inflated before the play, pause and stop lookups below,
		// because those buttons live in the radio_controls layout. The list view and its layout
		// manager are set up before any playlist is attached, because refreshPlaylistAdapter
		// returns early without a list view.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio173872_activity_title);

		ViewStub musicControlsView = findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			// setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout.
			// If inflation yields nothing, the stub is hidden.
			musicControlsView.setLayoutResource(R.layout.radio_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			View inflated = musicControlsView.inflate();
			if (inflated == null) {
				musicControlsView.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == Color.WHITE) {
			accentColor = StationNames.getDefaultId(this);
		}

		boolean havePendingItem = false;

		// Restores the dialog, status and refresh-menu state written by onSaveInstanceState. A
		// non-null pendingItem means a track-info lookup was running when the activity was
		// recreated.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			havePendingItem = pendingItem != null;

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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean launchedFromNotification = false;
		Intent i = getIntent();
		if (i != null) {
			// The autoplay extra is honoured only on a fresh start, so recreating the activity
			// after rotation does not start a track again. A launch flagged fromNotification also
			// skips playing track 0.
			autoPlayTrack = savedInstanceState == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
			launchedFromNotification = i.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = savedInstanceState == null && !launchedFromNotification;

		// When the manager is idle, an expandable playlist is requested from the manager with a
		// maximum age of 24*60*60*1000 = 86,400,000 ms. The age is 0 when a track-info dialog is
		// showing or a lookup was pending. A non-expandable playlist is built here from the
		// resource arrays and attached at once.
		if (!Radio173872_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio173872_track_types, R.array.Radio173872_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAgeMilliSecs = showingTrackInfo || havePendingItem ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMilliSecs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173872/radio_playlist_2";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio173872_track_files,
						R.array.Radio173872_track_titles,
						R.array.Radio173872_track_descriptions,
						R.array.Radio173872_track_types);
				trackExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = Playlist.RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is still loading or expanding, the playlist arrives later through
			// PlaylistManagerReceiver. On a fresh start the flags are worked out again, and the
			// refresh spinner is shown if an expansion is running.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
							R.array.Radio173872_track_types, R.array.Radio173872_track_files);
			}
			if (Radio173872_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdsLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdsLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/*
	**	Context menu for track list
	*/
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id carries the action and the item id carries the row position;
		// onContextItemSelected reads both back. Group 6 is track info, 1 ringtone (only on
		// devices with telephony), 2 notification sound, 3 alarm sound and 4 share. An invalid
		// position adds no entries.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				if (hasTelephony()) menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position. NO_POSITION goes to super. The group id then picks the
		// action.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}

		Intent cacheIntent;
		Intent startIntent;

		switch (item.getGroupId())
		{
		// Groups 1 to 3 follow the same path. With write-settings access, the storage permission
		// step runs; without it, the user is first asked for write-settings access. If the feature
		// flag is off, the case breaks and the item is still reported as handled.
		case 1:
			if (ringtoneAllowed && canWriteSettings()) {
				requestRingtonePermission(1, position);
				return true;
			} else if (ringtoneAllowed) {
				requestWriteSettingsPermission(1, position);
				return true;
			}
			break;
		case 2:
			if (notificationAllowed && canWriteSettings()) {
                requestRingtonePermission(2, position);
                return true;
            } else if (notificationAllowed) {
                requestWriteSettingsPermission(2, position);
                return true;
            }
			break;
		case 3:
			if (alarmAllowed && canWriteSettings()) {
                requestRingtonePermission(3, position);
                return true;
            } else if (alarmAllowed) {
                requestWriteSettingsPermission(3, position);
                return true;
            }
			break;
		case 4:
			// The share text comes from describeTrack. The station-name fallback applies only when
			// that text is empty. A missing item or playlist shows a toast instead and starts
			// nothing.
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String text = describeTrack(audioItem);
						if (text.length() == 0) text = getString(R.string.listening_to,
								StationNames.getName(this, accentColor));
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						int stringId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
					}
				} else {
					int stringId = R.string.error_no_playlist;
					Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			return true;
		case 6:
			// Only stores the item and shows the progress dialog. onPrepareDialog then starts the
			// actual lookup.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(PROGRESS_DIALOG);
				}
			}
			return true;
		case 11:
			// Download followed by playback, for non-live downloadable items only. The play intent
			// carries the index, playlist id, manager action prefix, optional title and a
			// PendingIntent that loads the saved playlist. It is wrapped in a PendingIntent with a
			// fresh request code from RequestCodes.next(), because PendingIntents that differ only
			// in extras would otherwise be treated as the same one.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int actionId = RequestCodes.next();

					Playlist autoPlayPlaylist = playlist;
					final String autoPlayTitle = audioItem.title;

					Intent autoPlayIntent = new Intent("com.ixlevan.lisbonradios.audio.action.PLAY",
							null, this, AudioService.class);
					autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.TRACK_INDEX", position);
					autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
					if (autoPlayPlaylist != null) {
						autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_ID",
								autoPlayPlaylist.id);
					}
					autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_MANAGER_PREFIX",
							Radio173872_PlaylistManager.getActionPrefix());
					if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
						autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.TITLE",
								autoPlayTitle);
					}
					Intent loadIntent = Radio173872_PlaylistManager.createLoadIntent(this, "Radio173872_playlist.json");
					PendingIntent startLoad = PendingIntent.getService(this,
							RequestCodes.next(), loadIntent, 0);
					autoPlayIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYLIST_LOAD_INTENT",
							startLoad);
					PendingIntent autoPlayIntentPendingIntent = PendingIntent.getService(this,
							actionId, autoPlayIntent, 0);
					if (autoPlayIntentPendingIntent != null) {
						// A bound cache service gets the download call directly. Otherwise a
						// DOWNLOAD intent carrying the same PendingIntent starts the service.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true,
									autoPlayIntentPendingIntent);
						} else {
							cacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY_INTENT",
									autoPlayIntentPendingIntent);
							startService(cacheIntent);
						}
						analyticsEvent();
						getActivityTitleForAnalytics();
					} else {
						int stringId = R.string.error_unable_to_start_audio_service;
						Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		case 12:
			// Download only, with no autoplay. It follows the same bound or intent fallback, again
			// only for non-live downloadable items.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.requestDownload(audioItem.uri);
					} else {
						cacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
						cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service; there is no intent fallback here.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(position);
			analyticsEvent();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause (16) and stop (17) act only when the service plays this playlist and the row
			// is its current track; any other row is ignored.
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlaying && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setPaused(false);
					startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			return true;
		case 17:
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlaying && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setPaused(false);
					startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			}
			return true;
		case 18:
			boolean updated = false;
			// The current playing track resets the player as well as zeroing its saved progress.
			// Any other row only zeroes progress, which needs the bound cache service. The list is
			// redrawn only if something changed.
			if (audioService != null && playlist != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isPlaying && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setPaused(false);
					audioService.reset();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
					}
					updated = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
						updated = true;
					}
				}
				if (updated) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			return true;
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deletes the cached file, directly through the bound service or else with a
					// DELETE intent.
					if (audioCacheService != null) {
						audioCacheService.deleteCached(audioItem.uri);
					} else {
						cacheIntent = new Intent("com.ixlevan.lisbonradios.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.ixlevan.lisbonradios.extra.FROM_URI", audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only when a ringtone, notification or alarm case breaks with its flag off; the
		// item still counts as handled.
		return true;
	}

	private void requestRingtonePermission(final int ringtoneType, final int item)
	{
		// Stores the request first, so the rationale dialog, the permission result or the
		// write-settings return can carry it on. When Android recommends a rationale, it is shown
		// before the system request. The ringtone type is used as the request code.
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = item;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			 != PackageManager.PERMISSION_GRANTED)
		{

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String rationale = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The ringtone type doubles as the request code.
							ActivityCompat.requestPermissions(Radio173872.this,
							        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
							        pendingPermissionType);
							break;
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};

				showPermissionDialog(rationale, onClickListener, onCancelListener);

			} else {
				ActivityCompat.requestPermissions(this,
				        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
				        ringtoneType);
			}
		} else {
			// With storage permission already granted, the sound is set at once: 1 ringtone, 2
			// notification, 3 alarm. The pending request is then cleared.
			switch (ringtoneType) {
			case 1: setAsRingtone(item, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setAsRingtone(item, RingtoneManager.TYPE_ALARM);
			default: break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestRingtonePermission. An empty grantResults array, as after
		// an interrupted request, or a denial sets nothing. The pending request is cleared for
		// every code, including those handed to super.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
			        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
			        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
			        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) no special access is needed, so this is true. From M on,
		// Settings.System.canWrite decides.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private void requestWriteSettingsPermission(final int ringtoneType, final int item) {
        // OK opens the system write-settings page for this package. onActivityResult picks up the
        // return with REQUEST_WRITE_SETTINGS. Any other button, or cancelling, drops the pending
        // request.
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = item;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixlevan.lisbonradios"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };

        String rationale = getString(R.string.write_settings_permission_request);

        showPermissionDialog(rationale, onClickListener, onCancelListener);
    }

	private void showPermissionDialog(String requestString,
		                          DialogInterface.OnClickListener onClickListener,
		                          DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument.
		// Back or an outside tap goes to the cancel listener.
		AlertDialog dialog = new AlertDialog.Builder(this)
		    .setMessage(requestString)
		    .setPositiveButton(android.R.string.ok, onClickListener)
		    .setNegativeButton(android.R.string.cancel, onClickListener)
		    .setOnCancelListener(onCancelListener)
		    .create();

		dialog.show();
	}

	private boolean hasTelephony() {
		// Counts as telephony unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager
		// also counts as telephony.
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	private void setAsRingtone(int position, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index and item,
		// not a live stream, and, for the ringtone type, telephony. Each failure shows its own
		// toast. On success the item, playlist folder and type go to SetRingtoneService, which
		// reports back through SetRingtoneReceiver.
		if (isExternalStorageMounted()) {
			AudioItem item;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony()  && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException. setAsRingtone passes only those three.
	 */
	private String ringtoneTypeName(int type) {
		int stringId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
		default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	private static String analyticsEvent() {
		// Returns "radio_event" and has no other effect.
		return "Radio".toLowerCase() + "_event";
	}

	private void showToast(String message) {
		// Reuses a single Toast, so a new message replaces the text on screen rather than queueing
		// behind the last one. Null or empty messages are skipped.
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The mode goes on both the local playlist and the service's playlist, which may be
		// different objects. It is also stored as PLAYLIST_MODE in the shared file from getPrefs;
		// commit writes synchronously.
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

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Repeat goes through the service's setRepeatMode rather than its playlist field. The mode
		// is stored as REPEAT_MODE.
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

	private void updatePlayButtons(boolean isPlaying) {
		// Pause shows only when playback is on and the service holds this playlist. For example,
		// while the service plays another activity's playlist, this screen shows play.
		final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewHtml(String item) {
		// True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
		// non-null uri counts as new.
		return item != null && !item.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and reused until removeDialog discards them. The
		// info layout is kept in trackInfoView so that onPrepareDialog can fill it on each
		// showing. OK and cancel clear showingTrackInfo so a recreated activity does not reopen
		// the dialog.
		Dialog dialog;
		final AlertDialog.Builder builder;
		switch (id) {
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getResources().getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					// Cancelling the progress dialog stops the running lookup and removes the
					// dialog, so the next showDialog builds a fresh one.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. Each info section, meaning its heading, divider and text, is
		// shown only when its text is non-empty and hidden as a unit otherwise. An empty title
		// shows track_has_no_title instead.
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case TRACK_INFO_DIALOG:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading, line;

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted, so it runs after this pass has set the
							// description text; this restores the position saved across rotation.
							scrollView.post(new Runnable() {
								@Override public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;
		case PROGRESS_DIALOG:
			// A live stream is queried with StreamInfoTask unless its uri equals lastBadHtml, in
			// which case the empty info is shown without a lookup. An asset goes to AssetInfoTask,
			// and any other item to FileInfoTask.
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask streamHandlerTask = new StreamInfoTask(new StreamTrackListener(this, item));
						currentTask = streamHandlerTask;
						streamHandlerTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					InfoCallback callback = new TrackInfoReceiver(this, item);
					if (item.isAsset()) {
						AssetInfoTask handlerTask = new AssetInfoTask(callback);
						currentTask = handlerTask;
						try {
							String filename = item.uri;
							// Asset paths are prefixed with a non-empty playlist folder; for
							// example folder "music" and uri "a.mp3" open "music/a.mp3". If
							// opening fails, the lookup state is cleared and the empty-info
							// runnable is posted.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							handlerTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();

							currentTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new EmptyTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileInfoTask handlerTask = new FileInfoTask(callback);
						currentTask = handlerTask;
						handlerTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item, as when the dialog is reshown after the lookup state was
				// dropped, the error runnable is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		default:
		}
	}

	/*
	**	Options menu for activity.
	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is pinned to the action bar with its icon, or removed. The refresh item
		// is kept only when needRefresh is set; if a spinner was requested before the menu
		// existed, it is shown now.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	**	Menu choice in action bar or from options menu button
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled decides whether super also sees the item. The shuffle choices leave it false, so
		// super is also called for them. goto_current_track only shows a toast.
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			break;
		case R.id.share:
			Intent sendIntent = null;
			String text;
			String musicString = null;
			// While the service is active, the share text is its now-playing text (unless it
			// equals no_track), plus the current item's URL after a space. Otherwise the local
			// current item goes through describeTrack. An empty result becomes the listening_to
			// text with the station name.
			if (audioService != null && audioService.isActive()) {
				text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0) {
					String noTrack = getString(R.string.no_track);
					if (!text.equals(noTrack)) {
						musicString = getString(R.string.listening_to, text);
					}
				}
				if (musicString == null) musicString = "";
				AudioItem audioItem2 = audioService.getCurrentItem();
				if (audioItem2 != null && audioItem2.hasUrl()) {
					if (musicString.length() > 0) musicString += " ";
					musicString += audioItem2.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					musicString = describeTrack(playlist.getCurrentItem());
				}
				if (musicString == null) musicString = "";
			}
			if (musicString.length() == 0) musicString = getString(R.string.listening_to,
					StationNames.getName(this, accentColor));
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, musicString);
			startActivity(sendIntent);
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the expansion, because the expanded playlist
			// replaces the adapter contents and refreshPlaylistAdapter scrolls back to the saved
			// row.
			saveListState();
			expandPlaylist();
			analyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173872_activity_title);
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
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" argument.
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	////////////////////////////////////////////////////////////////////////////////
	//
	//	Lifecycle code
	//

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed here. EXPANDED expands again, and SAVED reloads
		// the stored file with a one-day maximum age; any other status leaves the playlist as it
		// is.
		if (playlistExpandable) {
			AdManager.onRestart();

			PlaylistStatus status = Radio173872_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // one day in milliseconds
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The dialog's scroll offset is read from the live ScrollView only while the dialog is
		// showing. Otherwise the last stored trackInfoScrollY stays out of the bundle, and
		// onCreate then defaults to 0.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/*
	**	Start the player service and connect to it for progress updates
	*/
	@Override
	public void onStart() {
		super.onStart();

		// The START bind happens only when the service is neither bound nor already being bound.
		// BIND_AUTO_CREATE creates the service if needed. The receivers use LocalBroadcastManager,
		// so they get only broadcasts sent inside this process.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent startIntent = new Intent("com.ixlevan.lisbonradios.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.lisbonradios.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.lisbonradios.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager
					.registerReceiver(playlistManagerReceiver, filter);
		}

		// Does nothing until onServiceConnected has set audioService.
		updateProgressUi();
	}

	@Override
	public void onPause() {
		// Saves the first fully visible row so that refreshPlaylistAdapter can return to it.
		super.onPause();

		saveListState();

		// Undo the effects of onRetainCustomNonConfigurationInstance()
		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		// An expandable playlist is saved unless the manager is already saving or expanding. Then
		// the sync task is cancelled, the service unbound, the receivers unregistered, cached
		// views dropped so they are looked up again, and the refresh spinner collapsed.
		super.onStop();

		if (playlistExpandable && !Radio173872_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// The running lookup is cancelled and the pending item dropped. The service reference is
		// released after it has stayed valid past onServiceDisconnected.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	//
	////////////////////////////////////////////////////////////////////////////////

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// While playing, this reads the position each second and schedules itself again, on
			// the seek bar if one exists or otherwise on the time view. It stops rescheduling once
			// the service is not playing. A position of -1 shows "0:00" and puts -1 into the seek
			// bar.
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						setTimeText(TimeFormatter.format(currentTime));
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

	/*
	**	Show the current title and time, and keep polling the position while playing.
	*/
	void updateProgressUi() {
		// Acts only when the service holds this playlist. The title is set only while
		// trackTitleView is null, which is the case after onStop or playTrack. The one-second
		// polling starts only while playing and only when the time view exists.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getPosition();
				setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void setTimeText(String timeString) {
		// The time view is looked up on first use and reused after that.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even when the view is missing, so it survives through
		// onSaveInstanceState.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receives the set-ringtone result and error broadcasts; neither changes this screen.
			String action = intent.getAction();

			if ("com.ixlevan.lisbonradios.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to update when the ringtone has been set.
			} else if ("com.ixlevan.lisbonradios.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not shown here.
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored while the service is not playing this playlist. The STATE
			// extra must name an AudioService.PlaybackState constant, because valueOf throws for
			// null or unknown names.
			String action = intent.getAction();
			boolean playingPlaylist = isPlayingThisPlaylist();

			if (!playingPlaylist) {
				return;
			}

			if ("com.ixlevan.lisbonradios.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlevan.lisbonradios.extra.STATE");
				intent.getIntExtra("com.ixlevan.lisbonradios.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateString)) {
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayButtons(true);
					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					// Stopped resets the seek bar and time, shows play, stops the blink, and
					// clears a title that shows anything other than no_track.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayButtons(false);
					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateProgressUi();
					updatePlayButtons(true);
					if (blinkHandler != null && timeCurrentView != null) {
						blinkHandler.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayButtons(false);
					if (blinkHandler != null) {
						blinkHandler.start();
					}
					break;
				}
				// After any state change the list is redrawn so that rows can reflect the new
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.lisbonradios.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int message = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
					seekBar.setProgress(message);
					setTimeText(TimeFormatter.format(message));
				} else {
					int message = intent.getIntExtra("com.ixlevan.lisbonradios.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(message));
				}
			} else if ("com.ixlevan.lisbonradios.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.ixlevan.lisbonradios.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text that arrives while the service is
				// stopped and a real title is shown clears the title instead.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else {
					if (audioService != null
					        && audioService.getState() == AudioService.PlaybackState.Stopped
					        && statusText != null
					        && !statusText.equals(getString(R.string.no_track))) {
						message = "";
					}
				}
				setTrackTitle(message);
			} else if ("com.ixlevan.lisbonradios.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes are reported through the state and text broadcasts.
			} else if ("com.ixlevan.lisbonradios.broadcast.ERROR".equals(action)) {
				// A service error message replaces the title; a broadcast without a message
				// changes nothing.
				String err = intent.getStringExtra("com.ixlevan.lisbonradios.extra.ERROR_MESSAGE");
				if (err != null) {
					setTrackTitle(err);
				}
			}
		}
	}

	/*
	**	Hand a freshly loaded playlist to the service, keeping the service's current track.
	*/
	private void updateServicePlaylist(Playlist loadedPlaylist) {
		// If the service holds a different playlist object, the loaded one must be the same
		// playlist or nothing happens. Its track is then found by its current index if that item
		// matches the service's current item, else by indexOf, else by uri; for example, a track
		// at index 4 that moved to index 6 becomes index 6. The service's playback state is
		// copied, and the service gets the loaded playlist. A service with no playlist simply
		// receives it.
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {
				Playlist.prepare();

				if (!currentPlaylist.equals((Object) playlist)) {
					if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					int currentTrack = currentPlaylist.getCurrentIndex();
					AudioItem serviceTrack;

					if (currentTrack == -1 || !AudioItem.areSame(
							currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							currentTrack = loadedPlaylist.indexOf(serviceTrack);
							if (currentTrack == -1) {
								currentTrack = loadedPlaylist.indexOfUri(serviceTrack.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentTrack)) {
						loadedPlaylist.setCurrentIndex(currentTrack);
					}
				}

				loadedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED first decide, while playlist still holds the old list, whether
			// the service's playlist is absent or the same one. The shuffle mode is also read from
			// the old list before it is replaced. The new list always has repeat reset to OFF.
			String action = intent.getAction();
			boolean changePlaylist = false;

			if ("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
						changePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio173872_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service gets the new list through updateServicePlaylist, the adapter is
					// refreshed, and the list is saved. The service then takes the new list
					// explicitly if it had been on the old one, and the blink resumes if it is
					// paused.
					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();
					savePlaylist();

					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) blinkHandler.start();
						}
					}
				}
			} else if ("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist is available, the list is expanded from the resource
				// arrays; the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
				return;
			} else if ("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist)) {
						changePlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio173872_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistAdapter();
					if (changePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			} else if ("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect, which is to collapse the refresh spinner.
				String status = intent
						.getStringExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus reason = PlaylistStatus.valueOf(status);
					switch (reason) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}
    }

	private void expandPlaylist() {
		// The manager receives a template playlist (path, modes, id) through setCurrentPlaylist
		// before the EXPAND intent starts it. The intent carries the resource array ids, the JSON
		// file name and SAVE_AFTER_EXPANDING true. The refresh spinner shows until
		// PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
		Intent startIntent = new Intent("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio173872_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173872/radio_playlist_2";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio173872_PlaylistManager.setCurrentPlaylist(expander.build());
		startIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173872_track_files);
		startIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173872_track_titles);
		startIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173872_track_descriptions);
		startIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173872_track_types);
		startIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173872_playlist.json");
		startIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);

		showRefreshAction();
	}

	/*
	**	Update the list, handle scroll position, then start the pending autoplay
	**	if needed.
	*/
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}

		// On first use the adapter is created with this activity as all three listeners; later
		// calls only swap in the current playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio173872));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Applies the same autoplay rule as onServiceConnected: an explicit track first, else
		// track 0 when pending. Playback starts only if the service is stopped, or paused on a
		// different playlist. Without the service both requests stay set for onServiceConnected;
		// once tried here, both flags are cleared.
		if (playlist != null && audioService != null) {
			boolean sameAsLastPlayed;

			if (autoPlayTrack >= 0) {
				sameAsLastPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
				        (audioService.isPaused() && !sameAsLastPlayed)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				sameAsLastPlayed = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsLastPlayed)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Asks isSamePlaylist whether the service's playlist matches the local one; with either
		// side missing the answer is false.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The file is named by string, so any activity using "com.ixlevan.lisbonradios.AudioActivity"
	 * shares these modes. Mode 0 is MODE_PRIVATE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.lisbonradios.AudioActivity", 0);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The local playlist's shuffle mode comes first, then the service's, then SEQUENTIAL; the
		// preference stored by setShuffleMode is not read here.
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/*
	**	Scroll the list to the last saved position
	*/
	void restoreScrollPosition() {
		// getPreferences is private to this activity class, unlike the shared file from getPrefs.
		// Without a saved value the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/*
	**	Save current list position & player state.
	*/
	void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example on an empty list, and is stored as 0.
			// The playback state name and current index are stored alongside the row.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;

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

	/**
	 * Reconciles the cache service's records with the files on disk and with the player's state,
	 * off the main thread. The activity field must be set before execute, because doInBackground
	 * uses it without a check. The result is a Boolean telling onPostExecute whether to redraw the
	 * list.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio173872 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean allowCaching = NetworkUtils.isStorageReady();
				boolean allowDownloading = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service is on another playlist, the current item is
					// AudioItem.empty(), so each row's isCurrent comes from comparing it against
					// that empty item.
					final AudioItem currentAudioItem = playingThis ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentAudioItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								// A flagged entry whose file is missing, or whose storage is not
								// ready, loses its cached flag. A DOWNLOADED entry without the
								// flag regains the flag if its file exists and is otherwise reset
								// to NONE.
								if (item.cached) {
									boolean alreadyCached = false;
									if (allowCaching) {
										alreadyCached = activity.audioCacheService != null
												&& item.fileName != null
												&& item.fileName.length() > 0
												&& new File(
														activity.audioCacheService
															.getItemPath(item.fileName)).exists();
									}
									if (!alreadyCached) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									CacheItem.CacheState state = item.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										if (allowCaching) {
											boolean alreadyCached = activity.audioCacheService != null
													&& item.fileName != null
													&& item.fileName.length() > 0
													&& new File(
														activity.audioCacheService
															.getItemPath(item.fileName)).exists();
											if (alreadyCached) {
												activity.audioCacheService.setItemFlag(uri, true);
											} else {
												activity.audioCacheService.setItemState(uri,
														CacheItem.CacheState.NONE);
											}
										} else {
											activity.audioCacheService.setItemState(uri,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// QUEUED entries of downloadable, non-live items are requested
								// again when downloading is allowed. PLAYING or STREAMING entries
								// other than the service's current item become STOPPED.
								CacheItem.CacheState state = item.state;
								if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											activity.audioCacheService.requestDownload(audioItem.uri);
										}
									}
								} else {
									if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) {
										if (!playingThis || !isCurrent) {
											activity.audioCacheService.setItemState(uri,
													CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current item of this playlist takes its state from the service:
							// STREAMING or PLAYING while playing, PAUSED while paused.
							if (playingThis && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(
												uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(
												uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else {
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemState(
												uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run. The continue statements
					// skip rows that need no change, so changed is set only for rows that were
					// rewritten.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(uri);
								if (item.cached) {
									boolean alreadyCached = false;
									if (allowCaching) {
										alreadyCached = activity.audioCacheService != null
												&& item.fileName != null
												&& item.fileName.length() > 0
												&& new File(
														activity.audioCacheService
																.getItemPath(item.fileName)).exists();
									}
									if (alreadyCached) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									CacheItem.CacheState state = item.state;
									if (state == CacheItem.CacheState.DOWNLOADED) {
										if (allowCaching) {
											boolean alreadyCached = activity.audioCacheService != null
													&& item.fileName != null
													&& item.fileName.length() > 0
													&& new File(
															activity.audioCacheService
																	.getItemPath(item.fileName))
															.exists();
											if (alreadyCached) {
												activity.audioCacheService.setItemFlag(uri, true);
											} else {
												activity.audioCacheService.setItemState(uri,
														CacheItem.CacheState.NONE);
											}
										} else {
											activity.audioCacheService.setItemState(uri,
													CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								changed = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object changed) {
			// A cancelled task never touches the list. Otherwise the result is unboxed and the
			// adapter redrawn only when a record changed.
			if (!isCancelled()) {
				if (((Boolean) changed).booleanValue()) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	private void loadPlaylist(long maxAge) {
		// The manager is asked to load the saved JSON no older than maxAge. It answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to expandPlaylist.
		Intent loadIntent = new Intent("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.action.LOAD", null, this, Radio173872_PlaylistManager.class);
		loadIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173872_playlist.json");
		loadIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The manager gets the list through setCurrentPlaylist, not the intent, so it is set before the
	 * service starts.
	 */
	private void savePlaylist() {
		// The manager answers with PLAYLIST_SAVED, which PlaylistManagerReceiver accepts without
		// further action.
		final Intent saveIntent = new Intent("com.ixlevan.lisbonradios.Radio173872.PlaylistManager.action.SAVE", null, this,
				Radio173872_PlaylistManager.class);
		saveIntent.putExtra("com.ixlevan.lisbonradios.PlaylistManager.extra.FILENAME", "Radio173872_playlist.json");
		Radio173872_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void showRefreshAction() {
		// If the menu item exists, its action view expands now. Otherwise progressWhenReady is set
		// so that onCreateOptionsMenu shows the spinner once the menu is built.
		boolean startProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		progressWhenReady = startProgress;
	}

	private void hideRefreshAction() {
		// Also clears progressWhenReady, so a menu created later does not show the spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

}
